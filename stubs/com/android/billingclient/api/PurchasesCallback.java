// Stand-in for the Google Play Billing library's purchases response listener (the callback of
// a_2.e).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesCallback
{
    void onPurchases(d_2 result, List<Purchase> purchases);
}
