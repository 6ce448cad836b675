/*
 * Supplies the two subscription products, monthly and yearly, for a product details query.
 */
package tw.mivetra.easyreader.util.billing;

import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Arrays;
import java.util.List;

public abstract class BillingConstants {

	/**
	 * Returns the list of subscription products to query.
	 */
	public static List getSubscriptionProducts() {
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
		return Arrays.asList(
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId("subs_monthly")
						.setProductType("subs")
						.build(),
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId("subs_yearly")
						.setProductType("subs")
						.build()
		);
    }

}
