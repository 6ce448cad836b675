/*
 * Wraps the Play Billing client for subscription purchases. Construction builds the client and
 * connects. When setup succeeds, the listener's onSetupFinished is called and owned subscriptions
 * are queried. Each result is signature-checked with the key from AppUtils.getPluginKey, verified
 * purchases that are not yet acknowledged are acknowledged, and the verified list goes to
 * onPurchasesVerified on the UI thread. Purchases finished through launchPurchaseFlow arrive in
 * onPurchasesUpdated and reach onInventoryUpdated without that check. Public requests pass through
 * runWhenConnected, which runs them at once while connected is set, or after a fresh connection
 * succeeds.
 */
package tw.mivetra.easyreader.util.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.log.AppLogger;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to 
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {

	// Whether the billing service is currently connected
	private boolean connected;
	/**
	 * Built lazily by getBillingClient and set back to null by destroy when the client was ready,
	 * so the next access builds a new one.
	 */
	private BillingClient billingClient = null;
	/**
	 * Once destroy sets this, getBillingClient still builds a client on demand but no longer
	 * starts a connection for it.
	 */
	private boolean destroyed = false;

	// Holds the verified purchases
	private final List verifiedPurchases = new ArrayList<>();

	// Update listeners
	private final BillingUpdatesListener listener;
	private final Activity activity;
	/**
	 * Read from AppUtils.getPluginKey and given to Security.verifyPurchase for every purchase
	 * signature.
	 */
	private final String publicKey;

	/**
	 * onInventoryUpdated gets the raw purchase list from the billing flow, while
	 * onPurchasesVerified gets only signature-checked purchases from a query, on the UI thread.
	 */
	public interface BillingUpdatesListener {
		/**
		 * Called when the activity has received information that the inventory has been updated.
		 */
		void onInventoryUpdated(List purchases);

		/**
		 * Called when purchases have been verified.
		 */
		void onPurchasesVerified(List purchases);

		/**
		 * Called when a billing setup is finished.
		 */
		void onSetupFinished();
	}

	private BillingClient getBillingClient() {
		if (billingClient == null) {
			// The field is assigned before startConnection runs because startConnection calls
			// getBillingClient itself; that nested call then returns this client instead of
			// building another.
			billingClient = BillingClient.newBuilder(activity)
					.enablePendingPurchases()
					.setListener(this)
					.build();

			if (!destroyed) {
			    // start connection and query info when getting billing client
				startConnection(this::onSetupSuccessful);
			}

		}
		return billingClient;
    }

	/**
	 * Handler to billing updates.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
		// Only OK forwards the purchases, and they are unverified; cancellation and every other
		// code are only logged, so the listener hears nothing.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			AppLogger.logInfo("BillingManager", "Update inventory was successful.");
			listener.onInventoryUpdated(purchases);
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			AppLogger.logInfo("BillingManager",
					"onPurchasesUpdated() - user cancelled the purchase flow - skipping");
		} else {
			AppLogger.logWarn("BillingManager", "onPurchasesUpdated() got unknown resultCode: %s", billingResult.getResponseCode());
		}
	}

	/**
	 * An IOException from the check counts as a bad signature, so that purchase is skipped rather
	 * than the whole query failing.
	 */
	private boolean verifySignature(String signedData, String signature) {
		try {
            return Security.verifyPurchase(publicKey, signedData, signature);
		} catch (IOException e) {
			AppLogger.logException("BillingManager", e, "Got an exception trying to validate a purchase");
			return false;
		}
	}

	public boolean isResultOk(final BillingResult billingResult) {
		return billingResult != null
				&& billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
	}

	/**
	 * Handle a purchase.
	 */
	private void acknowledgePurchase(Purchase purchase) {
		AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();
		// The result is only logged; a failed acknowledgement leaves the purchase unacknowledged,
		// so the next successful query acknowledges it again.
		getBillingClient().acknowledgePurchase(params, result -> BillingManager.logAcknowledgement(result));
	}

	/**
	 * Check if subscriptions are supported.
	 */
	public boolean areSubscriptionsSupported2() {
        BillingResult responseCode = getBillingClient().isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (!isResultOk(responseCode)) {
			AppLogger.logWarn("BillingManager", "areSubscriptionsSupported() got an error response: %s", responseCode.getResponseCode());
        }
        return isResultOk(responseCode);
	}

	/**
	 * Clean up billing manager resources.
	 */
	public void destroy() {
        AppLogger.logInfo("BillingManager", "Destroying the manager.");
		// Set first so that a later getBillingClient call does not start a connection.
		destroyed = true;
		// The client is ended and dropped only when it reports ready; otherwise the field keeps
		// the existing client.
		if (billingClient != null && billingClient.isReady()) {
			billingClient.endConnection();
			billingClient = null;
		}
	}

	/**
	 * Launch a purchase flow.
	 */
	public void launchPurchaseFlow(final ProductDetails productDetails, final Purchase oldSub) {
        // Wrapped in a Runnable so the flow can wait until a reconnect finishes.
        Runnable purchaseFlowRequest = () -> launchBillingFlow(oldSub, productDetails);
		runWhenConnected(purchaseFlowRequest);
	}

	public BillingManager(Activity activity, BillingUpdatesListener listener) {
		// Start setup. This is asynchronous and the specified listener will be called
		// once setup completes.
		AppLogger.logInfo("BillingManager", "Creating Billing client.");
		// The fields are set before getBillingClient because its setup callback later reads
		// listener and activity.
		this.activity = activity;
		this.publicKey = AppUtils.getPluginKey(activity);
		this.listener = listener;
		getBillingClient();
        AppLogger.logInfo("BillingManager", "Starting setup.");
	}

	private void onSetupSuccessful() {
		// The listener hears of setup before the query; connected is already true here, so
		// queryInventory runs the query right away.
		listener.onSetupFinished();
		AppLogger.logInfo("BillingManager", "Setup successful. Querying inventory.");
		queryInventory();
	}

	/**
	 * Launch the billing flow.
	 *
     * @param oldSkuPurchase The old purchase that is being replaced or upgraded.
	 */
	private void launchBillingFlow(Purchase oldSkuPurchase, ProductDetails productDetails) {
        AppLogger.logInfo("BillingManager", "Launching in-app purchase flow. Replace old Product? %s",
                (oldSkuPurchase != null));

        // A single-product flow; the offer token comes from the product's first subscription
        // offer.
        List productDetailsParamsList = Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(getOfferToken(productDetails))
                        .build()
        );

        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);

        BillingFlowParams.SubscriptionUpdateParams.Builder updateParamsBuilder =
                BillingFlowParams.SubscriptionUpdateParams.newBuilder();

        // Specify the SubscriptionUpdateParams only in the case of upgrades or downgrades.
        if (oldSkuPurchase != null) {
            updateParamsBuilder.setOldPurchaseToken(oldSkuPurchase.getPurchaseToken()); // oldSkuPurchase is type Purchase
            // WITH_TIME_PRORATION switches plans at once and credits the unused time of the old
            // subscription toward the new one.
            updateParamsBuilder.setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION);
            billingFlowParamsBuilder.setSubscriptionUpdateParams(updateParamsBuilder.build());
        }

        BillingFlowParams billingFlowParams = billingFlowParamsBuilder
                .build();
        // The returned result is not checked; the outcome of the purchase arrives later in
        // onPurchasesUpdated.
        getBillingClient().launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Connects and runs executeOnSuccess only when setup returns OK; on any other code the
     * runnable is neither run nor kept, so the request it carries is dropped.
     */
    private void startConnection(Runnable executeOnSuccess) {
		getBillingClient().startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult setupToBillingResponse) {
				AppLogger.logInfo("BillingManager", "Setup finished. Response code: %s", setupToBillingResponse.getResponseCode());

				if (setupToBillingResponse.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// The billing client is ready.
					connected = true;
					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				}

			}
			@Override
			public void onBillingServiceDisconnected() {
				// Only the flag is cleared; the next runWhenConnected call starts a new
				// connection.
				connected = false;
			}
		});
	}

	/**
	 * v1 is the start time from querySubscriptions; for example, a start of 1000 and a callback at
	 * 1250 logs 250ms.
	 */
	private void onSubscriptionsQueried(long v1, BillingResult subscriptionQueryResult, List res) {
        final PurchasesResult purchasesResult = new PurchasesResult(subscriptionQueryResult, res);
        long v2 = TimeUtils.getCurrentTimeMillis();
        AppLogger.logDebug("BillingManager", "Querying subscriptions elapsed time: " + (v2 - v1) + "ms");

        if (isResultOk(subscriptionQueryResult)) {
            AppLogger.logDebug("BillingManager", "Querying subscriptions result res: " + res.size());
        } else {
            AppLogger.logError("BillingManager", "Got an error response trying to query subscription purchases");
        }
        // The result is passed on even when it is an error; handlePurchasesResult then logs it and
        // leaves the verified list as it was.
        handlePurchasesResult(purchasesResult);
    }

	private static void logAcknowledgement(BillingResult result) {
		AppLogger.logInfo("BillingManager", "Acknowledging purchase result code: %s", result.getResponseCode());
	}

	/**
	 * Returns true only when the purchase was verified and added, which is what lets the caller
	 * acknowledge it.
	 */
	private boolean addVerifiedPurchase(Purchase purchase) {
		if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
			AppLogger.logWarn("BillingManager", "Got a purchase: " + purchase +
					"; but signature is bad. Skipping...");
			return false;
		}

		AppLogger.logInfo("BillingManager", "Got a verified purchase: %s", purchase);
		verifiedPurchases.add(purchase);

		return true;
	}

	private void querySubscriptions() {
        final long queryStartTime = TimeUtils.getCurrentTimeMillis();
        // When subscriptions are unsupported, a null result is passed on; it is logged with code
        // -1 and never reaches the listener.
        if (areSubscriptionsSupported2()) {
			getBillingClient().queryPurchasesAsync(
					QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
					(billingResult, allPurchaseList) -> {
				onSubscriptionsQueried(queryStartTime, billingResult, allPurchaseList);
			});
        } else {
            AppLogger.logDebug("BillingManager", "Skipped subscription purchases query since they are not supported");
            handlePurchasesResult(null);
        }
    }

	public void queryInventory() {
		Runnable queryRequest = this::querySubscriptions;
		runWhenConnected(queryRequest);
	}

	/**
	 * Query product details
	 */
	public void queryProductDetails(List productIds, ProductDetailsResponseListener listener) {
        Runnable queryRequest = () -> queryProductDetailsAsync(productIds, listener);
		runWhenConnected(queryRequest);
	}

	private void queryProductDetailsAsync(List productIds, ProductDetailsResponseListener listener) {
		QueryProductDetailsParams.Builder builder =
				QueryProductDetailsParams.newBuilder();
		builder.setProductList(productIds);

		getBillingClient().queryProductDetailsAsync(builder.build(), listener);
    }

	/**
	 * When connected, the request runs synchronously on the calling thread; otherwise it runs from
	 * the setup callback once a new connection succeeds.
	 */
	private void runWhenConnected(Runnable executeOnConnected) {
		if (connected) {
			executeOnConnected.run();
		} else {
			// If billing service was disconnected, try to reconnect.
            startConnection(executeOnConnected);
        }
    }

	private void handlePurchasesResult(PurchasesResult purchasesResult) {
		if (purchasesResult != null
				&& isResultOk(purchasesResult.getBillingResult())) {
			AppLogger.logInfo("BillingManager", "Query inventory was successful.");
			// Cleared only on a successful result, so a failed query keeps the previous verified
			// list.
			verifiedPurchases.clear();

			for (Purchase purchase : (List<Purchase>)purchasesResult.getPurchasesList()) {
				// The && order verifies first, so a purchase with a bad signature is never
				// acknowledged.
				if (addVerifiedPurchase(purchase) && !purchase.isAcknowledged()) {
					// Acknowledge purchase
					acknowledgePurchase(purchase);
				}
			}

			// Report purchase back to main thread
			activity.runOnUiThread(this::notifyPurchasesVerified);
		} else {
            AppLogger.logWarn("BillingManager", "Billing client was null or result code (%s) was bad - quitting",
					(purchasesResult == null ? -1 : purchasesResult.getBillingResult().getResponseCode()));
		}
	}

	/**
	 * Takes the token of the first subscription offer; the product must have at least one offer,
	 * or get(0) throws.
	 */
	private String getOfferToken(final ProductDetails productDetails) {
		List list = productDetails.getSubscriptionOfferDetails();
		return ((ProductDetails.SubscriptionOfferDetails) list.get(0)).getOfferToken();
	}

	private void notifyPurchasesVerified() {
		// Report purchase back to main thread
		listener.onPurchasesVerified(verifiedPurchases);
	}

}
