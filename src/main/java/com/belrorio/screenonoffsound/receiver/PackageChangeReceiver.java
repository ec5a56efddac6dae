/*
 * On any broadcast it receives, it checks the saved service-enabled setting, which counts as true
 * when never saved, and calls Processor.startSOService only if it is set.
 */
package com.belrorio.screenonoffsound.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrorio.screenonoffsound.util.Constants;
import com.belrorio.screenonoffsound.util.Globals;
import com.belrorio.screenonoffsound.util.Processor;

public class PackageChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "PackageChangeReceiver";

    public Context mContext;


    public PackageChangeReceiver(){
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // Only this call uses the stored context.
        mContext = context;

        boolean serviceEnabled = Globals.loadBooleanPreferences(Constants.SERVICE_ENABLED_XML_KEY, Constants.GENERAL_XML_FILENAME,
                mContext, Constants.SERVICE_ENABLED_DEFAULT);
        if (serviceEnabled) {
            Processor.startSOService(mContext);
        }

        // Logged every time, whether or not the service was started.
        Log.d(TAG,"Package has been replaced");


    }






}
