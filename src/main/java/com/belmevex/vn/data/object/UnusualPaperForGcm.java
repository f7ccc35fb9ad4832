/*
 * Carries the fields of one abnormal-status message (title, driver, status code, date, Unicode and
 * number text) plus a flag for showing only the content.
 */
package com.belmevex.vn.data.object;

public class UnusualPaperForGcm {
    /**
     * Strings start as "" rather than null, so callers can concatenate or compare them without
     * null checks even when a message leaves a field out.
     */
    private String Title="";
    private String Driver="";
    /**
     * The status code is kept as text and defaults to "0", the same number that
     * AbnormalCarStatusType uses for None.
     */
    private String AbnormalStatus = "0";
    private String DateT="";
    private String Unicode="";
    private String Number = "";


    /**
     * Defaults to false, so the full message is shown unless a caller turns this on.
     */
    private boolean onlyShowContent = false;

    public String getTitle(){
        return Title;
    }

    public void setTitle(String value){
        this.Title = value;
    }
    public String getDriver() {
        return Driver;
    }

    public void setDriver(String value){
        this.Driver = value;
    }

    public String getAbnormalStatus(){
        return AbnormalStatus;
    }

    public void setAbnormalStatus(String value){
        this.AbnormalStatus = value;
    }

    public String getDateT(){
        return DateT;
    }

    public void setDateT(String value){
        this.DateT = value;
    }

    public String getUnicode(){
        return Unicode;
    }

    public void setUnicode(String value){
        this.Unicode = value;
    }

    public String getNumber(){
        return Number;
    }

    public void setNumber(String value){
        this.Number = value;
    }

    public boolean isOnlyShowContent() {
        return onlyShowContent;
    }

    public void setOnlyShowContent(boolean showContent) {
        onlyShowContent = showContent;
    }
}
