/*
 * Stand-in for Google's consent SDK (com.google.ads.consent), which no registry here serves and
 * which is not rebuilt. It keeps the consent status in preferences of its own (UNKNOWN until one
 * is stored) and answers a consent update on the main thread after the call has returned: with no
 * network it fails with a message, else it gives the stored status. The device's country (its
 * locale) tells whether the request comes from the EEA: an EEA country or none counts.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ConsentInformation {

    private static final String PREFERENCES_FILENAME = "consent_information";
    private static final String CONSENT_STATUS_KEY = "consent_status";
    private static final Set<String> EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"));

    private final Context context;
    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(CONSENT_STATUS_KEY, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString(CONSENT_STATUS_KEY, consentStatus.name()).apply();
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean online = networkInfo != null && networkInfo.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online) {
                listener.onConsentInfoUpdated(getConsentStatus());
            } else {
                listener.onFailedToUpdateConsentInfo("No network connection");
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        return country.isEmpty() || EEA_COUNTRIES.contains(country);
    }
}
