/*
 * Robolectric tests of the background sound service and the receivers that start it.
 * startAsTheAppDoes calls Processor.startSOService, then passes the recorded intent to a
 * ServiceController, because Robolectric only records startService and does not run the service
 * itself. A media player create listener collects every player the service makes, so playing() can
 * tell which sound is playing after each screen broadcast. setUp clears both static SOService
 * flags, since Robolectric does not reset them between tests. Settings go through the same
 * "preferences" file the main screen writes.
 */
package com.belrorio.screenonoffsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;

import com.belrorio.screenonoffsound.receiver.AlarmReceiver;
import com.belrorio.screenonoffsound.service.SOService;
import com.belrorio.screenonoffsound.util.Processor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SOServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("preferences", 0);
    /**
     * The shadow exposes the alarms the service and AlarmReceiver schedule, including their
     * intervals and PendingIntents.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        AppLauncher.installDefaultSound();
        // The list is an instance field, so each test collects only the players it creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SOService.isRunning = false;
        SOService.isStoppedByUser = false;
    }

    private ServiceController<SOService> startAsTheAppDoes() {
        Processor.startSOService(app);
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(SOService.class, started).create().startCommand(0, 1);
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling delivers the broadcast to receivers registered at runtime, such as the service's
        // screen receiver.
        Host.idle();
    }

    /**
     * The sound that is playing, or null.
     */
    private DataSource playing() {
        for (MediaPlayer player : players) {
            // The first playing player in creation order wins, so a later sound is found only once
            // earlier players have stopped.
            if (player.isPlaying()) {
                return shadowOf(player).getDataSource();
            }
        }
        return null;
    }

    @Test
    public void runsInTheForegroundAndPlaysEachScreenSound() {
        Uri bell = Uri.parse("file:///sdcard/Notifications/Bell.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bell), new ShadowMediaPlayer.MediaInfo());
        settings.edit().putBoolean("sound_off_enabled", true).putString("ringtone_off_path", bell.toString()).commit();

        SOService service = startAsTheAppDoes().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Screen On Off Sound", notification.extras.getString(Notification.EXTRA_TITLE));
        // Android 12 refuses a PendingIntent that states no mutability.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // 300000 ms is five minutes between check alarms.
        assertEquals(300000L, alarms.peekNextScheduledAlarm().interval);
        // The first broadcast the app sent is the service's running-status announcement.
        Intent running = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.belrorio.screenonoffsound.SERVICE_RUNNING", running.getAction());
        assertTrue(running.getBooleanExtra("STATUS", false));
        assertTrue(SOService.isRunning());

        screen(Intent.ACTION_SCREEN_OFF);
        // Screen off plays the stored Bell path; screen on plays the default sound, since no
        // screen-on path is stored.
        assertEquals(DataSource.toDataSource(app, bell), playing());
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), playing());
    }

    @Test
    public void theServiceHonoursTheSoundSwitches() {
        MainActivity activity = Host.open(MainActivity.class);
        activity.findViewById(R.id.sSoundOnEnabled).performClick();
        // Both clicks flip the defaults: the screen-on sound goes off and the screen-off sound
        // comes on.
        activity.findViewById(R.id.sSoundOffEnabled).performClick();
        // Drops the start made when the screen opened, so only the explicit start below runs the
        // service.
        shadowOf(app).clearStartedServices();
        startAsTheAppDoes();

        screen(Intent.ACTION_SCREEN_ON);
        assertNull(playing());
        screen(Intent.ACTION_SCREEN_OFF);
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), playing());
    }

    @Test
    public void stoppedByTheUserItLetsGoOfTheScreenAndTheAlarm() {
        ServiceController<SOService> controller = startAsTheAppDoes();
        // Calling Processor.stopSOService before destroy is what makes this a stop by the user
        // rather than by the system.
        Processor.stopSOService(app);
        controller.destroy();

        assertFalse(SOService.isRunning());
        assertNull(alarms.peekNextScheduledAlarm());
        // No receiver is left for screen-on broadcasts once the service has been stopped by the
        // user.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());

        // Stopped by the system, the alarm stays so that it can start the service again.
        startAsTheAppDoes().destroy();
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theCheckAlarmStartsTheServiceWhenItIsNotRunning() throws Exception {
        AlarmReceiver.setAlarm(app, 0);
        // The alarm's PendingIntent is immutable, like the notification's one above.
        assertTrue(shadowOf(alarms.peekNextScheduledAlarm().operation).isImmutable());
        // Sending the PendingIntent runs AlarmReceiver as the firing alarm would.
        alarms.peekNextScheduledAlarm().operation.send();
        Host.idle();
        Host.assertServiceStarted();

        // With the running flag set, the same alarm asks for no new start.
        SOService.isRunning = true;
        alarms.peekNextScheduledAlarm().operation.send();
        Host.idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootAndUpdateStartTheServiceOnlyWhenEnabled() {
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Clearing the file leaves service_enabled unset, and the start that follows shows an
            // unset value counts as enabled.
            settings.edit().clear().commit();
            app.sendBroadcast(new Intent(action));
            Host.idle();
            Host.assertServiceStarted();

            // An explicit false then blocks the start for both boot and package-replaced
            // broadcasts.
            settings.edit().putBoolean("service_enabled", false).commit();
            app.sendBroadcast(new Intent(action));
            Host.idle();
            assertNull(shadowOf(app).getNextStartedService());
        }
    }
}
