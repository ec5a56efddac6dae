/*
 * Robolectric tests of the help screen opened in two ways. The first follows the real path: it
 * clicks the main menu's help item and opens HelpActivity with the intent MainActivity started, so
 * the extras are the ones the app actually passes. The second builds the intent by hand to check
 * which rows and texts hide when a value is missing or blank. clickAndGetStarted clicks a view and
 * takes the intent it started.
 */
package com.belrorio.screenonoffsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private HelpActivity open(Intent intent) {
        // setup() takes the activity to resumed; no looper idle follows, since the checks need
        // only the views set up in those callbacks.
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    private Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes the intent from the recorded queue, so each click is
        // checked against its own intent, and null means nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheMenusHelpAndItsRowsOpenTheirLinksOrTheSupportMail() {
        MainActivity main = Host.open(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.help);
        HelpActivity help = open(shadowOf(main).getNextStartedActivity());

        assertEquals("Screen On Off Sound", ((TextView) help.findViewById(R.id.tHelpTitle)).getText().toString());
        assertEquals(help.getString(R.string.app_help_info), ((TextView) help.findViewById(R.id.tHelpDetail)).getText().toString());
        assertEquals("https://appsupport.example/p/troubleshooting-general.html",
                clickAndGetStarted(help, R.id.vHelpTroubleshooting).getDataString());
        assertEquals("https://youtube.com/playlist?list=PLAYLIST_ID", clickAndGetStarted(help, R.id.vHelpTutorials).getDataString());
        Intent mail = clickAndGetStarted(help, R.id.vHelpSupport);
        assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is the app name plus version, the same string Globals.getSupportEmailSubject
        // builds.
        assertEquals("Screen On Off Sound 1.4", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void rowsAndTextWithoutAValueAreHidden() {
        // A single space is treated as no value: the tutorials row disappears, while the
        // troubleshooting row with a real link stays.
        HelpActivity help = open(new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putExtra("HELP_TROUBLESHOOTING_LINK", "https://appsupport.example/t").putExtra("HELP_TUTORIALS_PLAYLIST_LINK", " "));

        assertEquals("Screen On Off Sound", ((TextView) help.findViewById(R.id.tHelpTitle)).getText().toString());
        // With no detail extra the detail text is hidden; the support row still shows, since it
        // needs no extra here.
        assertEquals(View.GONE, help.findViewById(R.id.tHelpDetail).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.vHelpTroubleshooting).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.vHelpTutorials).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.vHelpSupport).getVisibility());
    }
}
