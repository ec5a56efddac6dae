package com.belrorio.screenonoffsound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.belrorio.screenonoffsound.service.SOService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that the tests share: the device's network and opening a screen as Android does.
 */
class Host {

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * Opens the screen and lets the main looper run, so that the store's and the consent SDK's
     * answers arrive.
     */
    static <T extends Activity> T open(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertServiceStarted() {
        assertEquals(SOService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }
}
