/*
 * Runs a foreground service that plays a looping alarm sound and posts alarm notifications, driven
 * by the action string of each start intent. START_ACTION brings the service to the foreground
 * with a new notification and restarts the player, ADD_NOTIFICATION_ACTION posts one more
 * notification without touching the sound, and STOP_ACTION or an unknown action tears everything
 * down. The static notificationKeySet records the messages already shown, so repeats are skipped,
 * and the static state flag lets other code ask getState whether the alarm is playing. Both the
 * dismiss button and a swipe-away send STOP_ACTION back to this service.
 */
package com.belmevex.vn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmevex.vn.MainActivity;
import com.belmevex.vn.R;
import com.belmevex.vn.data.LanguageManager;
import com.belmevex.vn.utils.Constants;
import com.belmevex.vn.utils.Constants.ACTION;
import com.belmevex.vn.utils.Constants.STATE_SERVICE;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class NotificationSoundService extends Service {
    private static final String TAG = NotificationSoundService.class.getSimpleName();
    /**
     * destroyPlayer sets this to null, which is how play tells a released player from a live one.
     */
    private MediaPlayer mPlayer;
    /**
     * Serialises the create-and-start step in play.
     */
    private final Object mLock = new Object();
    /**
     * Static so that other classes can read it through getState without binding. onCreate and
     * onDestroy reset it to NOT_INIT, and only START_ACTION sets it to PLAY.
     */
    private static int sStateService = STATE_SERVICE.NOT_INIT;
    /**
     * Also used as the visible channel name when the channel is first created.
     */
    public static String channelIdDefault = "Channel_Alert";

    /**
     * Keyed by message text alone. Being static, it outlives a single service instance in the same
     * process until STOP_ACTION clears it.
     */
    private static Set<String> notificationKeySet = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        sStateService = STATE_SERVICE.NOT_INIT;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent or no action carries nothing to act on, so the service stops at
        // once.
        if (intent == null || intent.getAction() == null) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        switch (action) {
            case ACTION.START_ACTION: {

                Log.i(TAG, "Received start Intent ");

                String title = intent.getStringExtra("title");
                String message = intent.getStringExtra("content");

                sStateService = STATE_SERVICE.PLAY;
                // A fresh random ID per alarm means a second START posts a new foreground
                // notification instead of updating the old one.
                int notificationId = getRandomIndex();

                startForeground(notificationId, prepareNotification(notificationId, title, message));

                // Init Player
                destroyPlayer();
                initPlayer();
                play();

                notificationKeySet.add(message);
                break;
            }
            case ACTION.STOP_ACTION: {
                Log.i(TAG, "Received Stop Intent");

                // Clearing the keys lets the same messages ring again later. cancelAll removes
                // every notification this app posted, not only the foreground one.
                notificationKeySet.clear();
                clearAllNotification();
                destroyPlayer();

                stopForeground(true);
                stopSelf();

                // Only a stop that comes from the notification itself (type "service") closes the
                // in-app alert popup, and only while the activity is on screen to receive the
                // local broadcast.
                if ("service".equals(intent.getStringExtra("type")) &&
                        MainActivity.isActivityVisible()) {
                    Log.i(TAG, "close alert popop from service");
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.putExtra("type", "close_alarm");
                    broadcastIntent.setAction(Constants.BROADCAST_RECEIVER_ACTION);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                }

                break;
            }
            case ACTION.ADD_NOTIFICATION_ACTION: {
                Log.i(TAG, "Add notification action");
                String title = intent.getStringExtra("title");
                String message = intent.getStringExtra("content");

                // A message already in the set is dropped here, so the same text is never posted
                // twice between stops.
                if (!hasNotification(title, message)) {
                    int notificationId = getRandomIndex();
                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
                    Notification notification = prepareNotification(notificationId, title, message);
                    notificationManagerCompat.notify(notificationId, notification);

                    notificationKeySet.add(message);
                }
                break;
            }
            // Any other action ends the service, just like a missing action.
            default: {
                stopForeground(true);
                stopSelf();
            }
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so the
        // alarm never restarts by itself.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static int getState() {
        return sStateService;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        destroyPlayer();
        sStateService = STATE_SERVICE.NOT_INIT;
        super.onDestroy();
    }

    private void clearAllNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    private void destroyPlayer() {
        if (mPlayer != null) {
            try {
                // reset comes before release, and any error is only printed; the finally block
                // still sets the field to null so the next play builds a fresh player.
                mPlayer.reset();
                mPlayer.release();
                Log.d(TAG, "Player destroyed");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mPlayer = null;
            }
        }
    }

    private void initPlayer() {
        mPlayer = MediaPlayer.create(this, R.raw.alarm_sound);
        // The partial wake lock keeps the CPU running so the looping sound goes on with the screen
        // off.
        mPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setLooping(true);
    }

    private void play() {
        synchronized (mLock) {
            try {
                // play can recover from a missing player by creating one, and a failed start
                // releases it instead of leaving a broken player in place.
                if (mPlayer == null) {
                    initPlayer();
                }
                mPlayer.start();
            } catch (Exception e) {
                destroyPlayer();
                e.printStackTrace();
            }
        }
    }

    public Notification prepareNotification(int notificationId, String title, String message) {

        String CHANNEL_ID = channelIdDefault;
        Log.d(TAG,"prepareNotification: " + CHANNEL_ID);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        Intent intentStopService = new Intent(this, NotificationSoundService.class);
        intentStopService.setAction(ACTION.STOP_ACTION);
        intentStopService.putExtra("notificationId", notificationId);
        intentStopService.putExtra("type", "service");
        int requestDef = 0;
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one stop
        // PendingIntent whose extras are replaced by the latest notificationId, so dismissing any
        // of them stops the whole service.
        PendingIntent servicePendingIntent = PendingIntent.getService(this, requestDef, intentStopService, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent notificationIntent = new Intent();
        notificationIntent.setClass(getBaseContext(), MainActivity.class);
        notificationIntent.putExtra("notificationId", notificationId);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("content", message);

        // Using notificationId as the request code keeps each notification's tap intent separate,
        // so its title and content extras are not overwritten by later ones.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                getBaseContext(), notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext(), CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                .addAction(R.drawable.ic_action_dismiss, LanguageManager.get("Dismiss"), servicePendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(contentPendingIntent)
                .setDeleteIntent(servicePendingIntent);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
                notificationChannel.enableVibration(true);
                // The channel is created silent because the MediaPlayer supplies the sound; on
                // Android O and later the channel's settings win over the builder's setSound. The
                // channel is only created when missing, so one that already exists keeps its own
                // settings.
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        return notificationBuilder.build();
    }

    public static int getRandomIndex() {
        // nextInt(100000) yields 0 to 99999, and adding 1 gives 1 to 100000; two alarms can still
        // draw the same ID.
        Random rn = new Random();
        int range = 100000 - 1 + 1;
        return rn.nextInt(range) + 1;
    }

    public static boolean hasNotification(String title, String message) {
        // Only the message is looked up; the title plays no part in the check.
        return notificationKeySet.contains(message);
    }
}
