/*
 * Coordinates ad consent across two SDKs: Google's ConsentInformation for the EEA status and
 * MoPub's PersonalInfoManager for its GDPR dialog. requestConsent starts an asynchronous Google
 * status update and, only when MoPub reports GDPR applies, preloads MoPub's dialog, which
 * showConsentDialog can display once ready. The app's own dialog posts a GoogleConsentResult code
 * on the bus, and the codes 1 and 2 are those applyConsentChoice turns into a stored Google
 * status. All methods are static and keep no state here.
 */
package tw.mivetra.easyreader.util;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;

import tw.mivetra.easyreader.R;

/**
 * Helps to manage the consent messages
 */
public class ConsentUtil {

    /**
     * The buttons only post an event; they neither dismiss the dialog nor store a status, so the
     * bus subscriber must handle both.
     */
    public static Dialog createConsentDialog(final Context ctx) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_consent, null, false);
        TextView consent = (TextView) view.findViewById(R.id.consent);
        consent.setText(ToolUtils.fromHtml(ctx.getString(R.string.msg_consent, ctx.getString(R.string.app_name))));
        consent.setMovementMethod(LinkMovementMethod.getInstance());
        Button personal_ads = (Button) view.findViewById(R.id.btn_personal_ads);
        personal_ads.setOnClickListener(v -> BusHelper.getInstance().post(new GoogleConsentResult(1)));

        Button non_personal_ads = (Button) view.findViewById(R.id.btn_non_personal_ads);
        non_personal_ads.setOnClickListener(v -> BusHelper.getInstance().post(new GoogleConsentResult(2)));

        Dialog dlg = new Dialog(ctx);
        dlg.setContentView(view);
        dlg.setCancelable(true);
        return dlg;
    }

    /**
     * The consent info is available and the user selects non-personalized
     */
    public static boolean isNonPersonalizedConsent(Context ctx) {
        // Outside the EEA this is false whatever status is stored, so callers can treat it as a
        // plain personalised case.
        if (!isEeaOrUnknown(ctx)) {
            return false;
        } else {
            ConsentInformation info = ConsentInformation.getInstance(ctx);
            return info.getConsentStatus() == ConsentStatus.NON_PERSONALIZED;
        }
    }

    /**
     * The consent info is available and the user does not give or neither reject the consent
     */
    public static boolean isUnknownConsent(Context ctx) {
        if (!isEeaOrUnknown(ctx)) {
            return false;
        } else {
            ConsentInformation info = ConsentInformation.getInstance(ctx);
            return info.getConsentStatus() == ConsentStatus.UNKNOWN;
        }
    }

    public static boolean isEeaOrUnknown(Context ctx) {
        ConsentInformation info = ConsentInformation.getInstance(ctx);
        return info.isRequestLocationInEeaOrUnknown();
    }

    public static boolean isGdprApplicable() {
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        if (manager == null) {
            return false;
        }

        // gdprApplies returns a Boolean that may be null while MoPub has not decided; null counts
        // as not applicable, and the null check avoids an unboxing exception.
        return manager.gdprApplies() != null && manager.gdprApplies();
    }

    private static void loadMopubConsentDialog() {
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        if (manager == null) {
            return;
        }

        // Only a failed load is logged; success is not recorded here, and showConsentDialog later
        // asks the manager whether the dialog is ready.
        manager.loadConsentDialog(new ConsentDialogListener() {
            @Override
            public void onConsentDialogLoaded() {

            }

            @Override
            public void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode) {
                Log.d("Consent", "Error when load Mopub consent dialog: " + moPubErrorCode);
            }
        });
    }

    public static void applyConsentChoice(Context ctx, int choice) {
        ConsentInformation info = ConsentInformation.getInstance(ctx);

        // Choices other than 1 or 2 leave the stored status untouched.
        switch (choice) {
            case 1:
                info.setConsentStatus(ConsentStatus.PERSONALIZED);
                break;
            case 2:
                info.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                break;
        }
    }

    public static void showConsentDialog() {
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        if (manager == null) {
            return;
        }

        // Showing before the asynchronous load from loadConsentDialogIfNeeded has finished just
        // logs and returns, so the user sees nothing.
        if (!manager.isConsentDialogReady()) {
            Log.e("Consent", "Mopub consent dialg is not ready");
            return;
        }

        manager.showConsentDialog();
    }

    public static void requestConsent(Context ctx) {
        // 1. request consent update from google
        // 2. load the mopub consent dialog if GDPR applies
        requestGoogleConsentUpdate(ctx);
        // Both calls return immediately; their results arrive later through SDK callbacks.
        loadConsentDialogIfNeeded();
    }

    public static void requestGoogleConsentUpdate(Context ctx) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(ctx);
        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};

        try {
            // A successful update is not acted on here; later reads go through
            // ConsentInformation.getConsentStatus, and failures are only logged.
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // User's consent status successfully updated.
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    Log.d("Consent", "Error when update google consent status: " + errorDescription);
                }
            });
        }
        catch (Exception ex) {}
    }

    /**
     * Loads the Mopub consent dialog if the consent is applicable
     */
    public static void loadConsentDialogIfNeeded() {
        // check if the consent is applicable
        if (!isGdprApplicable()) {
            return;
        }

        loadMopubConsentDialog();
    }

    /**
     * Bus event carrying the button choice, 1 for personalised and 2 for non-personalised; only
     * code in this package can create it.
     */
    public static class GoogleConsentResult {
        int code;

        GoogleConsentResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

}
