/*
 * Base activity that holds the user's verified subscription purchases and the product details for
 * the subscription products, both filled in through a BillingManager it creates in onCreate with
 * itself as the listener. Once the manager reports setup finished, the activity queries the
 * product details. Verified purchases arrive through onPurchasesVerified and update the subscribed
 * flag in PrefsHelper. Both paths then re-run a check that logs an error when several purchases
 * exist while details are loaded. Each return from pause asks the manager for the inventory again,
 * and subclasses read purchases, prices and details through the helpers.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import androidx.databinding.ViewDataBinding;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

import tw.mivetra.easyreader.ui.share.activity.BaseActivity;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.billing.BillingConstants;
import tw.mivetra.easyreader.util.billing.BillingManager;
import tw.mivetra.easyreader.util.billing.BillingProvider;
import tw.mivetra.easyreader.util.log.AppLogger;

public abstract class BillingActivity<T extends BaseViewModel, V extends ViewDataBinding> extends BaseActivity<T, V>
        implements BillingManager.BillingUpdatesListener, BillingProvider {

    private static final String TAG = "BillingActivity";

    // The user's verified purchases
    private List purchases = null;

    /**
     * Raw list of ProductDetails; only a successful, non-empty query result replaces it, so a
     * failed or empty query keeps the previous value.
     */
    private List productDetails = null;

    private BillingManager billingManager;

    /**
     * Logs only when there are two or more purchases and details are loaded. For example, two
     * purchases before details arrive log nothing, and the details callback re-runs this check
     * once they land, so the log fires whichever arrives last.
     */
    private synchronized void checkAbnormalSubscriptions() {

        // Do not log anything when there's at most one purchase
        if (getPurchaseCount() <= 1) return;

        // Do not log anything if product details are not retrieved
        if (productDetails == null || productDetails.isEmpty()) return;

        logAbnormalSubscriptions();
    }

    private void handleProductDetails(BillingManager manager, BillingResult billingResult, List products) {
        // Purchases may already be stored when details arrive, which is why the check runs again
        // right after they are saved.
        if (manager.isResultOk(billingResult) && !products.isEmpty()) {
            this.productDetails = products;
            checkAbnormalSubscriptions();
        }
    }

    private void queryProductDetails() {
        BillingManager manager = getBillingManager();

        // Without a manager, no query is made and the details stay unset.
        if (manager == null) {
            return;
        }

        manager.queryProductDetails(
            BillingConstants.getSubscriptionProducts(),
            (billingResult, products) -> handleProductDetails(manager, billingResult, products)
        );
    }

    /**
     * Synchronized with checkAbnormalSubscriptions, so a purchase update and its check run under
     * the same instance lock.
     */
    private synchronized void setPurchases(List newPurchases) {
        this.purchases = newPurchases;

        PrefsHelper pref = PrefsHelper.getInstance(this);
        // The subscribed flag is true only for a non-null, non-empty list, so a null or empty
        // verification clears it.
        pref.setSubscribe(purchases != null && !purchases.isEmpty());

        // Check for conflict
        checkAbnormalSubscriptions();
    }

    /**
     * Overridable hook; by default it writes one error through AppLogger.
     */
    protected void logAbnormalSubscriptions() {
        AppLogger.logErrorRelease(TAG, "Abnormal subscriptions.");
    }

    @Override
    public void onInventoryUpdated(List purchases) {

        // Reads the stored verified list, not the incoming argument. onSubscriptionsChanged fires
        // only when the inventory reports purchases while none are stored yet.
        boolean noPurchases = !hasPurchase(false);

        if (purchases != null && !purchases.isEmpty() && noPurchases) {
            onSubscriptionsChanged();
        }
    }

    protected void onSubscriptionsChanged() {
        // Do nothing by default
    }

    @Override
    protected void onResumedFromPause() {
        super.onResumedFromPause();

        // Relies on onCreate having created the manager, since the result is used without a null
        // check.
        getBillingManager().queryInventory();
    }

    /**
     * Linear search comparing product ids without regard to case; returns null when details are
     * not loaded or no id matches.
     */
    public ProductDetails findProductDetails(String sku) {

        if (productDetails == null || productDetails.isEmpty()) {
            return null;
        }

        for (ProductDetails info : (List<ProductDetails>) productDetails) {
            if (info.getProductId().equalsIgnoreCase(sku)) {
                return info;
            }
        }

        return null;
    }

    /**
     * Walks each offer and its pricing phases in order and returns the formatted price of the
     * first phase whose micros amount is positive. For example, phases [0 trial, 4990000 monthly]
     * yield the monthly price. Returns null if every phase is free.
     */
    protected final String getRecurringPrice(ProductDetails info) {
        // Get recurring price
        List<ProductDetails.SubscriptionOfferDetails> recurringDetails = info.getSubscriptionOfferDetails();

        for (ProductDetails.SubscriptionOfferDetails recurring : recurringDetails) {
            // Also consider there may be free trial, so we have to find the pricing phase with non-zero price
            List<ProductDetails.PricingPhase> phases = recurring.getPricingPhases().getPricingPhaseList();

            for (ProductDetails.PricingPhase phase : phases) {
                if (phase.getPriceAmountMicros() > 0) {
                    // Found one, just return it
                    return phase.getFormattedPrice();
                }
            }
        }

        return null;
    }

    public String getFirstPurchaseSku() {
        Purchase purchase = getFirstPurchase();
        return purchase == null ? null : getFirstSku(purchase);
    }

    public Purchase getFirstPurchase() {

        // Null-safe through getPurchaseCount, so a null or empty list gives null.
        if (getPurchaseCount() == 0) {
            return null;
        } else {
            return (Purchase) purchases.get(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the billing manager
        billingManager = new BillingManager(this, this);
    }

    protected Purchase getPurchase(int index) {
        // index + 1 <= size means index < size; with two purchases, indices 0 and 1 return a
        // purchase and 2 returns null.
        if (getPurchaseCount() > 0 && index + 1 <= purchases.size()) {
            return (Purchase) purchases.get(index);
        } else {
            return null;
        }
    }

    /**
     * Without consider, the result is true whenever at least one purchase is stored. With
     * consider, a stored purchase counts only if the PrefsHelper ads preference also says so. With
     * no purchases, the result is false either way.
     */
    public boolean hasPurchase(boolean consider) {
        boolean result = false;

        if (getPurchaseCount() > 0) {
            result = true;

            if (consider) {
                PrefsHelper pref = PrefsHelper.getInstance(this);
                result = pref.isNotShowAdsAnyway();
            }
        }

        return result;
    }

    private String getFirstSku(Purchase purchase) {
        // Only the first product id is returned, even for a purchase holding several products.
        return (String) purchase.getProducts().get(0);
    }

    @Override
    public void onSetupFinished() {
        // Product details are queried only after the billing setup reports completion.
        queryProductDetails();
    }

    @Override
    public BillingManager getBillingManager() {
        return billingManager;
    }

    public int getPurchaseCount() {
        return purchases != null ? purchases.size() : 0;
    }

    protected final boolean hasProductDetails() {
        return productDetails != null && !productDetails.isEmpty();
    }

    @Override
    public void onPurchasesVerified(List purchases) {
        setPurchases(purchases);
    }

}
