/*
 * Starts SOService as a foreground service unless it already reports running, and stops it after
 * marking the stop as the user's.
 */
package com.belrorio.screenonoffsound.util;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.belrorio.screenonoffsound.service.SOService;

public class Processor {

    public static void startSOService(Context context)
    {
        // A running service gets no second start intent.
        if(!SOService.isRunning() ) {
            ContextCompat.startForegroundService(context, new Intent(context, SOService.class));
        }
    }

    public static void stopSOService(Context context)
    {
        SOService.isStoppedByUser = true;
        context.stopService(new Intent(context, SOService.class));
    }
}
