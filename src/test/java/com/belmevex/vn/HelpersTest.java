/*
 * Checks static helpers in isolation under Robolectric, using a bare Activity rather than
 * MainActivity so that no WebView or bridge is created. It checks alert titles for every status
 * code by position and alert contents against GlobalData options that each test sets itself. It
 * also checks permission requests with and without the rationale dialog, the slogan image under
 * two default locales, and the status bar through the window's fullscreen flag.
 */
package com.belmevex.vn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;

import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.utils.AbnormalCarStatusType;
import com.belmevex.vn.utils.CarStatusUtils;
import com.belmevex.vn.utils.DetectLanguage;
import com.belmevex.vn.utils.EupUtils;
import com.belmevex.vn.utils.OneButtonDialog;
import com.belmevex.vn.utils.PermissionUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Locale;

/** The public helpers that the jobs use. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets its own activity, built
     * through setup and therefore resumed.
     */
    private final Activity context = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void eachStatusTypeHasItsAlertTitle() {
        // The index is the status code passed to AbnormalCarStatusType.get, so order matters: code
        // 0 expects an empty title, and codes 4 and 14 share "Fence alert".
        String[] titles = {"", "Over speed", "Idling too long", "Abnormal temperature", "Fence alert", "Improper stay",
                "Driving too long", "Vehicle use time", "Tire pressure", "Maintenance due", "Fuel added", "Fuel withdrawn",
                "Lost contact", "Power off", "Fence alert", "Camera signal lost", "Temperature signal lost"};
        for (int status = 0; status < titles.length; status++) {
            assertEquals("status " + status, titles[status],
                    CarStatusUtils.getTitleAbnormal(context, AbnormalCarStatusType.get(status)));
        }
    }

    @Test
    public void alertContentsCarryTheirUnitsAndDefaults() throws Exception {
        assertEquals("Speed:95", CarStatusUtils.getContentAbnormal(context, AbnormalCarStatusType.OverSpeed, "95"));
        // Idling with no info falls back to 30s; given info replaces that default.
        assertEquals("Idle time:30s", CarStatusUtils.getContentAbnormal(context, AbnormalCarStatusType.Idling, ""));
        assertEquals("Idle time:5m", CarStatusUtils.getContentAbnormal(context, AbnormalCarStatusType.Idling, "5m"));
        // Fence content is the info unchanged.
        assertEquals("Depot", CarStatusUtils.getContentAbnormal(context, AbnormalCarStatusType.Fence, "Depot"));

        // With Window and Ring on, the content starts with the cumulative time, and each
        // temperature except the null entries, spaced or not, becomes Temp:<value>°C;
        // "{20,null,21, null}" yields two readings.
        GlobalData.setOptions(new JSONObject().put("TemperatureSetting", new JSONObject().put("Window", true).put("Ring", true)));
        assertEquals("Cumulative time:10m,Temp:20\u00b0C,Temp:21\u00b0C",
                CarStatusUtils.getContentAbnormalTemperature(context, "{20,null,21, null}", "10m"));
        // With Window off, the cumulative time is left out even though one is given.
        GlobalData.setOptions(new JSONObject().put("TemperatureSetting", new JSONObject().put("Window", false).put("Ring", true)));
        assertEquals("Temp:20\u00b0C", CarStatusUtils.getContentAbnormalTemperature(context, "{20}", "10m"));
    }

    @Test
    public void permissionsAreAskedAtOnceOrAfterTheExplanation() {
        // No rationale is due, so the request goes out at once and no dialog is shown.
        PermissionUtils.requestPermissionCamera(context, "Camera", "To scan");
        ShadowActivity.PermissionsRequest asked = shadowOf(context).getLastRequestedPermission();
        assertEquals(PermissionUtils.MY_PERMISSIONS_REQUEST_CAMERA, asked.requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        // With a rationale due for CALL_PHONE, the explanation dialog appears first and nothing
        // new is requested. The last request stays the camera's until OK is clicked, which makes
        // the request and closes the dialog.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        PermissionUtils.requestPermissionCallPhone(context, "", "To call the hotline");
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation instanceof OneButtonDialog);
        assertEquals(View.GONE, explanation.findViewById(R.id.one_button_dialog_title).getVisibility());
        assertEquals(PermissionUtils.MY_PERMISSIONS_REQUEST_CAMERA, shadowOf(context).getLastRequestedPermission().requestCode);
        explanation.findViewById(R.id.one_button_dialog_btn_ok).performClick();
        asked = shadowOf(context).getLastRequestedPermission();
        assertEquals(PermissionUtils.MY_PERMISSIONS_REQUEST_CALL_PHONE, asked.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        assertFalse(explanation.isShowing());

        PermissionUtils.requestPermissionLocation(context, "", "To find the vehicle");
        asked = shadowOf(context).getLastRequestedPermission();
        assertEquals(PermissionUtils.MY_PERMISSIONS_REQUEST_LOCATION, asked.requestCode);
        // Location asks for coarse and fine together, in that order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(asked.requestedPermissions));
    }

    @Test
    public void theSloganFollowsTheDeviceLanguage() {
        // Locale.setDefault changes the whole JVM, so the previous locale is restored in finally
        // even when an assertion fails.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("vi", "VN"));
            assertEquals(R.drawable.slogan_vi, (int) new DetectLanguage().getOverlayImage().get("slogan"));
            Locale.setDefault(Locale.US);
            assertEquals(R.drawable.slogan_enu, (int) new DetectLanguage().getOverlayImage().get("slogan"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void statusBarIsHiddenAndShownThroughTheFullScreenFlag() {
        EupUtils.hideStatusBar(context);
        // Only the FLAG_FULLSCREEN bit is tested, so other window flags do not affect the result.
        assertTrue((context.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        EupUtils.showStatusBar(context);
        assertEquals(0, context.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
