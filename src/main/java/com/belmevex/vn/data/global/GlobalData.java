/*
 * Holds each value in a static field behind a plain getter and setter, so a value lives only as
 * long as the process and is shared by every caller without synchronization. Strings start empty,
 * and the lists and Options start empty rather than null. Getters return the stored objects
 * themselves, so changes to a returned list or JSONObject are seen by all readers. The remaining
 * methods map names and types to resource ids.
 */
package com.belmevex.vn.data.global;

import android.content.Context;
import android.content.pm.PackageManager;

import com.belmevex.vn.BuildConfig;
import com.belmevex.vn.R;
import com.belmevex.vn.data.object.CustCID;
import com.belmevex.vn.data.object.UnusualPaperForGcm;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's shared state: the logged-in user, the push token and device id, the alert settings
 * and the abnormal alerts that the push service collects for the alert screen.
 */
public class GlobalData {
    public enum picType {smalldog, dog}

    /**
     * These empty defaults are what logUserCrashlytics and other readers see until the setters
     * run.
     */
    private static String Team_ID = "", Cust_ID = "", Cust_IMID = "", Cust_Name = "", Web_Version = "";
    private static String Account = "", CoName = "", Password = "", SessionId = "";
    private static String GcmToken = "", IMEI = "";
    /**
     * getOptions returns this very object; setOptions swaps it, which is how the tests reset or
     * preset alert settings.
     */
    private static JSONObject Options = new JSONObject();
    /**
     * Replaced wholesale by setUnusualPaperForGcm, which the push tests use to start each case
     * with an empty list.
     */
    private static List<UnusualPaperForGcm> unusualPaperForGcm = new ArrayList<>();
    private static List<String> Gcmdetail = new ArrayList<>();
    private static List<CustCID> listCustCID = new ArrayList<>();
    private static boolean GcmMsgClear = false;
    private static String Gcmstarttime = "", Gcmendtime = "";
    private static int Backusecount = 0;

    public static String getTeam_ID() { return Team_ID; }
    public static void setTeam_ID(String value) { Team_ID = value; }
    public static String getCust_ID() { return Cust_ID; }
    public static void setCust_ID(String value) { Cust_ID = value; }
    public static String getCust_IMID() { return Cust_IMID; }
    public static void setCust_IMID(String value) { Cust_IMID = value; }
    public static String getCust_Name() { return Cust_Name; }
    public static void setCust_Name(String value) { Cust_Name = value; }
    public static void setWeb_Version(String value) { Web_Version = value; }

    public static String getAccount() { return Account; }
    public static void setAccount(String value) { Account = value; }
    public static String getCoName() { return CoName; }
    public static void setCoName(String value) { CoName = value; }
    public static String getPassword() { return Password; }
    public static void setPassword(String value) { Password = value; }
    public static String getSessionId() { return SessionId; }
    public static List<CustCID> getListCustCID() { return listCustCID; }

    public static String getGcmToken() { return GcmToken; }
    public static void setGcmToken(String value) { GcmToken = value; }
    public static String getIMEI() { return IMEI; }
    public static void setIMEI(String value) { IMEI = value; }

    public static JSONObject getOptions() { return Options; }
    public static void setOptions(JSONObject value) { Options = value; }

    public static List<UnusualPaperForGcm> getUnusualPaperForGcm() { return unusualPaperForGcm; }
    public static void setUnusualPaperForGcm(List<UnusualPaperForGcm> value) { unusualPaperForGcm = value; }
    public static void setGcmdetail(List<String> value) { Gcmdetail = value; }
    public static boolean isGcmMsgClear() { return GcmMsgClear; }
    public static void setGcmMsgClear(boolean value) { GcmMsgClear = value; }
    public static String getGcmstarttime() { return Gcmstarttime; }
    public static void setGcmstarttime(String value) { Gcmstarttime = value; }
    public static void setGcmendtime(String value) { Gcmendtime = value; }

    /** Counts the alert screen's openings. */
    public static void setBackusecount() { Backusecount++; }
    public static int getBackusecount() { return Backusecount; }

    /**
     * Constant false; no setter changes it.
     */
    public static boolean isSmallText() { return false; }
    /** "1" picks the Vietnamese alert screen. */
    public static String getCountryType() { return ""; }
    /** The build's flavor. */
    public static String getServletType() { return BuildConfig.FLAVOR; }

    /**
     * Any value other than smalldog, null included, yields the dog drawable.
     */
    public static int getId(picType type) {
        return type == picType.smalldog ? R.drawable.smalldog : R.drawable.dog;
    }

    /** The raw sound that a push's sound name ("over_speed" or "over_speed.wav") names; the alarm sound otherwise. */
    public static int getSound(String soundName) {
        // The regex drops the last dot and everything after it, so "over_speed.wav" becomes
        // "over_speed", and a name with no dot is used unchanged. Reflection then reads that
        // static field of R.raw, hence getInt(null). A null name, an unknown name or a leftover
        // dot such as "a.b.wav" → "a.b" throws, and the catch returns R.raw.alarm_sound.
        try {
            return R.raw.class.getField(soundName.replaceFirst("\\.[^.]*$", "")).getInt(null);
        } catch (Exception e) {
            return R.raw.alarm_sound;
        }
    }

    /**
     * Returns the icon resource id from the named package's ApplicationInfo, an id within that
     * package's resources; an unknown package falls back to this app's launcher icon.
     */
    public static int getIconFromManifest(String packageName, Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            return R.drawable.ic_launcher;
        }
    }
}
