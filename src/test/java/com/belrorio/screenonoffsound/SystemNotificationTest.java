/*
 * Checks under Robolectric how SystemNotification posts, titles and cancels notifications, reading
 * them back by id from the shadow of the system NotificationManager. Each test uses its own id (5,
 * 6, 7). The shared helper requires the given title and the app's lightbulb small icon on every
 * notification it checks. Two tests also require the content PendingIntent to be immutable.
 */
package com.belrorio.screenonoffsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belrorio.screenonoffsound.util.SystemNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SystemNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow records what the code under test posts, so getNotification(id) returns
     * that notification, or null once it is cancelled.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void assertTitleAndIcon(String title, Notification notification) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.mipmap.ic_lightbulb_outline_white_18dp, notification.getSmallIcon().getResId());
    }

    @Test
    public void showNotificationPostsUnderItsIdAndCancelRemovesIt() {
        // No title is passed here, yet the posted notification must read "Screen On Off Sound".
        SystemNotification.showNotification(app, "Sound played", true, false, 5, MainActivity.class);

        Notification notification = notifications.getNotification(5);
        assertTitleAndIcon("Screen On Off Sound", notification);
        assertEquals("Sound played", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());

        SystemNotification.cancelNotification(app, 5);
        assertNull(notifications.getNotification(5));
    }

    @Test
    public void aNotificationWithoutTitleIsTitledNotification() {
        // A title of a single space must fall back to "Notification", and a null last argument is
        // accepted.
        new SystemNotification(" ", "Text", app, 6, null).show();
        assertTitleAndIcon("Notification", notifications.getNotification(6));
    }

    @Test
    public void getNotificationBuildsTheServiceNotification() {
        // Only the returned notification is checked; whether this call also posts it is not
        // asserted.
        Notification notification = SystemNotification.getNotification(app, "Title", "Input", 7);
        assertTitleAndIcon("Title", notification);
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }
}
