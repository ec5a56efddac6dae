package com.belrorio.screenonoffsound.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;

import com.belrorio.screenonoffsound.util.Constants;
import com.belrorio.screenonoffsound.util.Processor;

/**
 * Wakes on the repeating check alarm and, in check mode, starts the sound service again.
 */
public class AlarmReceiver extends BroadcastReceiver

{

    public static final String TAG = "AlarmReceiver";
    Context mContext;
    Resources res;
    private int mode;


    public AlarmReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        res = context.getResources();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running until startSOService returns; it is released
        // at the end of onReceive.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.belrorio.screenonoffsound:mywakelocktag");
        try {
            wakeLock.acquire();
        }catch(Exception e){
            e.printStackTrace();
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Without extras, mode keeps its field value (0 on a new instance), so nothing is
            // started.
            this.mode = extras.getInt("MODE", 0);
        }

        switch(this.mode){

            // Must match the "MODE" value that setAlarm puts in the intent.
            case Constants.CHECK_ALARM_MODE:
                Processor.startSOService(mContext);
                break;

        }

        try {
            if (wakeLock != null) {
                if(wakeLock.isHeld()){
                    wakeLock.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }





    public static void cancelAlarm(Context context, int id, int mode) {
        Intent intentAlarm = new Intent(context, AlarmReceiver.class);
        // Extras are not compared when PendingIntents are matched, so this plain intent finds the
        // alarm from setAlarm when id is its request code CHECK_ALARM_ID.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intentAlarm, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        pi.cancel();
    }



    public static void setAlarm(Context context, long triggerAtMillis){

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intentAlarm = new Intent(context, AlarmReceiver.class);
        intentAlarm.putExtra("MODE", Constants.CHECK_ALARM_MODE);

        PendingIntent pi = PendingIntent.getBroadcast(context, Constants.CHECK_ALARM_ID, intentAlarm, PendingIntent.FLAG_IMMUTABLE);
        // Request code CHECK_ALARM_ID with the same intent replaces any earlier alarm. The alarm
        // repeats every CHECK_INTERVAL (300000 ms, 5 minutes) on wall-clock time and wakes the device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, Constants.CHECK_INTERVAL, pi);
    }






}
