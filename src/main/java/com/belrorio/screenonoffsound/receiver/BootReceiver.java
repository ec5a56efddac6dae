/*
 * Reads the saved service-enabled setting, which counts as true when it was never saved, and calls
 * Processor.startSOService only when it is set, so a service the user turned off is not started
 * here.
 */
package com.belrorio.screenonoffsound.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrorio.screenonoffsound.util.Constants;
import com.belrorio.screenonoffsound.util.Globals;
import com.belrorio.screenonoffsound.util.Processor;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean serviceEnabled = Globals.loadBooleanPreferences(Constants.SERVICE_ENABLED_XML_KEY, Constants.GENERAL_XML_FILENAME,
                context, Constants.SERVICE_ENABLED_DEFAULT);
        if (serviceEnabled) {
            Processor.startSOService(context);
        }

    }


}
