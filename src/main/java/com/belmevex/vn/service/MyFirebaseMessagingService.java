/*
 * Turns Firebase push messages into phone alerts for vehicle events. onMessageReceived takes the
 * body and sound from the notification payload if there is one, otherwise from the data map, and
 * the title from the data map. A data "type" key then leads to either a plain notification or a
 * distance warning that starts a sound service and may send an in-app broadcast. Without that key,
 * a text body becomes one big-text notification, and a body containing "{" is parsed as JSON alert
 * records. Those records build up in GlobalData's shared list and start/end times across messages
 * until the clear flag is set. Ring and Window flags in the "Options" JSON from default shared
 * preferences decide whether a sounding notification is posted and whether the alert screen opens.
 */
package com.belmevex.vn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmevex.vn.MainActivity;
import com.belmevex.vn.R;
import com.belmevex.vn.activities.BonusPointActivity;
import com.belmevex.vn.activities.Gcmtest;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.data.object.UnusualPaperForGcm;
import com.belmevex.vn.utils.Constants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state besides the log tag; anything that must survive between messages is kept
 * in GlobalData or in default shared preferences.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String messageTitle = "";
        String messageBody;
        String messageSound;
        Context context = getApplicationContext();
        Log.e(TAG, "RemoteMessage: " + remoteMessage);
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        // A notification payload takes priority over data keys for both body and sound; its sound
        // may be null, while the data branch falls back to an empty string.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
            messageBody = remoteMessage.getNotification().getBody();
            messageSound = remoteMessage.getNotification().getSound();
        } else {

            // "message" is preferred over "body", so a payload that has both shows only the
            // "message" text.
            if (remoteMessage.getData().get("message") != null) {
                Log.e(TAG, "Notification Message Body: " + remoteMessage.getData().get("message"));
                messageBody = remoteMessage.getData().get("message");
            } else {
                Log.e(TAG, "Notification Message Body: " + remoteMessage.getData().get("body"));
                messageBody = remoteMessage.getData().get("body");
            }
            // A missing "sound" key becomes "" rather than null before it reaches
            // GlobalData.getSound in the display helpers.
            messageSound = Objects.toString(remoteMessage.getData().get("sound"), "");
        }

        Map<String, String> data = remoteMessage.getData();
        // The title comes only from the data map, even when a notification payload supplied the
        // body; it stays "" if absent.
        if (data.get("title") != null) {
            messageTitle = data.get("title");
            Log.e(TAG, "Notification Title: " + messageTitle);
        }

        // handle message type
        if (data.containsKey("type")) {
            String type = data.get("type");
            // Matching is case-insensitive, so "Distance_Warning" and "distance_warning" take the
            // same branch.
            switch (type.toLowerCase()) {
                case "notification":
                    try {
                        // Failures while building or posting the notification are printed and not
                        // rethrown, so the service callback returns normally.
                        showNotificationTitleAndBody(context, messageTitle, messageBody);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "distance_warning":
                    // Distance warnings read their own "title" and "content" keys instead of the
                    // body chosen above.
                    String title = data.get("title");
                    String content = data.get("content");
                    Intent intent = new Intent(this, NotificationSoundService.class);
                    intent.putExtra("title", title);
                    intent.putExtra("content", content);
                    // While the sound service's state is NOT_INIT the intent asks it to start;
                    // otherwise the same intent carries the add action, so each warning reaches a
                    // running service as an addition.
                    if (NotificationSoundService.getState() == Constants.STATE_SERVICE.NOT_INIT) {
                        intent.setAction(Constants.ACTION.START_ACTION);
                    } else {
                        intent.setAction(Constants.ACTION.ADD_NOTIFICATION_ACTION);
                    }
                    try {
                        // From Android O onward a background app must use startForegroundService,
                        // and the started service then has to enter the foreground promptly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The broadcast goes only to a visible MainActivity, and only when the sound
                    // service does not already report this title/content pair; the check runs
                    // after the start request has been sent.
                    if (MainActivity.isActivityVisible() && !NotificationSoundService.hasNotification(title, content)) {
                        Intent msgIntent = new Intent();
                        msgIntent.putExtra("title", title);
                        msgIntent.putExtra("content", content);
                        msgIntent.putExtra("type", "distance_warning");
                        // LocalBroadcastManager keeps the broadcast inside this app's process;
                        // receivers match on BROADCAST_RECEIVER_ACTION and can tell the payload
                        // apart by the "type" extra.
                        msgIntent.setAction(Constants.BROADCAST_RECEIVER_ACTION);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
                    }
                    break;
                default:
                    // Unknown types are only logged, so no notification appears for them.
                    Log.e(TAG, "Invalid type");
                    break;
            }
        } else {
            try {
                Log.i("eup", "msg:" + messageBody);
                // Any brace anywhere in the body sends it to the JSON parser. For example, "Engine
                // check" goes to showNotification3, while a body of {"result":"[...]"} is parsed
                // as alert records; a parse error lands in the catch below and nothing is shown.
                if (messageBody.indexOf("{") < 0) {
                    showNotification3(context, messageBody, messageSound);
                } else {
                    processMessageAbnormal(context, messageBody, messageSound);
                }
            } catch (Exception ex) {
                Log.d("GCMRECIEVED", ex.toString());
            }
        }
    }

    // processes for getting a notification
    private void processMessageAbnormal(Context context, String message, String soundFileName) throws Exception {
        // Some statuses share one flag: 6 and 7 both set DriveTimeAlert, and 10, 11 and 17 all set
        // FuelOut.
        boolean SpeedAlert = false;
        boolean StalledTooLongAlert = false;
        boolean temAlert = false;
        boolean trailerAlert = false;
        boolean fenceAlert = false;
        boolean ImproperAlert = false;
        boolean DriveTimeAlert = false;
        boolean TirePressure = false;
        boolean maintenancePressure = false;
        boolean lostcontact = false;
        boolean PowerOffAlert = false;
        boolean FuelOut = false;
        boolean LostSignalCamera = false;
        boolean LostTemperature = false;
        boolean OpenDoorTime = false;
        boolean LostAccAlert = false;
        // Refreshes GlobalData's options before the loop because the temperature branch reads them
        // there; with no stored Options the "{}" default parses, and it fails only when a status 3
        // record needs TemperatureSetting.
        GlobalData.setOptions(new JSONObject(PreferenceManager.getDefaultSharedPreferences(this).getString("Options", "{}")));
        JSONObject json = new JSONObject(message);
        JSONArray arr = new JSONArray(json.getString("result"));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            List<UnusualPaperForGcm> unusual_for_gcm = new ArrayList<>();
            List<String> gcm_detail_array = new ArrayList<>();
            // When the clear flag is set, the first record of the batch starts a new list and
            // resets the start time and detail list. The flag is cleared right away, so the
            // batch's later records fall into the else branch and append to the list stored below.
            if (GlobalData.isGcmMsgClear()) {
                unusual_for_gcm.clear();
                GlobalData.setGcmMsgClear(false);
                GlobalData.setGcmstarttime("");
                gcm_detail_array.clear();
                GlobalData.setGcmdetail(gcm_detail_array);
            } else {
                // Otherwise the shared list is reused, so entries keep building up across messages
                // until the clear flag is set again.
                unusual_for_gcm = GlobalData.getUnusualPaperForGcm();
            }
            UnusualPaperForGcm unusualPaperForGcm = new UnusualPaperForGcm();
            // Builds the driver label from whichever fields are non-empty. For example, "" and
            // "51A-123" give "51A-123", "D1" and "" give "D1", "D1" and "51A-123" give "D1,
            // 51A-123", and two empty fields give "".
            if (obj.getString("Car_Driver").equals("")) {
                unusualPaperForGcm.setDriver(obj.getString("Car_Number"));
            } else if (obj.getString("Car_Number").equals("")) {
                unusualPaperForGcm.setDriver(obj.getString("Car_Driver"));
            } else {
                unusualPaperForGcm.setDriver(obj.getString("Car_Driver") + ", " + obj.getString("Car_Number"));
            }
            unusualPaperForGcm.setDateT(obj.getString("Log_DTime"));
            unusualPaperForGcm.setUnicode(obj.getString("Car_Unicode"));
            unusualPaperForGcm.setAbnormalStatus(obj.getString("Car_Status"));
            //如果是超速
            if (obj.getString("Car_Status").equals("1")) {
                SpeedAlert = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.Speed));
                // The shown value is the localized speed label, a colon, then the raw
                // Car_StatusInfo.
                unusualPaperForGcm.setNumber(getResources().getString(R.string.speed) + ":" + obj.getString("Car_StatusInfo"));
            }
            //如果是停留时长
            else if (obj.getString("Car_Status").equals("2")) {
                StalledTooLongAlert = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.StalledTooLongSound));
                // An empty stay-time value falls back to a fixed "30" followed by the seconds
                // label.
                if (obj.getString("Car_StatusInfo").equals("")) {
                    unusualPaperForGcm.setNumber(getResources().getString(R.string.worktime) + ":30" + getResources().getString(R.string.seconds));
                } else {
                    unusualPaperForGcm.setNumber(getResources().getString(R.string.worktime) + ":" + obj.getString("Car_StatusInfo"));
                }
            }
            //如果是温度异常
            else if (obj.getString("Car_Status").equals("3")) {
                temAlert = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.temUnusaul));
                // Strips braces and splits on commas. For example, "{5.2,null,7.1,8}" gives
                // ["5.2","null","7.1","8"]; parts containing "null" are skipped, and index 3 is
                // the only position without the Temp2 suffix.
                String[] car_statusinfo_str = obj.getString("Car_StatusInfo").replace("{", "").replace("}", "").split(",");
                String TemperatureUnusual = "";
                // The cumulative-time prefix is added only when both Window and Ring are true in
                // TemperatureSetting.
                if (GlobalData.getOptions().getJSONObject("TemperatureSetting").getBoolean("Window") && GlobalData.getOptions().getJSONObject("TemperatureSetting").getBoolean("Ring")) {
                    TemperatureUnusual = getResources().getString(R.string.cumulativeTime) + ":" + obj.getString("TempKeepTime") + ",";
                }
                for (int j = 0; j < car_statusinfo_str.length; j++) {
                    if (car_statusinfo_str[j].indexOf("null") < 0) {
                        if (j == 3) {
                            TemperatureUnusual += getResources().getString(R.string.Temp) + car_statusinfo_str[j] + ",";
                        } else {
                            TemperatureUnusual += getResources().getString(R.string.Temp) + car_statusinfo_str[j] + getResources().getString(R.string.Temp2) + ",";
                        }
                    }
                }
                // Drops the trailing comma. If every part contained "null" and no prefix was
                // added, the string is empty and substring(0, -1) throws, which ends the method.
                unusualPaperForGcm.setNumber(TemperatureUnusual.substring(0, TemperatureUnusual.length() - 1));
            }
            //如果是围栏异常
            else if (obj.getString("Car_Status").equals("4")) {
                // FenceType defaults to 1 and is parsed from a JSON number or a string alike; type
                // 4 marks a trailer disconnection with its own title and trailerAlert, but
                // fenceAlert is set for every status 4. A non-numeric FenceType throws
                // NumberFormatException.
                int FenceType = 1;
                if (obj.has("FenceType")) {
                    FenceType = Integer.parseInt(Objects.toString(obj.get("FenceType"), "1"));
                }
                if (FenceType == 4) {
                    trailerAlert = true;
                    unusualPaperForGcm.setTitle(getResources().getString(R.string.trailerAbnormalDisconnect));
                } else {
                    unusualPaperForGcm.setTitle(getResources().getString(R.string.unusualFence));
                }
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo"));
                fenceAlert = true;
            }
            //如果是不当驻停
            else if (obj.getString("Car_Status").equals("5")) {
                ImproperAlert = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.improper));
                // For statuses 5 to 9, commas become line breaks so each item shows on its own
                // line in the detail text.
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo").replace(",", "\n"));
            }
            //如果是疲劳驾驶
            else if (obj.getString("Car_Status").equals("6")) {
                DriveTimeAlert = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.driveTime));
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo").replace(",", "\n"));
            } else if (obj.getString("Car_Status").equals("7")) {
                // Status 7 shares DriveTimeAlert with status 6 but has a different title.
                DriveTimeAlert = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.useTime));
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo").replace(",", "\n"));
            } else if (obj.getString("Car_Status").equals("8")) {
                TirePressure = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.tirePressure));
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo").replace(",", "\n"));
            } else if (obj.getString("Car_Status").equals("9")) {
                maintenancePressure = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.maintenance));
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo").replace(",", "\n"));
            } else if (obj.getString("Car_Status").equals("12")) {
                lostcontact = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.lostcontact));
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo"));
            } else if (obj.getString("Car_Status").equals("13")) {
                PowerOffAlert = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.powerOff));
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo"));
            } else if (obj.getString("Car_Status").equals("10")) {
                FuelOut = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.fuel_pour));
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo"));
            } else if (obj.getString("Car_Status").equals("11")) {
                FuelOut = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.fuel_withdraw));
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo"));
            } else if (obj.getString("Car_Status").equals("15")) {
                LostSignalCamera = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.lost_signal_camera));
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo"));
            } else if (obj.getString("Car_Status").equals("16")) {
                LostTemperature = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.lost_signal_temperature));
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo"));
            } else if (obj.getString("Car_Status").equals("17")) {
                FuelOut = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.fuel_data_low));
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo"));
            } else if (obj.getString("Car_Status").equals("18")) {
                OpenDoorTime = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.abnormal_open_door));
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo"));
            } else if (obj.getString("Car_Status").equals("19")) {
                LostAccAlert = true;
                unusualPaperForGcm.setTitle(getResources().getString(R.string.lost_acc));
                unusualPaperForGcm.setNumber(obj.getString("Car_StatusInfo"));
            }
            // A status not listed above, such as "14", falls through every branch; the entry is
            // still added with no title or number and no flag set. OnlyShowContent is copied only
            // when the record has that key.
            if (obj.has("OnlyShowContent")) {
                unusualPaperForGcm.setOnlyShowContent(obj.getBoolean("OnlyShowContent"));
            }
            unusual_for_gcm.add(unusualPaperForGcm);
            // The list is written back after every record, so GlobalData holds the partial list
            // even if a later record throws.
            GlobalData.setUnusualPaperForGcm(unusual_for_gcm);

            // The start time is taken from the first record since the last reset, and the end time
            // is overwritten each time, so it ends as the last record's Log_DTime in array order.
            if (GlobalData.getGcmstarttime().equals("")) {
                GlobalData.setGcmstarttime(obj.getString("Log_DTime"));
            }
            GlobalData.setGcmendtime(obj.getString("Log_DTime"));
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads Options again with an empty-string default; if nothing is stored, parsing ""
        // throws here and neither the notification nor the alert screen follows.
        JSONObject GcmOptions = new JSONObject(preferences.getString("Options", ""));
        Log.e(TAG, "GlobalData.getOptions: " + preferences.getString("Options", "test324"));
        // At most one showNotification2 call is made: the first category in this fixed order whose
        // flag and Ring setting are both true wins. Each earlier setting key must exist, because
        // getJSONObject runs before the && test. For example, a batch holding only status 13 still
        // needs SpeedDefSetting through LostContactSetting to be present.
        if (GcmOptions.getJSONObject("SpeedDefSetting").getBoolean("Ring") && SpeedAlert) {
            showNotification2(SpeedAlert, StalledTooLongAlert, temAlert, fenceAlert, ImproperAlert, DriveTimeAlert, TirePressure, maintenancePressure, lostcontact, PowerOffAlert, FuelOut, LostSignalCamera, LostTemperature, trailerAlert, OpenDoorTime, LostAccAlert, context, soundFileName);
        } else if (GcmOptions.getJSONObject("StaylongMinSetting").getBoolean("Ring") && StalledTooLongAlert) {
            showNotification2(SpeedAlert, StalledTooLongAlert, temAlert, fenceAlert, ImproperAlert, DriveTimeAlert, TirePressure, maintenancePressure, lostcontact, PowerOffAlert, FuelOut, LostSignalCamera, LostTemperature, trailerAlert, OpenDoorTime, LostAccAlert, context, soundFileName);
        } else if (GcmOptions.getJSONObject("TemperatureSetting").getBoolean("Ring") && temAlert) {
            showNotification2(SpeedAlert, StalledTooLongAlert, temAlert, fenceAlert, ImproperAlert, DriveTimeAlert, TirePressure, maintenancePressure, lostcontact, PowerOffAlert, FuelOut, LostSignalCamera, LostTemperature, trailerAlert, OpenDoorTime, LostAccAlert, context, soundFileName);
        } else if (GcmOptions.getJSONObject("Fence_ErrorSetting").getBoolean("Ring") && fenceAlert) {
            showNotification2(SpeedAlert, StalledTooLongAlert, temAlert, fenceAlert, ImproperAlert, DriveTimeAlert, TirePressure, maintenancePressure, lostcontact, PowerOffAlert, FuelOut, LostSignalCamera, LostTemperature, trailerAlert, OpenDoorTime, LostAccAlert, context, soundFileName);
        } else if (GcmOptions.getJSONObject("ImproperStaySetting").getBoolean("Ring") && ImproperAlert) {
            showNotification2(SpeedAlert, StalledTooLongAlert, temAlert, fenceAlert, ImproperAlert, DriveTimeAlert, TirePressure, maintenancePressure, lostcontact, PowerOffAlert, FuelOut, LostSignalCamera, LostTemperature, trailerAlert, OpenDoorTime, LostAccAlert, context, soundFileName);
        } else if (GcmOptions.getJSONObject("DrivingTimeSetting").getBoolean("Ring") && DriveTimeAlert) {
            showNotification2(SpeedAlert, StalledTooLongAlert, temAlert, fenceAlert, ImproperAlert, DriveTimeAlert, TirePressure, maintenancePressure, lostcontact, PowerOffAlert, FuelOut, LostSignalCamera, LostTemperature, trailerAlert, OpenDoorTime, LostAccAlert, context, soundFileName);
        } else if (GcmOptions.getJSONObject("LostContactSetting").getBoolean("Ring") && lostcontact) {
            showNotification2(SpeedAlert, StalledTooLongAlert, temAlert, fenceAlert, ImproperAlert, DriveTimeAlert, TirePressure, maintenancePressure, lostcontact, PowerOffAlert, FuelOut, LostSignalCamera, LostTemperature, trailerAlert, OpenDoorTime, LostAccAlert, context, soundFileName);
        } else if (GcmOptions.getJSONObject("PowerOffSetting").getBoolean("Ring") && PowerOffAlert) {
            showNotification2(SpeedAlert, StalledTooLongAlert, temAlert, fenceAlert, ImproperAlert, DriveTimeAlert, TirePressure, maintenancePressure, lostcontact, PowerOffAlert, FuelOut, LostSignalCamera, LostTemperature, trailerAlert, OpenDoorTime, LostAccAlert, context, soundFileName);
        } else if (FuelOut) {
            showNotification2(SpeedAlert, StalledTooLongAlert, temAlert, fenceAlert, ImproperAlert, DriveTimeAlert, TirePressure, maintenancePressure, lostcontact, PowerOffAlert, FuelOut, LostSignalCamera, LostTemperature, trailerAlert, OpenDoorTime, LostAccAlert, context, soundFileName);
        } else if (GcmOptions.getJSONObject("LostSignalCamera").getBoolean("Ring") && LostSignalCamera) {
            showNotification2(SpeedAlert, StalledTooLongAlert, temAlert, fenceAlert, ImproperAlert, DriveTimeAlert, TirePressure, maintenancePressure, lostcontact, PowerOffAlert, FuelOut, LostSignalCamera, LostTemperature, trailerAlert, OpenDoorTime, LostAccAlert, context, soundFileName);
        } else if (GcmOptions.getJSONObject("LostTemperature").getBoolean("Ring") && LostTemperature) {
            showNotification2(SpeedAlert, StalledTooLongAlert, temAlert, fenceAlert, ImproperAlert, DriveTimeAlert, TirePressure, maintenancePressure, lostcontact, PowerOffAlert, FuelOut, LostSignalCamera, LostTemperature, trailerAlert, OpenDoorTime, LostAccAlert, context, soundFileName);
        } else if (GcmOptions.getJSONObject("OpenDoorTime").getBoolean("Ring") && OpenDoorTime) {
            showNotification2(SpeedAlert, StalledTooLongAlert, temAlert, fenceAlert, ImproperAlert, DriveTimeAlert, TirePressure, maintenancePressure, lostcontact, PowerOffAlert, FuelOut, LostSignalCamera, LostTemperature, trailerAlert, OpenDoorTime, LostAccAlert, context, soundFileName);
        } else if (GcmOptions.getJSONObject("LostAccSetting").getBoolean("Ring") && LostAccAlert) {
            showNotification2(SpeedAlert, StalledTooLongAlert, temAlert, fenceAlert, ImproperAlert, DriveTimeAlert, TirePressure, maintenancePressure, lostcontact, PowerOffAlert, FuelOut, LostSignalCamera, LostTemperature, trailerAlert, OpenDoorTime, LostAccAlert, context, soundFileName);
        }

        // The alert screen opens only while MainActivity is not visible, and at most once per
        // batch. Here fuel events do check a setting, FuelPourWithdrawSetting's Window flag.
        if (!MainActivity.isActivityVisible()) {
            if (GcmOptions.getJSONObject("SpeedDefSetting").getBoolean("Window") && SpeedAlert) {
                windows();
            } else if (GcmOptions.getJSONObject("StaylongMinSetting").getBoolean("Window") && StalledTooLongAlert) {
                windows();
            } else if (GcmOptions.getJSONObject("TemperatureSetting").getBoolean("Window") && temAlert) {
                windows();
            } else if (GcmOptions.getJSONObject("Fence_ErrorSetting").getBoolean("Window") && fenceAlert) {
                windows();
            } else if (GcmOptions.getJSONObject("ImproperStaySetting").getBoolean("Window") && ImproperAlert) {
                windows();
            } else if (GcmOptions.getJSONObject("DrivingTimeSetting").getBoolean("Window") && DriveTimeAlert) {
                windows();
            } else if (GcmOptions.getJSONObject("LostContactSetting").getBoolean("Window") && lostcontact) {
                windows();
            } else if (GcmOptions.getJSONObject("PowerOffSetting").getBoolean("Window") && PowerOffAlert) {
                windows();
            } else if (GcmOptions.getJSONObject("FuelPourWithdrawSetting").getBoolean("Window") && FuelOut) {
                windows();
            } else if (GcmOptions.getJSONObject("LostSignalCamera").getBoolean("Window") && LostSignalCamera) {
                windows();
            } else if (GcmOptions.getJSONObject("LostTemperature").getBoolean("Window") && LostTemperature) {
                windows();
            } else if (GcmOptions.getJSONObject("OpenDoorTime").getBoolean("Window") && OpenDoorTime) {
                windows();
            } else if (GcmOptions.getJSONObject("LostAccSetting").getBoolean("Window") && LostAccAlert) {
                windows();
            }
        }
    }

    // Description: Show the action of notification
    private void showNotification2(boolean SpeedAlert, boolean StalledTooLongAlert, boolean temAlert, boolean fenceAlert, boolean ImproperAlert, boolean DriveTimeAlert, boolean TirePressure, boolean maintenancePressure, boolean lostcontact, boolean PowerOffAlert, boolean FuelOut, boolean LostSignalCamera, boolean LostTemperature, boolean trailerAlert, boolean openDoorAlert, boolean lostAccAlert, Context context, String soundFileName) {
        try {
            Log.e("showNotification2", "receviced");

            String gcm_content = "";
            List<UnusualPaperForGcm> unusual_for_gcm = GlobalData.getUnusualPaperForGcm();
            for (int i = 0; i < unusual_for_gcm.size(); i++) {
                try {
                    UnusualPaperForGcm unusualPaperForGcm = unusual_for_gcm.get(i);
                    String[] TimeAndDate = unusualPaperForGcm.getDateT().split(" ");
                    if (FuelOut || LostSignalCamera) {
                        gcm_content += unusualPaperForGcm.getTitle() + " " + unusualPaperForGcm.getDriver() + ", " + unusualPaperForGcm.getNumber() + " " + TimeAndDate[1] + "\n";
                    } else if (fenceAlert) {
                        gcm_content += unusualPaperForGcm.getNumber() + " " + TimeAndDate[1] + "\n";
                    } else {
                        gcm_content += unusualPaperForGcm.getTitle() + " ";
                        gcm_content += unusualPaperForGcm.getDriver() + " " + TimeAndDate[1] + "\n";
                    }
                } catch (Exception ex) {
                    Log.d("GCMRECIEVED", ex.toString());
                }
            }
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;
            // On O and later the notification is tied to "my_channel_02", the channel created
            // below; before O the legacy constructor is used, with the entry count as ticker text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(this)
                        .setContentTitle(getResources().getString(R.string.title_dialog_adnormal))
                        .setContentText(getResources().getString(R.string.text_dialog_adnormal)).setSmallIcon(R.drawable.tool_eup_logo_small)
                        .setChannelId("my_channel_02").build();
            } else {
                String tickerText = String.valueOf(unusual_for_gcm.size());
                long when = System.currentTimeMillis();
                notification = new Notification(GlobalData.getId(GlobalData.picType.smalldog), tickerText, when);
            }
            // Auto-cancel removes the notification when it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Later replaced by lights plus vibrate, after the sound has been chosen.
            notification.defaults = Notification.DEFAULT_LIGHTS;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            JSONObject GcmOptions = new JSONObject(preferences.getString("Options", ""));

            // The sound comes from the first true flag in this order, and that category's Ring
            // setting must also be on, except for FuelOut, which always sets it. The URI is the
            // app's raw resource returned by GlobalData.getSound.
            if (SpeedAlert) {
                if (GcmOptions.getJSONObject("SpeedDefSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(soundFileName));
                }
            }
            //如果是停留时长
            else if (StalledTooLongAlert) {
                if (GcmOptions.getJSONObject("StaylongMinSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(soundFileName));
                }
            }
            //如果是温度异常
            else if (temAlert) {
                if (GcmOptions.getJSONObject("TemperatureSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(soundFileName));
                }
            }
            //如果是围栏异常
            else if (fenceAlert) {
                if (GcmOptions.getJSONObject("Fence_ErrorSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(soundFileName));
                }
            }
            //如果是不当驻停
            else if (ImproperAlert) {
                if (GcmOptions.getJSONObject("ImproperStaySetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(soundFileName));
                }
            }
            //如果是疲劳驾驶
            else if (DriveTimeAlert) {
                if (GcmOptions.getJSONObject("DrivingTimeSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(soundFileName));
                }
            } else if (lostcontact) {
                if (GcmOptions.getJSONObject("LostContactSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(soundFileName));
                }
            } else if (PowerOffAlert) {
                if (GcmOptions.getJSONObject("PowerOffSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(soundFileName));
                }
            } else if (FuelOut) {

                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(soundFileName));
            } else if (LostSignalCamera) {
                if (GcmOptions.getJSONObject("LostSignalCamera").getBoolean("Ring")) {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(soundFileName));
                }
            } else if (LostTemperature) {
                if (GcmOptions.getJSONObject("LostTemperature").getBoolean("Ring")) {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(soundFileName));
                }
            } else if (openDoorAlert) {
                if (GcmOptions.getJSONObject("OpenDoorTime").getBoolean("Ring")) {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(soundFileName));
                }
            } else if (lostAccAlert) {
                if (GcmOptions.getJSONObject("LostAccSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(soundFileName));
                }
            }

            notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
            // Asks for a blue LED that stays on for 5000 ms; on O and later, channel settings
            // govern lights.
            notification.ledARGB = Color.BLUE;
            notification.ledOnMS = 5000;

            /* Create a RemoteViews with the custom notification layout. */
            RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.test2);
            // The custom layout shows the accumulated text and a count of all entries in the
            // shared list; the title becomes the trailer-disconnection text whenever this batch
            // contained a fence type 4.
            contentView.setImageViewResource(R.id.ad_bg, GlobalData.getId(GlobalData.picType.dog));
            contentView.setTextViewText(R.id.text, gcm_content);
            if (trailerAlert) {
                contentView.setTextViewText(R.id.title, getResources().getString(R.string.trailerAbnormalDisconnect));
            } else {
                contentView.setTextViewText(R.id.title, getResources().getString(R.string.title_dialog_adnormal));
            }
            contentView.setTextViewText(R.id.Buttonnumber, String.valueOf(unusual_for_gcm.size()));


            // The custom RemoteViews replaces the standard title and text set on the builder.
            notification.contentView = contentView;
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP makes a tap bring back an existing MainActivity and drop the activities
            // above it.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE sets the mutability that Android 12 and later require for
            // PendingIntents.
            notification.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            NotificationChannel mChannel = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // The channel id must match the one given to the builder above; creating a channel
                // that already exists does not change its importance.
                mChannel = new NotificationChannel("my_channel_02", "test00", importance);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(mChannel);
            }
            // The fixed id 1 makes each new abnormal-event notification replace the last one,
            // which works because the replacement already lists every accumulated entry.
            notificationManager.notify(1, notification);

        } catch (Exception ex) {
            Log.d("GCMRECIEVED", ex.toString());
        }
    }

    /**
     * Shows a plain-text message as a big-text notification under the abnormal-event title;
     * tapping it opens BonusPointActivity. Each call posts a separate notification.
     */
    private void showNotification3(Context context, String gcm_content, String Setting_sound) {
        try {
            Log.e("showNotification3", gcm_content);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            Notification notification;
            bigTextStyle.bigText(gcm_content);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification
                        .Builder(this)
                        .setContentTitle(getResources().getString(R.string.title_dialog_adnormal))
                        .setContentText(gcm_content).setStyle(bigTextStyle).setSmallIcon(GlobalData.getId(GlobalData.picType.smalldog))
                        .setChannelId("my_channel_03").build();

            } else {
                notification = new Notification
                        .Builder(this)
                        .setContentTitle(getResources().getString(R.string.title_dialog_adnormal))
                        .setContentText(gcm_content)
                        .setStyle(bigTextStyle).setSmallIcon(GlobalData.getId(GlobalData.picType.smalldog)).build();
            }


            // The icon read from the manifest replaces the small icon set on the builder when it
            // is assigned to notification.icon below.
            int notificationIcon = GlobalData.getIconFromManifest(context.getPackageName(), context);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults = Notification.DEFAULT_LIGHTS;
            // The sound is set from the message's sound name without checking any Ring setting;
            // the defaults line after it only adds lights and vibration.
            notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(Setting_sound));
            notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
            notification.ledARGB = Color.BLUE;
            notification.ledOnMS = 5000;
            notification.icon = notificationIcon;
            Intent intent = new Intent(this, com.belmevex.vn.activities.BonusPointActivity.class);
            notification.contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            NotificationChannel mChannel = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Uses its own channel, "my_channel_03", so these messages keep settings separate
                // from the grouped abnormal-event notification.
                mChannel = new NotificationChannel("my_channel_03", "test00", importance);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(mChannel);
            }
            UUID uuid = UUID.randomUUID();
            // A hash of a random UUID serves as the id, so text notifications do not replace each
            // other, barring a rare hash collision.
            notificationManager.notify(uuid.toString().replace("-", "").hashCode(), notification);
        } catch (Exception ex) {
            Log.d("GCMRECIEVED", ex.toString());
        }
    }

    // open the alert screen
    private void windows() {
        try {
            Intent intent = new Intent(this, Gcmtest.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is required when startActivity is called from a non-activity context such
            // as this service; CLEAR_TOP reuses an existing Gcmtest instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
            Log.d("GCMRECIEVED", ex.toString());
        }
    }

    /**
     * Posts a standard notification with the given title and body on the "default" channel;
     * tapping it opens MainActivity with an empty extras bundle.
     */
    private void showNotificationTitleAndBody(Context context, String messageTitle, String messageBody) throws Exception {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        // The same manifest icon is used as the small icon and, decoded to a bitmap, as the large
        // icon.
        int notificationIcon = GlobalData.getIconFromManifest(context.getPackageName(), context);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "default")
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent)
                        .setContentInfo("Hello")
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), notificationIcon))
                        .setLights(Color.RED, 1000, 300)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setNumber(1)
                        .setSmallIcon(notificationIcon);

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // On O and later the channel's settings (red light, vibration pattern, default importance)
        // apply, and the builder's lights, sound and defaults mostly take effect only on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("default", "CHANNEL_FCM", NotificationManager.IMPORTANCE_DEFAULT);
            // configure the notification channel.
            mChannel.setDescription("Show notification ");
            mChannel.setShowBadge(true);
            mChannel.canShowBadge();
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // The pattern alternates wait and vibrate times in milliseconds: wait 100, vibrate
            // 200, wait 300, vibrate 400, wait 500.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            notificationManager.createNotificationChannel(mChannel);
        }

        // nextInt(8999) returns 0 to 8998, so ids range from 1000 to 9998 and usually do not
        // replace earlier notifications.
        notificationManager.notify(new Random().nextInt(8999) + 1000, notificationBuilder.build());
    }

    // receiveing token by Firebase
    @Override
    public void onNewToken(@NonNull final String token) {
        // Firebase calls this when a registration token is first issued or is rotated; the new
        // token is logged, then stored.
        Log.i(TAG, "FCM Token: " + token);
        sendRegistrationToServer(token);
    }

    // store the Firebase token
    private void sendRegistrationToServer(String token) {
        // Only stores the token in GlobalData; this method makes no network request.
        GlobalData.setGcmToken(token);
    }

}
