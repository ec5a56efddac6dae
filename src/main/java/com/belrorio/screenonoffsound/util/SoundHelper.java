/*
 * Turns a stored ringtone path into a Uri, falling back to the default notification sound, and
 * looks up that sound's display title. Both methods swallow every exception, so callers receive an
 * empty name or a null Uri instead of an error.
 */
package com.belrorio.screenonoffsound.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class SoundHelper {

    public SoundHelper() {
    }

    public static String getRingtoneName(String ringtonePath, Context c) {
        String ringtoneName = "";
        Uri uri;
        Ringtone ringtone;
        try {
            uri = getRingtoneUri(ringtonePath);
            ringtone = RingtoneManager.getRingtone(c, uri);
            // RingtoneManager.getRingtone can return null; the resulting exception is caught and
            // the empty name is returned.
            ringtoneName = ringtone.getTitle(c);
        }
        catch (Exception e)
        {
        }
        return ringtoneName;
    }

    /**
     * Falls back to the default notification sound when ringtonePath fails Globals.isValidValue.
     * Returns null only if an exception occurs.
     */
    public static Uri getRingtoneUri(String ringtonePath) {
        Uri uri = null;
        try {
            if (Globals.isValidValue(ringtonePath)) {
                uri = Uri.parse(ringtonePath);
            }
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        catch (Exception e)
        {
        }
        return uri;
    }
}
