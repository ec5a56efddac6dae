/*
 * Robolectric test that starts the app as a device would and reports what the main screen shows.
 * installDefaultSound also sets up MainActivityTest and SOServiceTest, so all three share one
 * picture of the device's notification sound. It has to run before MainActivity is built, because
 * the screen-on button's label is taken from that sound's file name. start builds the activity,
 * drains the main looper, reads the switches, buttons, banner and any dialog, then draws the decor
 * view into a bitmap.
 */
package com.belrorio.screenonoffsound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start here, where Robolectric is its host: opens MainActivity with the launcher's
 * intent, lets the main looper run so that the billing and consent answers arrive, prints what the
 * screen shows and writes a PNG of the window to target/screen.png. The README's start command
 * runs it; the plain test command does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /**
     * The host's part: like a device, it has a default notification sound that can be played.
     */
    static void installDefaultSound() {
        Application app = RuntimeEnvironment.getApplication();
        // The file name in this URI is what the screen-on button shows, as "Default (Chime.ogg)".
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND,
                "file:///system/media/audio/notifications/Chime.ogg");
        // Robolectric's media player shadow needs MediaInfo registered for each data source it is
        // given; registering the default notification URI is what lets SOServiceTest see that
        // sound playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo());
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // Flags 0 sets the ring stream to its maximum without showing volume UI or playing a
        // feedback sound.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
    }

    @Test
    public void start() throws Exception {
        installDefaultSound();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() runs create, start, postCreate, resume and makes the window visible, so the
        // views have a size to draw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Without this idle, answers posted to the main looper would not yet be applied to the
        // printed state.
        Host.idle();

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.tTopBar)).getTitle());
        for (int id : new int[] {R.id.sServiceEnabled, R.id.sPersistentService, R.id.sSoundOnEnabled, R.id.sSoundOffEnabled}) {
            Switch s = activity.findViewById(id);
            System.out.println("Switch \"" + s.getText() + "\": " + (s.isChecked() ? "on" : "off"));
        }
        System.out.println("Screen-on sound button: " + ((Button) activity.findViewById(R.id.bSoundOn)).getText());
        System.out.println("Screen-off sound button: " + ((Button) activity.findViewById(R.id.bSoundOff)).getText());
        System.out.println("Advanced block shown: " + (activity.findViewById(R.id.vAdvanced).getVisibility() == View.VISIBLE));
        ViewGroup ads = activity.findViewById(R.id.ad_view_container);
        // The banner counts only when its container is visible and holds at least one child view.
        System.out.println("Banner shown: " + (ads.getVisibility() == View.VISIBLE && ads.getChildCount() > 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog open: " + (dialog != null && dialog.isShowing()
                ? shadowOf(dialog).getTitle() + " " + Arrays.toString(shadowOf(dialog).getItems()) : "none"));

        View window = activity.getWindow().getDecorView();
        // The size follows the @Config qualifiers: 360dp by 640dp at xhdpi density 2.0 gives 720
        // by 1280 pixels. NATIVE graphics mode is what makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if target does not exist
        // there, FileOutputStream throws FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
