/*
 * Decides from the IAB TCF values that a consent tool stores in the default SharedPreferences
 * whether the recorded consent is sufficient. Each consent string holds one '0' or '1' per id,
 * with id N at index N-1, read by hasConsentBit. hasConsent and hasFullConsent apply one scheme:
 * each required consent purpose must be granted together with vendor 755's consent, and each
 * legitimate-interest purpose needs consent or legitimate interest on both purpose and vendor
 * sides. hasFullConsent adds purposes 3 and 4 and treats an unknown GDPR status as no consent.
 */
package tw.mivetra.easyreader.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.util.log.AppLogger;

public class UMPHelper {
    private final SharedPreferences prefs;
    /**
     * volatile, so the double-checked lock in getInstance hands other threads a fully built
     * helper.
     */
    private static volatile UMPHelper instance;
    private static final Object lock = new Object();
    private static final String TAG = UMPHelper.class.getSimpleName();

    private UMPHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static UMPHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UMPHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * 檢查特定 Purpose 的同意狀態 (嚴格模式：必須 Vendor 同意 + Purpose 同意)
     */
    private boolean hasConsentForPurposes(List<Integer> purposeIds, String purposeConsents, boolean vendorConsent) {
        for (int p : purposeIds) {
            boolean pConsent = hasConsentBit(purposeConsents, p);
            if (!pConsent) {
                AppLogger.logInfo(TAG, "hasConsentFor: denied for purpose #" + p);
                return false;
            }
        }
        return vendorConsent;
    }

    /**
     * Check for consent or legitimate interests.
     */
    private boolean hasConsentOrLegitimateInterests(List<Integer> ids, String purposeConsents, String purposeLegitimate, boolean vendorConsent, boolean vendorLegitimate) {
        // Per purpose, either its legitimate-interest bit with vendor legitimate interest, or its
        // consent bit with vendor consent, is enough. A purpose consent paired only with vendor
        // legitimate interest does not count. An empty list gives true.
        for (int p : ids) {
            boolean hasLegitimate = hasConsentBit(purposeLegitimate, p) && vendorLegitimate;
            boolean hasConsent = hasConsentBit(purposeConsents, p) && vendorConsent;
            if (!hasLegitimate && !hasConsent) {
                AppLogger.logInfo(TAG, "hasConsentOrLegitimateInterestFor: denied for #" +  p);
                return false;
            }
        }
        return true;
    }

    public boolean hasConsent() {
        int gdprApplies = getGdprApplies();

        // Any value other than 1, including -1 when nothing is stored, means GDPR does not apply,
        // and consent is assumed.
        if (gdprApplies != 1) {
            return true;
        }

        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsents = prefs.getString("IABTCF_VendorConsents", "");
        String vendorLegitimateInterests = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        // Vendor 755's bit is at index 754, so a vendor string shorter than 755 characters counts
        // as denied.
        boolean googleVendorConsent = hasConsentBit(vendorConsents, 755);
        boolean googleVendorLegi = hasConsentBit(vendorLegitimateInterests, 755);

        if (!googleVendorConsent) {
            AppLogger.logInfo(TAG, "Google Vendor Consent is denied.");
        }

        List<Integer> requiredConsentPurposes = new ArrayList<>();
        requiredConsentPurposes.add(1);

        List<Integer> requiredLegitPurposes = new ArrayList<>();
        requiredLegitPurposes.add(2);
        requiredLegitPurposes.add(7);
        requiredLegitPurposes.add(9);
        requiredLegitPurposes.add(10);
        // Both checks must pass. For example, purpose consents "1000000000" with vendor 755
        // consent pass purpose 1, but then purposes 2, 7, 9 and 10 each need their
        // legitimate-interest bit plus vendor legitimate interest.
        return hasConsentForPurposes(requiredConsentPurposes, purposeConsents, googleVendorConsent) &&
                hasConsentOrLegitimateInterests(requiredLegitPurposes, purposeConsents, purposeLegitimateInterests, googleVendorConsent, googleVendorLegi);

    }

    public boolean hasFullConsent() {
        int gdprApplies = getGdprApplies();
        // Unlike hasConsent, an unknown status (-1, nothing stored) gives false; only a stored
        // value other than 1 and -1 skips the checks.
        if (gdprApplies == -1) {
            return false;
        }
        if (gdprApplies != 1) {
            return true;
        }

        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsents = prefs.getString("IABTCF_VendorConsents", "");

        String vendorLegitimateInterests = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        boolean googleVendorConsent = hasConsentBit(vendorConsents, 755);
        boolean 	googleVendorLegi = hasConsentBit(vendorLegitimateInterests, 755);

        // Purposes 3 and 4 are required on top of purpose 1, so every case passing here also
        // passes hasConsent.
        List<Integer> requiredConsentPurposes = new ArrayList<>();
        requiredConsentPurposes.add(1);
        requiredConsentPurposes.add(3);
        requiredConsentPurposes.add(4);

        List<Integer> requiredLegitPurposes = new ArrayList<>();
        requiredLegitPurposes.add(2);
        requiredLegitPurposes.add(7);
        requiredLegitPurposes.add(9);
        requiredLegitPurposes.add(10);

        return hasConsentForPurposes(requiredConsentPurposes, purposeConsents, googleVendorConsent)
                && hasConsentOrLegitimateInterests(requiredLegitPurposes, purposeConsents, purposeLegitimateInterests, googleVendorConsent, googleVendorLegi);
    }

    private int getGdprApplies() {
        return prefs.getInt("IABTCF_gdprApplies", -1);
    }

    /**
     * Ids start at 1: id N reads index N-1, and a string shorter than N gives false. For example,
     * "101" gives true for 1 and 3, and false for 2 and 4.
     */
    private boolean hasConsentBit(String vendorConsentString, int vendorId) {
        if (vendorConsentString == null) {
            return false;
        }
        if (vendorConsentString.length() < vendorId) {
            return false;
        }
        char bit = vendorConsentString.charAt(vendorId - 1);
        return bit == '1';
    }

    /**
     * True only for a stored 1; false for 0 and for the unknown default.
     */
    public boolean isGdprApplicable() {
        return getGdprApplies() == 1;
    }

    public boolean isGdprUnknown() {
        return getGdprApplies() == -1;
    }

}
