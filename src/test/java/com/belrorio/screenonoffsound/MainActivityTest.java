/*
 * Robolectric tests of the main screen, checked through the "preferences" file, the services the
 * app asked to start or stop, started intents, toasts and the ad container. Between tests
 * Robolectric gives a fresh Application but does not reset static fields of app classes, so setUp
 * clears SOService.isRunning and installs the default sound each time. Most tests open the screen
 * through Host.open, which drains the main looper so the billing and consent answers are applied
 * before asserting. The helpers read one view each; banner returns null when no banner shows,
 * which several ads and consent tests rely on.
 */
package com.belrorio.screenonoffsound;

import static org.junit.Assert.assertArrayEquals;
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
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.belrorio.screenonoffsound.service.SOService;
import com.belrorio.screenonoffsound.util.Globals;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; this is the file whose keys the activity reads and writes, such as
     * service_enabled.
     */
    private final SharedPreferences settings = app.getSharedPreferences("preferences", 0);
    /**
     * The shadow keeps queues of started and stopped service intents; each getNext call removes
     * one.
     */
    private final ShadowApplication shadowApp = shadowOf(app);

    @Before
    public void setUp() {
        AppLauncher.installDefaultSound();
        // A true left from an earlier test would persist in this static field and could change
        // whether the screen starts the service.
        SOService.isRunning = false;
    }

    private boolean checked(Activity activity, int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    private String text(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    /**
     * The banner's text, or null when no banner shows.
     */
    private String banner(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.ad_view_container);
        // Requiring exactly one child lets the cast read the ad's text, "Ad" or "Ad
        // (non-personalized)", as the tests below expect.
        return container.getVisibility() == View.VISIBLE && container.getChildCount() == 1
                ? ((TextView) container.getChildAt(0)).getText().toString() : null;
    }

    private Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.tTopBar)).getMenu();
    }

    @Test
    public void firstStartShowsDefaultsAndStartsTheService() {
        MainActivity activity = Host.open(MainActivity.class);

        assertEquals("Screen On Off Sound", ((Toolbar) activity.findViewById(R.id.tTopBar)).getTitle());
        assertTrue(checked(activity, R.id.sServiceEnabled));
        assertTrue(checked(activity, R.id.sPersistentService));
        assertTrue(checked(activity, R.id.sSoundOnEnabled));
        assertFalse(checked(activity, R.id.sSoundOffEnabled));
        // The label comes from the Chime.ogg URI set by installDefaultSound.
        assertEquals("Default (Chime.ogg)", text(activity, R.id.bSoundOn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vAdvanced).getVisibility());
        Host.assertServiceStarted();
    }

    @Test
    public void savedSettingsAreShownAndADisabledServiceStaysStopped() {
        // commit() writes synchronously, so the values are in place before the activity reads them
        // on create.
        settings.edit().putBoolean("service_enabled", false).putBoolean("sound_on_enabled", false)
                .putBoolean("sound_off_enabled", true).commit();

        MainActivity activity = Host.open(MainActivity.class);

        assertFalse(checked(activity, R.id.sServiceEnabled));
        assertFalse(checked(activity, R.id.sSoundOnEnabled));
        assertTrue(checked(activity, R.id.sSoundOffEnabled));
        assertEquals(View.GONE, activity.findViewById(R.id.vAdvanced).getVisibility());
        // null means the start queue is empty: no service start was asked for.
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void serviceSwitchSavesAndStopsOrStartsTheService() {
        MainActivity activity = Host.open(MainActivity.class);
        // Drops the start made on open, so the next assertion sees only the start caused by the
        // second click.
        shadowApp.clearStartedServices();

        // The switch starts on, so this first click turns it off.
        activity.findViewById(R.id.sServiceEnabled).performClick();
        assertFalse(settings.getBoolean("service_enabled", true));
        assertEquals(SOService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.vAdvanced).getVisibility());

        activity.findViewById(R.id.sServiceEnabled).performClick();
        assertTrue(settings.getBoolean("service_enabled", false));
        Host.assertServiceStarted();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vAdvanced).getVisibility());
    }

    @Test
    public void closingStopsTheServiceOnlyWhenNotPersistent() {
        // Persistent is on by default, so destroying this screen asks for no stop.
        ActivityController<MainActivity> persistent = Robolectric.buildActivity(MainActivity.class).setup();
        persistent.destroy();
        assertNull(shadowApp.getNextStoppedService());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Turning persistent off first is what makes the following destroy stop the service.
        controller.get().findViewById(R.id.sPersistentService).performClick();
        controller.destroy();
        assertEquals(SOService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pickedSoundIsSavedAndSilentKeepsTheOldOne() {
        MainActivity activity = Host.open(MainActivity.class);
        Uri bell = Uri.parse("file:///sdcard/Notifications/Bell.ogg");
        // Without MediaInfo for this URI, Robolectric's media player shadow would not accept it as
        // a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bell), new ShadowMediaPlayer.MediaInfo());

        activity.findViewById(R.id.bSoundOff).performClick();
        // The button opens the system ringtone picker for a result, which the test answers itself.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
        assertEquals(bell.toString(), settings.getString("ringtone_off_path", null));
        assertEquals("Bell.ogg", text(activity, R.id.bSoundOff));

        activity.findViewById(R.id.bSoundOff).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The second picker is opened preset to the sound saved by the first pick.
        assertEquals(bell, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        // A result without EXTRA_RINGTONE_PICKED_URI, as when nothing is chosen, leaves the saved
        // path untouched and shows an "Error" toast.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(bell.toString(), settings.getString("ringtone_off_path", null));
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuItemsOpenWhatTheyNameOrSayNotOnline() {
        MainActivity activity = Host.open(MainActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals("Go Premium", menu(activity).findItem(R.id.goPremium).getTitle());
        // With the default qualifiers the device counts as outside the EEA, so the consent menu
        // item is hidden; the de-rDE tests below show it.
        assertFalse(menu(activity).findItem(R.id.changeConsent).isVisible());

        shadow.clickMenuItem(R.id.privacyPolicy);
        Intent privacy = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://appsupport.example/p/privacy-policy-general.html", privacy.getDataString());

        shadow.clickMenuItem(R.id.share);
        // Sharing goes through a chooser, so the ACTION_SEND intent is nested in the chooser's
        // EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.belrorio.screenonoffsound",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadow.clickMenuItem(R.id.emailSupport);
        Intent mail = shadow.getNextStartedActivity();
        assertArrayEquals(new String[] {"support@appsupport.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Screen On Off Sound 1.4", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        shadow.clickMenuItem(R.id.help);
        Intent help = shadow.getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://appsupport.example/p/troubleshooting-general.html",
                help.getStringExtra("HELP_TROUBLESHOOTING_LINK"));

        // Removing the active network makes Globals.isConnected return false for the rate item.
        Host.goOffline();
        shadow.clickMenuItem(R.id.rate);
        assertNull(shadow.getNextStartedActivity());
        assertEquals(app.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startClearsAStalePremiumFlagThenShowsPersonalizedAdsOutsideTheEea() {
        // The flag is written under the raw file and key names; reading false afterwards shows
        // that starting the screen cleared it when no purchase was found.
        app.getSharedPreferences("inapp", 0).edit()
                .putBoolean("com.belrorio.screenonoffsound.inapp.premium", true).commit();

        MainActivity activity = Host.open(MainActivity.class);

        assertFalse(Globals.isPremiumUser(app));
        assertEquals("Ad", banner(activity));
        // Outside the EEA no consent form is shown before personalized ads load.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineFromTheStartNoAdsStart() {
        Host.goOffline();
        assertNull(banner(Host.open(MainActivity.class)));
    }

    @Test
    public void consentUpdateFailureUsesTheStoredChoice() {
        MainActivity activity = Host.open(MainActivity.class);
        // The stored status is set after the first open, so only the second initAds can use it.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

        // Offline, the consent update fails and initAds falls back to the stored NON_PERSONALIZED
        // choice.
        Host.goOffline();
        activity.initAds();
        Host.idle();

        assertEquals("Ad (non-personalized)", banner(activity));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inTheEeaTheFormAsksAndTheChoiceIsStoredAndUsed() {
        MainActivity activity = Host.open(MainActivity.class);
        assertNull(banner(activity));
        assertTrue(menu(activity).findItem(R.id.changeConsent).isVisible());

        // In this form item 1 chooses non-personalized ads; item 2, used below, opens the premium
        // screen instead.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertEquals("Ad (non-personalized)", banner(activity));

        shadowOf(activity).clickMenuItem(R.id.changeConsent);
        Host.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Host.idle();
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Choosing premium leaves the earlier non-personalized banner as it was.
        assertEquals("Ad (non-personalized)", banner(activity));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inTheEeaAStoredChoiceIsUsedWithoutTheForm() {
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        assertEquals("Ad", banner(Host.open(MainActivity.class)));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPurchaseOnThePremiumScreenRemovesTheBannerAndChangesTheMenu() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        // Pausing stands in for MainActivity going to the background while the premium screen is
        // in front.
        MainActivity activity = controller.pause().get();

        PremiumActivityTest.deliverPurchase(Host.open(PremiumActivity.class), Purchase.PurchaseState.PURCHASED);
        // Resuming and rebuilding the menu apply the purchase: the banner is removed and the menu
        // title changes.
        controller.resume();
        activity.invalidateOptionsMenu();
        Host.idle();

        assertNull(banner(activity));
        assertEquals("Premium user", menu(activity).findItem(R.id.goPremium).getTitle());
    }
}
