// Part of the consent SDK stand-in: see ConsentInformation.java.
package com.google.ads.consent;

public interface ConsentFormListener {

    void onConsentFormLoaded();

    void onConsentFormOpened();

    void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    void onConsentFormError(String reason);
}
