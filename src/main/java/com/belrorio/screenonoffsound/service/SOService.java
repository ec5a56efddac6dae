/*
 * Plays a chosen sound when the screen turns on or off, from a foreground service. onCreate shows
 * the foreground notification and registers an inner receiver for screen-on and screen-off
 * broadcasts. Each start command schedules the repeating check alarm through AlarmReceiver and
 * broadcasts a running status. On each screen event the receiver reads the preferences, stops the
 * other sound and plays a ringtone cached per saved path. On destroy the screen receiver is
 * unregistered, and when isStoppedByUser is set the alarm is cancelled too.
 */
package com.belrorio.screenonoffsound.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.belrorio.screenonoffsound.R;
import com.belrorio.screenonoffsound.ServiceDynamics;
import com.belrorio.screenonoffsound.receiver.AlarmReceiver;
import com.belrorio.screenonoffsound.util.Constants;
import com.belrorio.screenonoffsound.util.DateHelper;
import com.belrorio.screenonoffsound.util.Globals;
import com.belrorio.screenonoffsound.util.SoundHelper;
import com.belrorio.screenonoffsound.util.SystemNotification;

/**
 * Foreground service that plays a sound when the screen turns on or off.
 */




public class SOService

        extends

        Service

        implements

        ServiceDynamics

{

    /**
     * Static, so it outlives instances; it stays -1 until a start intent carries an "ID" extra,
     * and a later start without that extra keeps the last value.
     */
    public static long id = -1;
    public static boolean isRunning = false;
    /**
     * onDestroy cancels the alarm only when this is set; it unregisters the receiver either way.
     * releaseResources clears it again.
     */
    public static boolean isStoppedByUser;
    private Resources res;
    private Context mContext;
    private String currentRingtoneOnPath = null;
    private Ringtone ringtoneOn = null;
    private String currentRingtoneOffPath = null;
    private Ringtone ringtoneOff = null;
    private BroadcastReceiver mReceiver = null;


    public SOService() {
    }


    public static long getId() {
        return id;
    }


    public static void setId(long id) {
        SOService.id = id;
    }


    public static boolean isRunning() {
        return isRunning;
    }


    /**
     * Updates the static flag and announces it with "ID" and "STATUS" extras, so other components
     * learn the state without binding, since onBind returns null.
     */
    public static void setRunning(boolean running, Context context, long id) {
        isRunning = running;
        Bundle extras = new Bundle();
        extras.putLong("ID", id);
        extras.putBoolean("STATUS", running);
        // Broadcast message to all receivers with this action
        Globals.sendGenericBroadcast(context, Constants.BROADCAST_ACTION_SERVICE_RUNNING, extras);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Preserve context for future usage
        mContext = getBaseContext();
        res = mContext.getResources();

        startForeground(Constants.SO_FOREGROUND_SERVICE_NOTIFICATION_ID,
                SystemNotification.getForegroundServiceNotification(mContext, res.getString(R.string.app_name),
                        "Service running...", Constants.SO_FOREGROUND_SERVICE_NOTIFICATION_ID,
                        Constants.FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID));

        // The receiver object is kept in mReceiver so that onDestroy or releaseResources
        // unregisters this same instance.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenOnOffReceiver();

        //Dynamically register ScreenReceiver
        registerReceiver(mReceiver, filter);

    }


    /**
     * Builds a Ringtone only when the saved path differs from the one last built, and otherwise
     * returns the cached one; any failure is printed and yields null, which callers must accept.
     */
    private Ringtone initRingtoneOn() {

        Ringtone ringtone = null;
        try {
            String ringtonePath = Globals.loadStringPreferences(Constants.RINGTONE_ON_PATH_XML_KEY, Constants.GENERAL_XML_FILENAME, mContext, Constants.RINGTONE_ON_PATH_DEFAULT);
            // currentRingtoneOnPath starts null, so the first call always builds; once the user
            // saves a new path it no longer matches, and a fresh Ringtone replaces the cached one.
            if(currentRingtoneOnPath!=null && ringtonePath.equals(currentRingtoneOnPath) ){
                // Ringtone is already initialised
                ringtone = ringtoneOn;
            }else {
                Uri ringtoneUri = SoundHelper.getRingtoneUri(ringtonePath);
                ringtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
                ringtoneOn = ringtone;
                currentRingtoneOnPath = ringtonePath;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ringtone;
    }


    /**
     * Same caching as initRingtoneOn, for the screen-off path and its own pair of fields.
     */
    private Ringtone initRingtoneOff() {

        Ringtone ringtone = null;
        try {
            String ringtonePath = Globals.loadStringPreferences(Constants.RINGTONE_OFF_PATH_XML_KEY, Constants.GENERAL_XML_FILENAME, mContext, Constants.RINGTONE_OFF_PATH_DEFAULT);
            if(currentRingtoneOffPath!=null && ringtonePath.equals(currentRingtoneOffPath) ){
                // Ringtone is already initialised
                ringtone = ringtoneOff;
            }else {
                Uri ringtoneUri = SoundHelper.getRingtoneUri(ringtonePath);
                ringtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
                ringtoneOff = ringtone;
                currentRingtoneOffPath = ringtonePath;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ringtone;
    }


    /**
     * Stopping a ringtone that is still playing makes each event restart the sound from its start.
     */
    private void playRingtone(Ringtone ringtone){

        try {
            if (ringtone != null) {
                if(ringtone.isPlaying()){
                    ringtone.stop();
                }
                ringtone.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Null-safe, so callers can pass the cached field of a ringtone that was never built.
     */
    private void stopRingtone(Ringtone ringtone){

        try {
            if (ringtone != null) {
                if(ringtone.isPlaying()){
                    ringtone.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The first check fires five minutes after the start of the current minute: at
        // 10:42:37.512, getCurrentDate gives 10:42:00.000, and adding CHECK_DELAY (300000 ms)
        // gives 10:47:00.000.
        long timeMillis = DateHelper.getCurrentDate() + Constants.CHECK_DELAY;
        AlarmReceiver.setAlarm(mContext, timeMillis);

        // The intent may be null when the system restarts the service, and then the previous id is
        // kept.
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            id = extras.getLong("ID");
        }
        SOService.setRunning(true, mContext, id);
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both branches unregister mReceiver, but only the user-stopped branch also cancels the
        // check alarm, so after any other stop the alarm stays scheduled.
        if(isStoppedByUser){
            releaseResources();
        }else if(mReceiver!=null){
            // The receiver belongs to this instance; the next onCreate registers a new one.
            unregisterReceiver(mReceiver);
        }
        // Announced on every destroy, whatever the cause, with the same id as the start broadcast.
        SOService.setRunning(false, mContext, id);
    }




    @Override
    public void releaseResources() {

        // Cleared first so the flag does not carry over to a later stop; an unregister failure,
        // such as a receiver already removed, is only printed, so the alarm is still cancelled.
        isStoppedByUser = false;
        try{
            if(mReceiver!=null) {
                unregisterReceiver(mReceiver);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // CHECK_ALARM_ID matches the request code setAlarm uses.
        AlarmReceiver.cancelAlarm(mContext, Constants.CHECK_ALARM_ID, Constants.CHECK_ALARM_MODE);


    }


    @Override
    public IBinder onBind(Intent intent) {
        // No need to bind to activities or other components, SO service is independent
        return null;
    }



    // Inner receiver class
    public class ScreenOnOffReceiver extends BroadcastReceiver {

        private boolean screenOn;

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The off sound plays only when enabled, and it is disabled by default, while the on
            // sound is enabled by default.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;

                boolean isEnabledSoundOff = Globals.loadBooleanPreferences(Constants.SOUND_OFF_ENABLED_XML_KEY,
                        Constants.GENERAL_XML_FILENAME, mContext, Constants.SOUND_OFF_ENABLED_DEFAULT);

                if(isEnabledSoundOff) {
                    // Stopping the on sound first keeps it from playing over the off sound;
                    // ringtoneOn may still be null here, which stopRingtone allows.
                    stopRingtone(ringtoneOn);
                    playRingtone(initRingtoneOff());
                }

            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;

                boolean isEnabledSoundOn = Globals.loadBooleanPreferences(Constants.SOUND_ON_ENABLED_XML_KEY,
                        Constants.GENERAL_XML_FILENAME, mContext, Constants.SOUND_ON_ENABLED_DEFAULT);

                if(isEnabledSoundOn) {
                    // Mirrors the screen-off branch: it cuts short any off sound, then plays the
                    // cached or newly built on sound.
                    stopRingtone(ringtoneOff);
                    playRingtone(initRingtoneOn());
                }

            }

        }
    }



}
