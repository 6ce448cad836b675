/*
 * Base activity that keeps the user's subscription purchases and the subscription sku details, and
 * drives the dialogs to subscribe, manage or change a plan. onCreate builds a BillingManager with
 * this activity as its listener. onBillingReady starts the sku query, whose successful result
 * fills skuDetails, and the purchase callbacks fill purchases through setPurchases. Bus events
 * arrive only between onResume and onPause, and carry dialog answers to onConfirmResult and
 * onSubsTypeSelected. Those methods end in ToolUtils.manageSubscription or initiatePurchaseFlow.
 * Most methods look only at the first purchase in the list.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.databinding.ViewDataBinding;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.squareup.otto.Subscribe;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.base.BaseActivity;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialogNew;
import tw.mivetra.easyreader.ui.dialog.MsgDialog;
import tw.mivetra.easyreader.ui.dialog.SubsDialog;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.billing.BillingConstants;
import tw.mivetra.easyreader.util.billing.BillingManager;
import tw.mivetra.easyreader.util.billing.BillingProvider;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;

public abstract class BillingActivityV2<T extends ViewDataBinding> extends BaseActivity<T>
		implements BillingManager.BillingUpdatesListener, BillingProvider {

	private List<Purchase> purchases = null;
	private List<SkuDetails> skuDetails = null;
	private BusEventListener busListener;
	private BillingManager billingManager;
	/**
	 * Posts the delayed welcome dialog after a first purchase; its callback runs
	 * handleWelcomeMessage.
	 */
	private final Handler welcomeHandler = new Handler(msg -> handleWelcomeMessage(msg));

	@SuppressWarnings("unused")
	private class BusEventListener {

		@Subscribe
		public void onEvent(ConfirmResultEvent.Result r) {
			onConfirmResult(r);
		}

		@Subscribe
		public void onSelectedSubsType(SubsDialog.Result r) {
			onSubsTypeSelected(r);
		}

	}

	/**
	 * Returns true in both branches, which marks the message as handled.
	 */
	private boolean handleWelcomeMessage(Message msg) {
		if (isFinishing()) {
			// Activity 已關閉，不顯示 dialog
			return true;
		}
		new MsgDialog().show(getFragmentMgr(), getString(R.string.msg_welcome_subscribed));
		return true;
	}

	/**
	 * Replaces skuDetails only when the result is OK and the list is non-empty, so a failed or
	 * empty query keeps the previous details.
	 */
	private void storeSkuDetails(BillingManager bm, BillingResult br, List list) {
		if (bm.isResultOk(br) && list != null && !list.isEmpty()) {
			skuDetails = list;
		}

	}

	/**
	 * Queries the subscription sku details and keeps them when the query succeeds.
	 */
	private void querySkuDetails() {
		BillingManager bm = getBillingManager();
		if (bm == null) {
			return;
		}

		bm.querySkuDetailsAsync(BillingConstants.getSkuList(),
				(br, list) -> storeSkuDetails(bm, br, list)
		);
	}

	/**
	 * A null or empty list also clears the misc-feature preference.
	 */
	private synchronized void setPurchases(List<Purchase> p) {
		purchases = p;
		if (p == null || p.isEmpty()) {
			PrefsUtils.setMiscFeature(this, null);
		}
	}

	@Override
	public void onPurchasesRestored(List<Purchase> purchases) {
		setPurchases(purchases);
	}

	@Override
	protected void onReturnedFromPause(boolean restore) {
		super.onReturnedFromPause(restore);

		// Purchases are queried again only when restore is true; the results come back through the
		// listener callbacks.
		if (!restore) {
			return;
		}

		// refresh the purchases
		getBillingManager().queryPurchases();
	}

	/**
	 * Stores the updated purchases and welcomes the user when a purchase shows up for the first time.
	 */
	@Override
	public void onPurchasesUpdated(List<Purchase> purchases) {
		// Must be read before setPurchases replaces the list: none before and one after shows the
		// welcome 500 ms later, while one before and one after shows nothing.
		boolean noPurchase = !hasPurchase();
		setPurchases(purchases);

		if (purchases != null && !purchases.isEmpty() && noPurchase) {
			welcomeHandler.sendMessageDelayed(Message.obtain(welcomeHandler), 500);
		}
	}

	/**
	 * The price suffix is "/ " plus the price when sku details are known, otherwise empty; an
	 * auto-renewing plan formats it into the month or year string, and a cancelled plan uses a
	 * fixed string. No purchase, or any other sku, gives the plain ad-free title.
	 */
	protected String getAdFreeTitle() {
		if (hasPurchase()) {
			Purchase purchase = getFirstPurchase();
			SkuDetails sd = findSkuDetails(purchase.getSku());
			String retval = "";

			if (sd == null) {
				retval = "";
			} else {
				retval = "/ " + sd.getPrice();
			}

			if (purchase.getSku().equalsIgnoreCase("subs_monthly")) {

				if (purchase.isAutoRenewing()) {
					retval = getString(R.string.nav_menu_adfree_sbus_month, retval);
				} else {
					retval = getString(R.string.nav_menu_adfree_sbus_cancelled_month);
				}

				return retval;
			} else if (purchase.getSku().equalsIgnoreCase("subs_yearly")) {
				if (purchase.isAutoRenewing()) {
					retval = getString(R.string.nav_menu_adfree_subs_year, retval);
				} else {
					retval = getString(R.string.nav_menu_adfree_subs_cancelled_year);
				}

				return retval;
			}
		}

		return getString(R.string.nav_menu_adfree);
	}

	public int getPurchaseCount() {
		return purchases != null ? purchases.size() : 0;
	}

	/**
	 * The codes match the ones passed to ConfirmDialogNew in showSubscriptionDialog.
	 */
	protected final void onConfirmResult(ConfirmResultEvent.Result result) {
		// 13007: manage or change subscription, 13015: subscription explanation
		if (result.requestCode == 13007) {
			if (result.confirmed) {
				// open the subscription management of the purchased sku
				String purchasedSku = getPurchasedSku();
				ToolUtils.manageSubscription(this, purchasedSku);
			} else if (!result.dismissed) {
				new SubsDialog().show(getFragmentMgr());
			}
		} else if (result.requestCode == 13015) {
			if (result.confirmed) {
				new SubsDialog().show(getFragmentMgr());
			}
		}
	}

	/**
	 * Example: an auto-renewing subs_monthly with subs_yearly picked passes the monthly purchase
	 * along with the yearly details; picking the same auto-renewing sku does nothing; a cancelled
	 * purchase is dropped and a plain purchase flow starts.
	 */
	protected final void onSubsTypeSelected(SubsDialog.Result result) {
		boolean canBuy = result != null && result.sku != null;

		if (!canBuy || skuDetails == null || skuDetails.isEmpty()) {
			new MsgDialog().show(getFragmentMgr(), getString(R.string.msg_subs_unexpected_error));
			return;
		}

		SkuDetails sd = findSkuDetails(result.sku);

		if (sd == null) {
			new MsgDialog().show(getFragmentMgr(), getString(R.string.msg_subs_unexpected_error));
			return;
		}

		Purchase purchase = null;

		if (hasPurchase()) {
			purchase = getFirstPurchase();   // preUpgrade if needed
		}

		String purchasedSku = getPurchasedSku();

		if (result.sku.equals(purchasedSku) && purchase != null) {
			if (purchase.isAutoRenewing()) {
				return;
			}
		}

		if (purchase != null) {
			if (!purchase.isAutoRenewing()) {
				purchase = null; // not preUpgrade
			}
		}

		getBillingManager().initiatePurchaseFlow(sd, purchase);
	}

	/**
	 * Case-insensitive linear search; returns null when no details are loaded or none match.
	 */
	@Override
	public SkuDetails findSkuDetails(String sku) {

		if (skuDetails != null && !skuDetails.isEmpty()) {
			for (SkuDetails sd : skuDetails) {
				if (sd.getSku().equalsIgnoreCase(sku)) {
					return sd;
				}
			}
		}

		return null;
	}

	/**
	 * Shows the current subscription with manage and update options,
	 * or the subscription explanation when nothing is subscribed.
	 */
	protected final void showSubscriptionDialog() {
		BillingManager bm = getBillingManager();
		if (!bm.areSubscriptionsSupported()) {
			new MsgDialog().show(getFragmentMgr(), getString(R.string.msg_subs_not_supported));
			return;
		}

		if (skuDetails == null || skuDetails.isEmpty()) {
			new MsgDialog().show(getFragmentMgr(), getString(R.string.msg_subs_unexpected_error));
			return;
		}

		SkuDetails monthly = findSkuDetails("subs_monthly");
		SkuDetails yearly = findSkuDetails("subs_yearly");

		if (monthly == null || yearly == null) {
			new MsgDialog().show(getFragmentMgr(), getString(R.string.msg_subs_unexpected_error));
			return;
		}

		// Checked in order: support, loaded details, both known skus, then at most one purchase.
		int count = getPurchaseCount();

		if (count > 1) {
			new MsgDialog().show(getFragmentMgr(), getString(R.string.msg_subs_more_than_one));
			return;
		}

		if (hasPurchase()) {
			Purchase purchase = getFirstPurchase();
			// Any sku other than subs_yearly uses the monthly price.
			SkuDetails detail = purchase.getSku().equals("subs_yearly") ? yearly : monthly;
			String text = "/ " + detail.getPrice() + " " + getString(R.string.subscription_subscribed);
			String cancelledText = "/ " + detail.getPrice() + " " + getString(R.string.subscription_cancelled);
			text = purchase.isAutoRenewing() ? text : cancelledText;

			String type = getString(R.string.subscription_monthly, text);

			if (purchase.getSku().equals("subs_yearly")) {
				type = getString(R.string.subscription_yearly, text);
			}

			// An active plan fills the message with the label, the price, a per-year or per-month
			// word and the price again; a cancelled plan gets only the label.
			String request = purchase.isAutoRenewing() ?
					getString(R.string.subscription_subscribed_msg, type
							, detail.getPrice(), purchase.getSku().equals("subs_yearly") ? "每年" : "每月", detail.getPrice())
					: getString(R.string.subscription_cancelled_msg, type);

			ConfirmDialogNew.newInstanceFull(request,
					null, R.string.btn_manage, R.string.btn_cancel, R.string.btn_update,
					13007).showIfAbsent(getFragmentMgr());

		} else {
			ConfirmDialogNew.newInstanceWithPositive(getString(R.string.subscription_explain),
					R.string.btn_continue, 13015)
					.showIfAbsent(getFragmentMgr());
		}
	}

	/**
	 * Reads only the first purchase; returns null when there is none.
	 */
	@Override
	public String getPurchasedSku() {
		if (purchases == null || purchases.isEmpty()){
			return null;
		}

		Purchase purchase = purchases.get(0);

		return purchase.getSku();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		busListener = new BusEventListener();

		// The activity is passed as the context and also as the BillingUpdatesListener it
		// implements.
		this.billingManager = new BillingManager(this, this);
	}

	@Override
	protected void onPause() {
		// Unregistering before super.onPause and registering after super.onResume limits events to
		// the foreground.
		BusHelper.getInstance().unregister(this.busListener);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusHelper.getInstance().register(this.busListener);
	}

	@Override
	public boolean hasPurchase() {
		return purchases != null && !purchases.isEmpty();
	}

	@Override
	public Purchase getFirstPurchase() {
		// Null when the list is null or empty.
		return getPurchaseCount() == 0 ? null : purchases.get(0);
	}

	/**
	 * Called when the billing client is ready; queries the sku details.
	 */
	@Override
	public void onBillingReady() {
		// Sku details are requested only once billing is ready.
		querySkuDetails();
	}

	@Override
	public BillingManager getBillingManager() {
		return this.billingManager;
	}
}
