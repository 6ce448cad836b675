/*
 * Stand-in (stubs/) for the Play store behind the billing stand-in (com.android.billingclient.api):
 * the purchases it reports as owned. There are none, ever, unless a test adds one here by code;
 * the app never calls this class.
 */
package stubs.billing;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public final class StandInPlayStore {
    private static final List<Purchase> OWNED = new ArrayList<>();

    private StandInPlayStore() {
    }

    public static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(OWNED);
    }

    /** For tests only: the purchases the store reports from now on (an empty list: none). */
    public static synchronized void setOwnedPurchasesForTest(List<Purchase> purchases) {
        OWNED.clear();
        OWNED.addAll(purchases);
    }
}
