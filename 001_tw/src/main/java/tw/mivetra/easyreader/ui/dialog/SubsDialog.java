/*
 * Lets the user pick a monthly or yearly subscription and announces the choice on the BusHelper
 * bus. Callers build the arguments with Builder and pass them to newInstance. onCreateDialog
 * rewrites the row of the current plan to show its price and renewal state. The selected row is
 * tracked in selectedIndex, saved across recreation, and turned into a product id when Continue is
 * pressed.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.share.EventResult;
import tw.mivetra.easyreader.util.BusHelper;

public class SubsDialog extends DialogFragment {
    /**
     * Key for selectedIndex in the saved-state bundle, prefixed with the class name.
     */
    private static final String STATE_KEY = SubsDialog.class.getSimpleName() + "STATE_SUB_TYPE";
    /**
     * -1 until onCreateDialog sets it; 0 means monthly and 1 means yearly, matching the option
     * order.
     */
    private int selectedIndex = -1;

    /**
     * Maps the selected row to a product id, with any other index falling back to monthly, and
     * posts it as a Result.
     */
    private void onContinue(DialogInterface di, int which) {
        String productId;
        switch (selectedIndex) {
            case 0:
                productId = "subs_monthly";
                break;
            case 1:
                productId = "subs_yearly";
                break;
            default:
                productId = "subs_monthly";
        }
        BusHelper.getInstance().post(new Result(productId));
    }

    public static SubsDialog newInstance(Bundle args) {
        SubsDialog dialog = new SubsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        // The options are required, and their first two entries are treated as the monthly and
        // yearly rows.
        final String[] items = Objects.requireNonNull(args.getStringArray("_options"));
        final boolean subscribed = args.getBoolean("_is_subscribed");
        final boolean autoRenew = args.getBoolean("_is_auto_renew", false);
        final String productId = args.getString("_subscribed_product", null);
        final String price = args.getString("_subscribed_price", null);

        int defaultIndex = 0;

        // When subscribed, the row for the current product is replaced by a label built from the
        // period, price and auto-renew state, and that row becomes the preselected one. An
        // unrecognised product keeps row 0.
        if (subscribed) {
            if ("subs_monthly".equals(productId)) {
                String type = getString(R.string.dialog_subs_msg_monthly);
                String value = getString(autoRenew ? R.string.dialog_subs_msg_subscribed : R.string.dialog_subs_msg_cancelled);
                items[0] = getString(R.string.dialog_subs_msg_period, type, price, value);
                defaultIndex = 0;

            } else if ("subs_yearly".equals(productId)) {
                String type = getString(R.string.dialog_subs_msg_yearly);
                String value = getString(autoRenew ? R.string.dialog_subs_msg_subscribed : R.string.dialog_subs_msg_cancelled);
                items[1] = getString(R.string.dialog_subs_msg_period, type, price, value);
                defaultIndex = 1;
            }
        }

        // A fresh dialog starts from the preselected row; a recreated one restores the user's last
        // pick.
        if (savedInstanceState == null) {
            selectedIndex = defaultIndex;
        } else {
            selectedIndex = savedInstanceState.getInt(STATE_KEY);
        }

        // A subscribed user sees the title for choosing a new period.
        final int titleRes = subscribed ? R.string.dialog_subs_title_new_subscription_period : R.string.dialog_subs_title_subscription_period;

        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setSingleChoiceItems(items, defaultIndex, this::onOptionSelected)
                .setTitle(titleRes)
                .setPositiveButton(R.string.dialog_subs_btn_continue, this::onContinue)
                .setNegativeButton(R.string.dialog_subs_btn_cancel, null);
        return b.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY, selectedIndex);
    }

    private void onOptionSelected(DialogInterface di, int which) {
        selectedIndex = which;
    }

    public static class Builder {
        private final String[] options;
        private final boolean subscribed;
        private boolean autoRenew;

        private String subscribedProduct = null;
        private String subscribedPrice = null;

        public Builder(String[] options, boolean subscribed) {
            this.options = options;
            this.subscribed = subscribed;
        }

        public Builder setAutoRenew(boolean autoRenew) {
            this.autoRenew = autoRenew;
            return this;
        }

        public Builder setSubscribedPrice(String subscribedPrice) {
            this.subscribedPrice = subscribedPrice;
            return this;
        }

        public Builder setSubscribedProduct(String subscribedProduct) {
            this.subscribedProduct = subscribedProduct;
            return this;
        }

        /**
         * Writes the keys that onCreateDialog reads. When subscribed, product and price are
         * required, and a missing one throws IllegalArgumentException. When not subscribed, those
         * keys and autoRenew are left out, so onCreateDialog falls back to false and null.
         */
        public Bundle build() {
            Bundle bundle = new Bundle();
            bundle.putStringArray("_options", options);
            bundle.putBoolean("_is_subscribed", subscribed);
            if (subscribed) {
                bundle.putBoolean("_is_auto_renew", autoRenew);

                if (subscribedProduct == null) {
                    throw new IllegalArgumentException("Subscribed but no subscribed product");
                } else if (subscribedPrice == null) {
                    throw new IllegalArgumentException("Subscribed but no subscribed price");
                } else {
                    bundle.putString("_subscribed_product", subscribedProduct);
                    bundle.putString("_subscribed_price", subscribedPrice);
                }
            }
            return bundle;
        }
    }

    public static class Result extends EventResult {

        /**
         * The product id travels as the event's second argument; the first is null.
         */
        Result(String productId) {
            super(null, productId);
        }

    }
}
