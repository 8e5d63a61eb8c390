// Stand-in for the Google Play Billing library's Purchase, with the obfuscated accessor names
// BillingManager uses: c() state, b() product ids, f() acknowledged, d() token.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase
{
    static final int STATE_PURCHASED = 1;

    private final String productId;
    private final String productType;
    private final String token;
    private final int state;
    private volatile boolean acknowledged;

    Purchase(String productId, String productType, String token)
    {
        this.productId = productId;
        this.productType = productType;
        this.token = token;
        // Always purchased; the library's Purchase can also be pending.
        this.state = STATE_PURCHASED;
    }

    /** Purchase state; 1 is purchased. */
    public int c()
    {
        return state;
    }

    /** Ids of the bought products. */
    public List<String> b()
    {
        return Collections.singletonList(productId);
    }

    /** Whether the purchase has been acknowledged. */
    public boolean f()
    {
        return acknowledged;
    }

    /** Purchase token. */
    public String d()
    {
        return token;
    }

    String productType()
    {
        return productType;
    }

    void acknowledge()
    {
        // Changes this shared object, unlike the library, whose Purchase keeps its original flag.
        acknowledged = true;
    }

    @Override
    public String toString()
    {
        return "Purchase " + productId + " token=" + token + " acknowledged=" + acknowledged;
    }
}
