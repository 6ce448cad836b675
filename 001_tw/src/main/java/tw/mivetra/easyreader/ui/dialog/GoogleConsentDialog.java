/*
 * Shows a consent dialog whose two buttons report the user's choice as a Result on the shared bus
 * and then close the dialog: the personalized-ads button posts true and the non-personalized
 * button posts false.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogGoogleConsentBinding;
import tw.mivetra.easyreader.ui.share.EventResult;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.ToolUtils;

public class GoogleConsentDialog extends DialogFragment {

    private void onAcceptClicked(View v) {
        BusHelper.getInstance().post(new Result(true));
        dismiss();
    }

    private void onDeclineClicked(View v) {
        BusHelper.getInstance().post(new Result(false));
        dismiss();
    }

    public static GoogleConsentDialog newInstance() {
        return new GoogleConsentDialog();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DialogGoogleConsentBinding b = DialogGoogleConsentBinding
                .inflate(LayoutInflater.from(getContext()), null, false);
        // The message is built from HTML with the app name filled into the string. The next line's
        // movement method makes links in it respond to taps.
        b.consentMessage.setText(ToolUtils.fromHtml(getString(R.string.msg_consent, getString(R.string.app_name))));
        b.consentMessage.setMovementMethod(LinkMovementMethod.getInstance());
        b.personalAdsButton.setOnClickListener(v -> onAcceptClicked(v));
        b.nonPersonalAdsButton.setOnClickListener(v -> onDeclineClicked(v));

        Dialog dialog = new Dialog(b.getRoot().getContext());
        dialog.setContentView(b.getRoot());
        // Closing by Back or an outside touch posts no Result at all, so a listener cannot count
        // on getting one.
        dialog.setCancelable(true);
        return dialog;
    }

    public static class Result extends EventResult {

        private final boolean consented;

        /**
         * Package-private, so results are created only inside this package. The value is true only
         * for the personalized-ads button.
         */
        Result(boolean consented) {
            this.consented = consented;
        }

        public boolean getConsented() {
            return consented;
        }

    }

}
