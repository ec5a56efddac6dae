/*
 * Static helpers for the rest of the app: named private SharedPreferences files, a network check,
 * resource and toast shortcuts, and intents that open links, share text, compose mail, start
 * screens or send broadcasts. The premium and EEA checks are thin reads through the same
 * preference helpers, so they see whatever the billing and consent code last wrote under those
 * keys. No state is held here; each call looks up the named preferences file or system service
 * through the given Context.
 */
package com.belrorio.screenonoffsound.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.belrorio.screenonoffsound.BuildConfig;
import com.belrorio.screenonoffsound.R;

public class Globals {

    /**
     * True for text that is there: not null and not blank.
     */
    public static boolean isValidValue(String value) {
        // trim() removes only characters up to U+0020, so a value made of non-breaking spaces
        // still counts as valid.
        return value != null && !value.trim().isEmpty();
    }

    public static boolean loadBooleanPreferences(String key, String file, Context context, boolean defaultValue) {
        // A missing key returns defaultValue. A key stored with another type makes getBoolean
        // throw ClassCastException instead of falling back.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static String loadStringPreferences(String key, String file, Context context, String defaultValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void savePreferences(String key, boolean value, String file, Context context) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read in this process right after sees the new value, but no write failure is reported.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    /**
     * A null value is saved as defaultValue.
     */
    public static void savePreferences(String key, String value, String file, Context context, String defaultValue) {
        // If defaultValue is null too, putString with null removes the key, and a later load
        // returns the load call's own default.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putString(key, value != null ? value : defaultValue).apply();
    }

    /**
     * The premium flag that the billing checks write: ITEM_SKU_PREMIUM in INAPP_XML_FILENAME.
     */
    public static boolean isPremiumUser(Context context) {
        // Reads false until something writes the key, so a fresh install counts as not premium.
        return loadBooleanPreferences(Constants.ITEM_SKU_PREMIUM, Constants.INAPP_XML_FILENAME, context, false);
    }

    /**
     * What MainActivity stored after the last consent update; false before the first one.
     */
    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        return loadBooleanPreferences(Constants.IS_EEA_OR_UNKNOWN_XML_KEY, Constants.GENERAL_XML_FILENAME, context, false);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either a missing ConnectivityManager or no active network gives null here, and both end
        // as false.
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getStringFromResources(int resId, Context context) {
        // An unknown id throws Resources.NotFoundException rather than returning null.
        return context.getResources().getString(resId);
    }

    public static void showToastMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens link with action, for example ACTION_VIEW for a web or market link.
     */
    public static void startExternalActivity(String link, String action, Activity activity) {
        // Uri.parse does not check the link, so a malformed string still reaches the intent
        // unchanged.
        activity.startActivity(new Intent(action, Uri.parse(link)));
    }

    /**
     * Shares link as text through the system chooser.
     */
    public static void startExternalActivity(String link, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        // A null title lets the system chooser show its default heading.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void startEmailActivity(Activity activity, String[] to, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: URI narrows the handlers to mail apps; recipients go
        // in EXTRA_EMAIL as a String array, not in the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(intent);
    }

    /**
     * The app's name and version, for example "Screen On Off Sound 1.4".
     */
    public static String getSupportEmailSubject(Context context) {
        return getStringFromResources(R.string.app_name, context) + " " + BuildConfig.VERSION_NAME;
    }

    public static void startGenericActivity(Activity activity, Bundle extras, int flags, Class<?> activityClass) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtras(extras);
        // addFlags ORs the flags into the intent, so 0 adds none.
        intent.addFlags(flags);
        activity.startActivity(intent);
    }

    public static void sendGenericBroadcast(Context context, String action, Bundle extras) {
        // The intent names only an action, so it reaches every registered receiver for that action
        // in any app, not one component.
        Intent intent = new Intent(action);
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }
}
