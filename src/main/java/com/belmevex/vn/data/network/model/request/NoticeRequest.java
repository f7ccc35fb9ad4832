/*
 * Plain request body for notice calls, carrying a session, device, notification and team
 * identifier plus a phone type and an open-notice flag, all read and written through getters and
 * setters.
 */
package com.belmevex.vn.data.network.model.request;

public class NoticeRequest {
    private String SESSION_ID;
    private String deviceID;

    private String notificationID;
    private int phoneType;

    private String teamID;
    private boolean openNotice;

    /**
     * Leaves every String null, phoneType at 0 and openNotice false until the setters are called.
     */
    public NoticeRequest() {

    }

    public String getSESSION_ID() {
        return SESSION_ID;
    }

    public void setSESSION_ID(String SESSION_ID) {
        this.SESSION_ID = SESSION_ID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(String notificationID) {
        this.notificationID = notificationID;
    }

    public int getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }

    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }

    public boolean isOpenNotice() {
        return openNotice;
    }

    public void setOpenNotice(boolean openNotice) {
        this.openNotice = openNotice;
    }
}
