/*
 * Maps the user's ad consent, kept by the Consent SDK's ConsentInformation, onto AdMob requests.
 * Consent is saved from a boolean and read back as a ConsentStatus, and only PERSONALIZED counts
 * as personalised, so null, UNKNOWN and NON_PERSONALIZED all give non-personalised requests.
 */
package com.belrorio.screenonoffsound.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdsHelper {


    public static ConsentStatus getConsentStatus(Context context){
        return ConsentInformation.getInstance(context).getConsentStatus();
    }


    public static void setConsentStatus(Context context, boolean isConsentStatusPersonalised){
        ConsentStatus consentStatus = isConsentStatusPersonalised ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED;
        ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
    }


    public static boolean isPersonalizedAds(ConsentStatus consentStatus){
        return consentStatus == null ? false : consentStatus.equals(ConsentStatus.PERSONALIZED);
    }


    public static boolean isPersonalizedAds(Context context){
        ConsentStatus consentStatus = getConsentStatus(context);
        return isPersonalizedAds(consentStatus);
    }



    public static AdRequest getAdRequest(boolean isPersonalizedAds){

        AdRequest adRequest;

        if(isPersonalizedAds){
            adRequest = new AdRequest.Builder().build();
        }else{
            // Non-personalised requests pass the "npa" extra set to "1" to the AdMob adapter to
            // ask for non-personalised ads, while personalised requests use a plain builder.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }

        return adRequest;
    }



}
