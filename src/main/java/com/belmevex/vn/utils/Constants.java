/*
 * Holds app-wide constants: a foreground notification ID, the local broadcast action, per-provider
 * version numbers, IDs and names, the service state codes, and the intent actions
 * NotificationSoundService switches on.
 */
package com.belmevex.vn.utils;

public class Constants {

    public static final int NOTIFICATION_ID_FOREGROUND_SERVICE = 8466503;

    /**
     * NotificationSoundService sends its "close_alarm" local broadcast with this action, so a
     * receiver must register for the same string.
     */
    public static final String BROADCAST_RECEIVER_ACTION = "Activity_Broadcast";

    /**
     * Each provider has a version, an ID and a name constant that go together; the ID values are
     * not in the same order as the names.
     */
    public final static int APP_VN_VERSION = 5;
    public final static int APP_MY_VERSION = 5;
    public final static int APP_TH_VERSION = 5;
    public final static int APP_TW_VERSION = 5;
    public final static int APP_vnTW_VERSION = 5;
    public final static int APP_ID_VERSION = 7;

    public final static int PROVIDER_VN_ID = 1;
    public final static int PROVIDER_MY_ID = 4;
    public final static int PROVIDER_TH_ID = 5;
    public final static int PROVIDER_TW_ID = 3;
    public final static int PROVIDER_vnTW_ID = 6;
    public final static int PROVIDER_ID_ID = 7;

    public final static String PROVIDER_VN_NAME = "VN";
    public final static String PROVIDER_MY_NAME = "MY";
    public final static String PROVIDER_TH_NAME = "TH";
    public final static String PROVIDER_TW_NAME = "TW";
    public final static String PROVIDER_vnTW_NAME = "vnTW";
    public final static String PROVIDER_ID_NAME = "ID";

    /**
     * NotificationSoundService only assigns NOT_INIT and PLAY and reports them through getState.
     */
    public static class STATE_SERVICE {
        public static final int NOT_INIT = 0;
        public static final int PAUSE = 10;
        public static final int PLAY = 20;
        public static final int PREPARE = 30;
    }

    /**
     * These strings must match exactly, because onStartCommand switches on the intent action and
     * stops the service for any other value.
     */
    public static class ACTION {
        public static final String START_ACTION = "music.action.start";
        public static final String STOP_ACTION = "music.action.stop";
        public static final String ADD_NOTIFICATION_ACTION = "music.action.add_notification";
    }
}
