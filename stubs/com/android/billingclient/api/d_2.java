// Stand-in for the Google Play Billing library's result object (BillingResult), under the
// obfuscated name BillingManager uses: b() is the response code.
package com.android.billingclient.api;

public final class d_2
{
    // Response codes of the billing API that the stand-in answers with.
    static final int SERVICE_DISCONNECTED = -1;
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;

    /**
     * Only the code is kept; the library's BillingResult also carries a debug message.
     */
    private final int responseCode;

    d_2(int responseCode)
    {
        this.responseCode = responseCode;
    }

    /** Response code; 0 is OK. */
    public int b()
    {
        return responseCode;
    }

    @Override
    public String toString()
    {
        return "result " + responseCode;
    }
}
