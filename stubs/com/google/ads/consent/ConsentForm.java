// Part of the consent SDK stand-in: see ConsentInformation.java.
// The form is a plain dialog that offers just the options the app asked for.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

    private final Context context;
    private final ConsentFormListener listener;
    private final List<String> options = new ArrayList<>();
    private final List<ConsentStatus> statuses = new ArrayList<>();

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        if (builder.personalized) {
            options.add("Personalized ads");
            statuses.add(ConsentStatus.PERSONALIZED);
        }
        if (builder.nonPersonalized) {
            options.add("Non-personalized ads");
            statuses.add(ConsentStatus.NON_PERSONALIZED);
        }
        if (builder.adFree) {
            // null marks the ad-free choice, which closes with UNKNOWN.
            options.add("Ad-free");
            statuses.add(null);
        }
    }

    /**
     * Posts loaded to the main thread with nothing fetched, and show works whether or not this
     * ran, while the SDK's load fetches the form first.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(listener::onConsentFormLoaded);
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("How would you like to see ads?")
                .setCancelable(false)
                .setItems(options.toArray(new String[0]), (dialog, which) -> {
                    ConsentStatus status = statuses.get(which);
                    listener.onConsentFormClosed(status != null ? status : ConsentStatus.UNKNOWN, status == null);
                })
                .show();
        listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        /**
         * privacyUrl is ignored, so no privacy policy link appears, unlike in the SDK's form.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
