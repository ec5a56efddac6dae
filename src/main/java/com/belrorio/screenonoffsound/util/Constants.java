package com.belrorio.screenonoffsound.util;

public class Constants {

    //Email
    public static final String SUPPORT_EMAIL = "support@mail.example";


    public static final String ADS_PUBLISHER_IDS = "pub-YOUR_PUBLISHER_ID";
    public static final String IS_EEA_OR_UNKNOWN_XML_KEY = "is_eea_or_unknown";


    // ***************************** MONETISATION RELATED SECTION START *****************************
    public static final String ITEM_SKU_PREMIUM = "com.belrorio.screenonoffsound.inapp.premium";
    // For testing access premium features.
    public static final String ITEM_SKU_TEST = "android.test.purchased";
    /**
     * In-app purchase data is kept in its own preferences file, separate from
     * GENERAL_XML_FILENAME.
     */
    public static final String INAPP_XML_FILENAME = "inapp";
    // ***************************** MONETISATION RELATED SECTION END *****************************




    // ***************************** LINKS RELATED SECTION START *****************************
    public static final String TUTORIALS_PLAYLIST_LINK = "https://youtube.com/playlist?list=YOUR_PLAYLIST_ID";
    public static final String TROUBLESHOOTING_LINK = "https://blog.example/p/troubleshooting-general.html";
    public static final String DEVELOPER_CONSOLE_LINK = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID";
    public static final String PRIVACY_LINK = "https://blog.example/p/privacy-policy-general.html";
    // This link can be used from browser or from Google Play Store app.
    public static final String WEB_APP_LINK = "https://play.google.com/store/apps/details?id=com.belrorio.screenonoffsound";
    // This link can be used only from Google Play Store app and cannot be used from browser.
    public static final String PLAY_STORE_APP_LINK = "market://details?id=com.belrorio.screenonoffsound";
    // ***************************** LINKS RELATED SECTION END *****************************

    // ***************************** OTHER RELATED SECTION START *****************************

    // Use general XML name if only one XML needed to save all application data.
    // Otherwise define several XML names and reuse them in appropriate methods.
    public static final String GENERAL_XML_FILENAME = "preferences";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "ServiceChannel";
    public static final String GENERAL_NOTIFICATION_CHANNEL_ID = "NotificationChannel";
    /**
     * setRunning broadcasts this action with extras "ID" (long) and "STATUS" (boolean).
     */
    public static final String BROADCAST_ACTION_SERVICE_RUNNING = "com.belrorio.screenonoffsound.SERVICE_RUNNING";
    public static final String BROADCAST_ACTION_SERVICE_STATUS_CHANGED = "com.belrorio.screenonoffsound.SERVICE_STATUS_CHANGED";
    public static final int STANDARD_NOTIFICATION_ID = 0;
    public static final int GENERIC_ERROR_NOTIFICATION_ID = 1;
    public static final String NOTIFICATION_ICON_DEFAULT = "ic_lightbulb_outline_white_18dp";
    public static final String APP_PACKAGE_NAME = "com.belrorio.screenonoffsound";

    // Time intervals to be used as parameters.
    public static final long ALARM_MANAGER_INTERVAL_MINUTE = 60000L;
    /**
     * 2592000000 ms is 30 days.
     */
    public static final long ALARM_MANAGER_INTERVAL_MONTH = 2592000000L;
    /**
     * 31536000000 ms is 365 days.
     */
    public static final long ALARM_MANAGER_INTERVAL_YEAR = 31536000000L;
    /**
     * 300000 ms is 5 minutes, the delay from the start time rounded down to the minute until the
     * first check alarm.
     */
    public static final long CHECK_DELAY = 300000L;
    /**
     * 300000 ms is 5 minutes between repeats of the check alarm.
     */
    public static final long CHECK_INTERVAL = 300000L;
    /**
     * setAlarm writes this as the "MODE" value; AlarmReceiver ignores any other mode.
     */
    public static final int CHECK_ALARM_MODE = 1;
    /**
     * setAlarm uses this as its request code, and cancelAlarm must be given it to find the alarm.
     */
    public static final int CHECK_ALARM_ID = 1;
    public static final String FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * startForeground needs a non-zero notification id.
     */
    public static final int SO_FOREGROUND_SERVICE_NOTIFICATION_ID = 10;

    //Settings related XML keys
    public static final boolean SERVICE_ENABLED_DEFAULT = true;
    public static final boolean SERVICE_PERSISTENT_DEFAULT = true;
    /**
     * Renaming any of these keys loses values users have already stored in GENERAL_XML_FILENAME.
     */
    public static final String SERVICE_ENABLED_XML_KEY = "service_enabled";

    public static final String RINGTONE_ON_PATH_DEFAULT = "";
    public static final String RINGTONE_ON_PATH_XML_KEY = "ringtone_on_path";

    public static final String RINGTONE_OFF_PATH_DEFAULT = "";
    public static final String RINGTONE_OFF_PATH_XML_KEY = "ringtone_off_path";

    public static final boolean SOUND_ON_ENABLED_DEFAULT = true;
    public static final String SOUND_ON_ENABLED_XML_KEY = "sound_on_enabled";
    /**
     * Off by default, so only the screen-on sound plays until this is enabled.
     */
    public static final boolean SOUND_OFF_ENABLED_DEFAULT = false;
    public static final String SOUND_OFF_ENABLED_XML_KEY = "sound_off_enabled";

    // ***************************** OTHER RELATED SECTION END *****************************
}
