package com.belrorio.screenonoffsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.belrorio.screenonoffsound.service.SOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("preferences", 0);
    private final ShadowApplication shadowApp = shadowOf(app);

    @Before
    public void setUp() {
        AppLauncher.installDefaultSound();
        SOService.isRunning = false;
    }

    private boolean checked(Activity activity, int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    private String text(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    private void assertServiceStarted() {
        assertEquals(SOService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void firstStartShowsDefaultsAndStartsTheService() {
        MainActivity activity = Host.open(MainActivity.class);

        assertEquals("Screen On Off Sound", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.tTopBar)).getTitle());
        assertTrue(checked(activity, R.id.sServiceEnabled));
        assertTrue(checked(activity, R.id.sPersistentService));
        assertTrue(checked(activity, R.id.sSoundOnEnabled));
        assertFalse(checked(activity, R.id.sSoundOffEnabled));
        assertEquals("Default (Chime.ogg)", text(activity, R.id.bSoundOn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vAdvanced).getVisibility());
        assertServiceStarted();
    }

    @Test
    public void savedSettingsAreShownAndADisabledServiceStaysStopped() {
        settings.edit().putBoolean("service_enabled", false).putBoolean("sound_on_enabled", false)
                .putBoolean("sound_off_enabled", true).commit();

        MainActivity activity = Host.open(MainActivity.class);

        assertFalse(checked(activity, R.id.sServiceEnabled));
        assertFalse(checked(activity, R.id.sSoundOnEnabled));
        assertTrue(checked(activity, R.id.sSoundOffEnabled));
        assertEquals(View.GONE, activity.findViewById(R.id.vAdvanced).getVisibility());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void serviceSwitchSavesAndStopsOrStartsTheService() {
        MainActivity activity = Host.open(MainActivity.class);
        shadowApp.clearStartedServices();

        activity.findViewById(R.id.sServiceEnabled).performClick();
        assertFalse(settings.getBoolean("service_enabled", true));
        assertEquals(SOService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.vAdvanced).getVisibility());

        activity.findViewById(R.id.sServiceEnabled).performClick();
        assertTrue(settings.getBoolean("service_enabled", false));
        assertServiceStarted();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vAdvanced).getVisibility());
    }

    @Test
    public void closingStopsTheServiceOnlyWhenNotPersistent() {
        ActivityController<MainActivity> persistent = Robolectric.buildActivity(MainActivity.class).setup();
        persistent.destroy();
        assertNull(shadowApp.getNextStoppedService());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.sPersistentService).performClick();
        controller.destroy();
        assertEquals(SOService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pickedSoundIsSavedAndSilentKeepsTheOldOne() {
        MainActivity activity = Host.open(MainActivity.class);
        Uri bell = Uri.parse("file:///sdcard/Notifications/Bell.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bell), new ShadowMediaPlayer.MediaInfo());

        activity.findViewById(R.id.bSoundOff).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
        assertEquals(bell.toString(), settings.getString("ringtone_off_path", null));
        assertEquals("Bell.ogg", text(activity, R.id.bSoundOff));

        activity.findViewById(R.id.bSoundOff).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(bell, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(bell.toString(), settings.getString("ringtone_off_path", null));
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }
}
