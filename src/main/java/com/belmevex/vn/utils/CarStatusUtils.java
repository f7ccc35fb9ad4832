/*
 * Turns abnormal vehicle-status types and raw values into display text from string resources.
 * getTitleAbnormal picks a title for each type, getContentAbnormal prefixes speed or idle-time
 * values, and getContentAbnormalTemperature builds a comma-separated temperature line from a
 * braced list and the global TemperatureSetting options.
 */
package com.belmevex.vn.utils;

import android.content.Context;

import com.belmevex.vn.R;
import com.belmevex.vn.data.global.GlobalData;

import org.json.JSONObject;

public class CarStatusUtils {

    public static String getTitleAbnormal(Context context, AbnormalCarStatusType statusType) {

        // A switch on an enum throws NullPointerException when statusType is null, so callers must
        // pass a real type.
        switch (statusType) {
            case OverSpeed:
                return context.getResources().getString(R.string.Speed);
            case Idling:
                return context.getResources().getString(R.string.StalledTooLongSound);
            case AbnormalTemperature:
                return context.getResources().getString(R.string.temUnusaul);
            case Fence:
                return context.getResources().getString(R.string.unusualFence);
            case UnusualStay:
                return context.getResources().getString(R.string.improper);

            case DrivingTime:
                return context.getResources().getString(R.string.driveTime);
            case UseCarTime:
                return context.getResources().getString(R.string.useTime);
            case Tire:
                return context.getResources().getString(R.string.tirePressure);
            case TireMaintenance:
                return context.getResources().getString(R.string.maintenance);
            case FuelPour:
                return context.getResources().getString(R.string.fuel_pour);

            case FuelWithdraw:
                return context.getResources().getString(R.string.fuel_withdraw);
            case ContinuousDrivingTime:
                return context.getResources().getString(R.string.lostcontact);
            case DayDrivingTime:
                return context.getResources().getString(R.string.powerOff);
            case SpecialFenceArea:
                // Fence and SpecialFenceArea share the same title string.
                return context.getResources().getString(R.string.unusualFence);

            case LostSignalCamera:
                return context.getResources().getString(R.string.lost_signal_camera);
            case LostTemperature:
                return context.getResources().getString(R.string.lost_signal_temperature);
            // None, and any type without a case, gives an empty title.
            default:
                return "";
        }
    }

    public static String getContentAbnormal(Context context, AbnormalCarStatusType statusType, String content) {

        // Only OverSpeed and Idling change the text; every other type returns content unchanged.
        if (statusType == AbnormalCarStatusType.OverSpeed) {
            return context.getResources().getString(R.string.speed) + ":" + content;
        } else if (statusType == AbnormalCarStatusType.Idling) {
            // "".endsWith(content) is true only when content is itself empty, so an empty Idling
            // value falls back to a 30-second default: "" becomes worktime label + ":30" + seconds
            // label, while "45" becomes worktime label + ":45".
            if ("".endsWith(content)) {
                content = context.getResources().getString(R.string.worktime) + ":30" + context.getResources().getString(R.string.seconds);
            } else {
                content = context.getResources().getString(R.string.worktime) + ":" + content;
            }
        }
        return content;
    }

    public static String getContentAbnormalTemperature(Context context, String temperature, String cumulativetime) throws Exception {

        String content = "";
        // The braces are stripped before splitting, so "{20,21,null,5}" becomes the four items 20,
        // 21, null and 5.
        temperature = temperature.replace("{", "");
        temperature = temperature.replace("}", "");
        String[] TemperatureList = temperature.split(",");

        // getJSONObject and getBoolean throw when the setting or either flag is absent, which is
        // why this method declares throws Exception.
        JSONObject temSetting = GlobalData.getOptions().getJSONObject("TemperatureSetting");
        // The cumulative-time prefix appears only when both Window and Ring are true.
        if (temSetting.getBoolean("Window") && temSetting.getBoolean("Ring")) {
            content = context.getResources().getString(R.string.cumulativeTime) + ":" + cumulativetime + ",";
        }

        for (int i = 0; i < TemperatureList.length; i++) {
            // Items containing "null" are skipped. In the example above, items 0 and 1 get the
            // Temp label and the Temp2 suffix, item 2 is dropped, and item 3 (the fourth value)
            // gets the Temp label with no Temp2 suffix.
            if (TemperatureList[i].indexOf("null") < 0) {
                if (i == 3) {
                    content += context.getResources().getString(R.string.Temp) + TemperatureList[i] + ",";
                } else {
                    content += context.getResources().getString(R.string.Temp) + TemperatureList[i] + context.getResources().getString(R.string.Temp2) + ",";
                }
            }

        }
        // Drops the trailing comma that every appended piece ends with. If nothing was appended at
        // all, content is empty and substring(0, -1) throws.
        content = content.substring(0, content.length() - 1);
        return content;
    }
}
