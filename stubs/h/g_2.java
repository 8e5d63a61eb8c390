// Stand-in for the Google Play Billing library's purchases-updated listener
// (PurchasesUpdatedListener): a(result, purchases), purchases may be null.
package h;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface g_2
{
    void a(com.android.billingclient.api.d_2 result, List<Purchase> purchases);
}
