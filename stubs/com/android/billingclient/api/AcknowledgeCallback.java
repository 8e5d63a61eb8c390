// Stand-in for the Google Play Billing library's acknowledge-purchase response listener (the
// callback of a_2.a).
package com.android.billingclient.api;

public interface AcknowledgeCallback
{
    void onAcknowledged(d_2 result);
}
