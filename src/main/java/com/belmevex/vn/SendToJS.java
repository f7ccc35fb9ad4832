/*
 * Acts as the bridge that a WebView page calls through to drive the native app. The page sends a
 * JSON message with an "action" field. listenAction reads that field and hands the "data" part to
 * a handler, which either stores values in GlobalData, calls back into MainActivity (player views,
 * location, upgrade dialogs, car status), plays a bundled sound, opens a map intent or starts a
 * download on a worker thread. getData goes the other way and returns device details to the page.
 * Both methods are called from the WebView's background thread, so any work that touches the UI is
 * posted with runOnUiThread.
 */
package com.belmevex.vn;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.belmevex.vn.activities.slidervideo.SliderVideoView;
import com.belmevex.vn.data.LanguageManager;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.utils.EupUtils;
import com.belmevex.vn.utils.FileUtils;
import com.belmevex.vn.utils.PermissionUtils;
import com.belmevex.vn.utils.RtmpAudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendToJS {
  /**
   * Context used for resources, sounds and permission checks. It is cast to Activity when a
   * permission request is needed, so it is expected to be the activity itself.
   */
  Context mContext;
  MainActivity activity;

  public SendToJS(Context c, MainActivity mainActivity) {
    mContext = c;
    activity = mainActivity;
  }

  /**
   * Reads the message as {"action": ..., "data": ...}, and a message without "action" is ignored.
   * Any exception thrown by a handler, including a malformed JSON message or a missing key, is
   * caught and printed at the end, so the page never sees an error. Actions that are not listed do
   * nothing.
   */
  @JavascriptInterface
  public void listenAction(String data) {
    try {
      JSONObject jsonObject = new JSONObject(data);
      if (jsonObject.has("action")) {
        String action = jsonObject.getString("action");
        switch (action) {
          case "login":
            if (jsonObject.has("data")) {
              listenActionLogin(jsonObject.getJSONObject("data"));
            }
            break;
  
          case "AbnormalNotification":
            if (jsonObject.has("data")) {
              listenActionSetting(jsonObject.getJSONObject("data"));
            }
            break;
  
          case "CarStatus":
            if (jsonObject.has("data")) {
              listenActionCarStatus(jsonObject.getJSONObject("data"));
            }
            break;
  
          case "monitor_video_realtime":
            if (jsonObject.has("data")) {
              // The payload holds a second "data" object inside the outer one. isFirstTime and
              // channels sit in the outer object, while IsOnline and channel sit in the inner one.
              JSONObject objData = jsonObject.getJSONObject("data");
              JSONObject realData = objData.getJSONObject("data");
              System.out.println("###########################isFirstTime:" + objData.getBoolean("isFirstTime"));
              if (objData.getBoolean("isFirstTime")) {
                this.activity.playerViewMain.showPlayerview(objData.getJSONArray("channels"));
              }
  
              // New URLs go to the player only when the device is online and the first channel's
              // rtsp_uri differs from the one already stored in strUrl_1_4[0]. Repeated updates
              // for the same stream therefore don't restart playback.
              if (realData.getBoolean("IsOnline") && !realData.getJSONArray("channel").getJSONObject(0).getString("rtsp_uri").equals(this.activity.playerViewMain.strUrl_1_4[0])) {
                this.activity.playerViewMain.setURLPlayer(realData.getJSONArray("channel"), objData.getJSONObject("soundUrl"));
              }
            }
  
            break;
  
          case "slider_video_realtime":
            this.processSliderVideoRealtime(jsonObject);
            break;
          case "slider_video_open":
            // Setting the flag before the view is added lets the next slider_video_realtime
            // message call onPlayerControlPlay exactly once.
            SliderVideoView.isFirstTime = true;
            this.activity.addSliderVideoView();
            break;

          case "slider_video_carstatus":
            this.processSliderVideoCarStatus(jsonObject);
            break;

          case "GetCurrentLocation":
            // With no "data" field the request defaults to true.
            boolean isSafe = true;

            if (jsonObject.has("data")) {
              isSafe = jsonObject.getBoolean("data");
            }

            this.activity.getCurrentLocation(isSafe);

            break;

          case "update_language":
            this.processUpdateLanguage(jsonObject);
            break;

          case "playsound":
            if (jsonObject.has("data")) {
              String dataType = jsonObject.getString("data");

              // The code arrives as a string, and each listed code plays its own raw sound. Any
              // other code plays nothing.
              switch (dataType) {
                case "2":
                  MediaPlayer.create(mContext, R.raw.turn_off_too_long).start();
                  break;
                case "4":
                  MediaPlayer.create(mContext, R.raw.over_speed).start();
                  break;
                case "5":
                  MediaPlayer.create(mContext, R.raw.lost_contact).start();
                  break;
                case "10":
                  MediaPlayer.create(mContext, R.raw.stay_long).start();
                  break;
                case "12":
                  MediaPlayer.create(mContext, R.raw.ab_temperature).start();
                  break;
                case "13":
                  MediaPlayer.create(mContext, R.raw.ab_fence).start();
                  break;
                case "16":
                  MediaPlayer.create(mContext, R.raw.unusual_stay).start();
                  break;
                case "18":
                  MediaPlayer.create(mContext, R.raw.ab_power_off).start();
                  break;
                case "20":
                  MediaPlayer.create(mContext, R.raw._thief).start();
                  break;
                }
              }
            break;

          case "version":
            this.processVersion(jsonObject);
            break;

          case "DownloadFile":
            this.processDownloadFile(jsonObject);
            break;

          case "DownloadVideo":
            this.processDownloadVideo(jsonObject);
            break;

          case "PlayAudioStreaming":
            this.processPlayAudioStreaming(jsonObject);
            break;

          case "exitApp":
            this.activity.finish();
            break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("#############" + e.getMessage());
    }

  }

  /**
   * fileType is not read here. On Android 12L and older, a missing write-storage permission shows
   * a toast and requests the permission 1.5 s later, with no download. Otherwise the file is
   * copied on a fresh single-thread executor. Progress, success and error toasts are posted back
   * to the UI thread.
   */
  private void downloading(String videoUrl, String fileType, String successMsg) {
    int permissionCheck = this.mContext.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this.mContext.getPackageName());
    if (permissionCheck != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
      this.activity.runOnUiThread(new Runnable() {
        public void run() {
          Toast.makeText(SendToJS.this.activity, "Check permission, please click download again", Toast.LENGTH_SHORT).show();
        }
      });
      (new Handler()).postDelayed(new Runnable() {
        public void run() {
          PermissionUtils.requestPermissionStorage((Activity)SendToJS.this.mContext);
        }
      }, 1500L);
    } else {
      // Each call creates its own executor. The shutdown after execute lets the one queued task
      // finish before the thread ends.
      ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
      executor.execute(new Runnable() {
        public void run() {
          int count;
          try {
            Calendar calendar = Calendar.getInstance();
            Calendar lastCalendar = Calendar.getInstance();
            lastCalendar.setTime(new Date());

            URL url = new URL(videoUrl);
            URLConnection conn = url.openConnection();
            conn.connect();
            int file_size = conn.getContentLength();
            InputStream in = conn.getInputStream();
            // Files go to the DCIM/Camera folder, and the folder is created if it does not exist.
            String folder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).toString() + "/Camera";

            File directory = new File(folder);

            if (!directory.exists()) {
              directory.mkdirs();
            }

            // The name uses the current epoch milliseconds, which keeps names distinct for
            // downloads started at different moments.
            String filename = "Video_" + new Date().getTime() + ".mp4";

            File fp = new File(directory, filename);
            OutputStream out = null;
            try {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                out = Files.newOutputStream(fp.toPath());
              } else {
                out = new FileOutputStream(fp);
              }

              int per = 0;
              byte[] data = new byte[1024];
              long total = 0L;
              while ((count = in.read(data)) != -1) {
                total += count;
                // The percentage is bytes read so far over the Content-Length. For example, 512000
                // of 1024000 bytes gives (512000*100)/1024000 = 50.
                per = (int) ((total * 100L) / file_size);
                calendar.setTime(new Date());
                String percent = String.valueOf(per);
                long diff = calendar.getTimeInMillis() - lastCalendar.getTimeInMillis();
                // show progress at most every 1.5 seconds, when the size is known
                if (diff > 1500L && file_size > 0) {
                  lastCalendar.setTime(new Date());
                  activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(activity, percent + "%", Toast.LENGTH_SHORT).show();
                    }
                  });
                }
                out.write(data, 0, count);
              }
              out.flush();
              out.close();
              in.close();
              out = null; // the whole file is saved and stays

              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(activity.getBaseContext(), successMsg, Toast.LENGTH_LONG).show();
                }
              });

              // The file is registered in MediaStore and then media-scanned so that gallery apps
              // list the new video.
              ContentValues values = new ContentValues();
              values.put(MediaStore.MediaColumns.DATA, fp.getAbsolutePath());
              values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
              activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
              MediaScannerConnection.scanFile(activity, new String[]{fp.getAbsolutePath()}, null, null);
              return;
            } catch (Exception e) {
              // If out is still null, the output file could not be opened, so the error is only
              // logged as a storage problem. A failure after opening rethrows to the outer catch,
              // which toasts the exception text.
              in.close();
              if (out != null) {
                // the copy failed part way: drop the partial file and show the error
                out.close();
                fp.delete();
                throw e;
              }
              Log.e("not storage permissions", "No storage permission, please help to open the settings");
              return;
            }
          } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
              }
            });
          }
        }
      });
      executor.shutdown();
    }
  }

  @JavascriptInterface
  public void onUrlChange(String url) {
    Log.d("hydrated", "onUrlChange" + url);
  }

  @JavascriptInterface
  public String getData() {
    try {
      JSONObject Param_jsonObject = new JSONObject();
      Param_jsonObject.put("PhoneType", "Android");
      Param_jsonObject.put("Token", GlobalData.getGcmToken());
      Param_jsonObject.put("IMEI", GlobalData.getIMEI());
      Param_jsonObject.put("Version", String.valueOf(BuildConfig.VERSION_CODE));
      Log.d("Param_jsonObject", Param_jsonObject.toString());
      return Param_jsonObject.toString();

    } catch (Exception e) {
      Log.d("getData", "Exception:" + e.getMessage());
      return "";
    }
  }

  /**
   * Fields are set in order. A missing key throws at that field, so the earlier fields stay set
   * and logUserCrashlytics is not reached.
   */
  public void listenActionLogin(JSONObject jsonObject) {
    try {
      GlobalData.setTeam_ID(jsonObject.getString("Team_ID"));
      GlobalData.setCust_ID(jsonObject.getString("Cust_ID"));
      GlobalData.setCust_IMID(jsonObject.getString("Cust_IMID"));
      GlobalData.setCust_Name(jsonObject.getString("Cust_Name"));
      GlobalData.setWeb_Version(jsonObject.getString("Web_Version"));
      activity.logUserCrashlytics();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // options JSON to SettingJson
  public void listenActionSetting(JSONObject jsonObject) {
    // The options are kept in GlobalData and also persisted through saveSetting.
    GlobalData.setOptions(jsonObject);
    this.activity.saveSetting(jsonObject.toString());

    if (jsonObject != null) {
      Log.d("optionsJSON", jsonObject.toString());
    }
  }

  // listen car status to open google map
  public void listenActionCarStatus(JSONObject jsonObject) {
    try {
      // Without both start coordinates the origin stays empty ("origin="). Every coordinate pair
      // is written Y first, then X, and a JSON null becomes an empty string.
      String keyDirection = "origin=";
      if (jsonObject.has("LogStart_GISX") && jsonObject.has("LogStart_GISY")) {
        keyDirection = "origin=" + Objects.toString(jsonObject.get("LogStart_GISY"), "") + "," + Objects.toString(jsonObject.get("LogStart_GISX"),"");
      }
      String isDirection = "true";
      if (jsonObject.has("isDirection")) {
        // A JSON boolean true also becomes the string "true", so both forms select direction mode.
        // Any other value selects search mode.
        isDirection = Objects.toString(jsonObject.get("isDirection"), "true");
      }
      String keySearch = "query=" + Objects.toString(jsonObject.get("Log_GISY"), "") + "," + Objects.toString(jsonObject.get("Log_GISX"), "");
      String keyDestination = "destination=" + Objects.toString(jsonObject.get("Log_GISY"), "") + "," + Objects.toString(jsonObject.get("Log_GISX"), "");
      String keyWayPoints = "";
      if (jsonObject.has("waypoints")) {
        JSONArray waypoints = jsonObject.getJSONArray("waypoints");
        for (int i = 0; i < waypoints.length(); i++) {
          JSONObject waypoint = waypoints.getJSONObject(i);
          // Pairs are joined with "|". For example, two waypoints give "y1,x1|y2,x2".
          keyWayPoints += Objects.toString(waypoint.get("GISY"), "") + "," + Objects.toString(waypoint.get("GISX"), "");
          if (i < waypoints.length() - 1) {
            keyWayPoints += "|";
          }
        }
      }

      String url = "";
      if (isDirection.equals("true")) {
        // Mở Google Maps với chế độ direction
        url = "https://www.google.com/maps/dir/?api=1&" + keyDirection + "&" + keyDestination + "&travelmode=driving";
      } else {
        // Mở Google Maps với chế độ search
        url = "https://www.google.com/maps/search/?api=1&" + keySearch;
      }

      // Waypoints are appended in both direction and search mode.
      if (!keyWayPoints.isEmpty()) {
        url += "&waypoints=" + keyWayPoints ;
      }
      System.out.println(url);
      Uri gmmIntentUri = Uri.parse(url);
      Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
      // The intent names the maps app activity directly. If that app is missing, startActivity
      // throws, and the error is caught by listenAction's outer catch, not by the JSONException
      // catch here.
      mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
      activity.startActivity(mapIntent);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void processUpdateLanguage(JSONObject jsonObject) {
    String languageLetter = null;
    try {
      languageLetter = jsonObject.getString("data");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (languageLetter != null) {
      try {
        // valueOf needs the exact name of an enum constant. Any other text throws
        // IllegalArgumentException, which is printed, and the current language stays as it was.
        LanguageManager.LanguageType type = LanguageManager.LanguageType.valueOf(languageLetter);
        LanguageManager.setCurrentLanguage(type);
      } catch (IllegalArgumentException e) {
        System.out.println("Invalid language " + jsonObject);
        e.printStackTrace();
      }
    } else {
      System.out.println("Invalid language " + jsonObject);
    }
  }

  private void processVersion(JSONObject jsonObject) {
    System.out.println("Version: " + jsonObject);
    try {
      // The check stops at the first entry whose Provider matches EupUtils.PROVIDER_ID, whether or
      // not it asks for an upgrade. Entries without Provider or Version are skipped.
      JSONObject data = jsonObject.getJSONObject("data");
      if (data.has("App_Version")) {
        try {
          JSONArray appVersions = data.getJSONArray("App_Version");
          for (int i = 0; i < appVersions.length(); ++i) {
            JSONObject appVersion = appVersions.getJSONObject(i);
            if (appVersion.has("Provider") && appVersion.has("Version")) {
              int providerId = appVersion.optInt("Provider");
              int version = appVersion.getInt("Version");
              int minOSVer = appVersion.optInt("MinVersion", 0);
              int updateType = appVersion.optInt("UpdateType", 0);
              String appId = appVersion.optString("AppID", "");
              if (EupUtils.PROVIDER_ID == providerId) {
                if (version > EupUtils.VERSION) {
                  // For example, with EupUtils.VERSION 50, an entry with Version 55 and MinVersion
                  // 52 forces the upgrade. With MinVersion 0, it forces the upgrade only when
                  // UpdateType is 1, offers an optional one when UpdateType is 0, and does nothing
                  // for other types.
                  if (version > minOSVer && minOSVer > EupUtils.VERSION) {
                    activity.showRequireUpgradeApp(true, appId);
                  } else if (updateType == 1) {
                    activity.showRequireUpgradeApp(true, appId);
                  } else if (updateType == 0){
                    activity.showRequireUpgradeApp(false, appId);
                  }
                }
                break;
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void processSliderVideoCarStatus(JSONObject jsonObject) {
    JSONObject data = null;
    try {
      data = jsonObject.getJSONObject("data");
    } catch (JSONException e) {}
    // A missing or non-object "data" leaves data null, and updateCarStatus still receives that
    // null.
    this.activity.updateCarStatus(data);
  }

  private void processSliderVideoRealtime(JSONObject jsonObject) {
    if (jsonObject.has("data")) {
      try {
        JSONObject data = jsonObject.getJSONObject("data");
        JSONArray channel = data.getJSONArray("channel");
        // Channels are passed on only while the device is online. The first-time play below runs
        // even when it is offline.
        if (data.getBoolean("IsOnline")) {
          this.activity.updateSliderVideoRealTime(channel);
        }

        if (SliderVideoView.isFirstTime) {
          SliderVideoView.isFirstTime = false;
          this.activity.onPlayerControlPlay();
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  private void processDownloadFile(JSONObject jsonObject) {
    if (jsonObject.has("data")) {
      try {
        JSONObject data = jsonObject.getJSONObject("data");
        // fileName and base64Data are required, and type defaults to "jpeg".
        String fileOri = data.getString("fileName");
        String base64Data = data.getString("base64Data");
        String type = "jpeg";
        if (data.has("type")) {
          type = data.getString("type");
        }
        // Any directory part is dropped, spaces become underscores and the epoch milliseconds are
        // prefixed. For example, "dir/my photo.jpg" becomes "<millis>_my_photo.jpg".
        fileOri = new File(fileOri).getName();
        fileOri = fileOri.replace(" ", "_");
        String fileName = System.currentTimeMillis() + "_" + fileOri;
        FileUtils.convertBase64StringToFileAndStore(this.activity, base64Data, fileName, type);

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void processDownloadVideo(JSONObject jsonObject) {
    if (jsonObject.has("data")) {
      try {
        JSONObject data = jsonObject.getJSONObject("data");
        // Each missing field defaults to an empty string before downloading is called.
        String url = "";
        if (data.has("url")) {
          url = data.getString("url");
        }

        String fileType = "";
        if (data.has("filetype")) {
          fileType = data.getString("filetype");
        }

        String successMsg = "";
        if (data.has("successMsg")) {
          successMsg = data.getString("successMsg");
        }

        downloading(url, fileType, successMsg);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void processPlayAudioStreaming(JSONObject jsonObject) {
    if (jsonObject.has("data")) {
      try {
        JSONObject data = jsonObject.getJSONObject("data");
        String url = data.getString("url");
        boolean isPlay = data.getBoolean("isPlay");

        // Starting or stopping the stream is posted to the UI thread on the shared RtmpAudio
        // instance. isPlay false stops whatever is playing and ignores the url.
        this.activity.runOnUiThread(() -> {
          if (isPlay) {
            RtmpAudio.getInstance().play(activity, url);
          } else {
            RtmpAudio.getInstance().stop();
          }
        });
        System.out.println("Play Audio Streaming url:" + url + ", isPlay: " + isPlay);

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
