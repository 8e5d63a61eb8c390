// Stand-in for the Google Play Billing library's client state listener
// (BillingClientStateListener): a(result) when set up, b() when disconnected.
package h;

public interface d_2
{
    void a(com.android.billingclient.api.d_2 result);

    void b();
}
