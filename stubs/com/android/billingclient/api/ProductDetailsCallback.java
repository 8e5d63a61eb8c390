// Stand-in for the Google Play Billing library's product details response listener (the callback
// of a_2.d).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsCallback
{
    void onProductDetails(d_2 result, List<e_2> details);
}
