// Stand-in for the Google Play Billing library's acknowledge-purchase parameters
// (AcknowledgePurchaseParams), under the obfuscated names BillingManager uses.
package h;

public final class a_2
{
    private final String purchaseToken;

    private a_2(String purchaseToken)
    {
        this.purchaseToken = purchaseToken;
    }

    public static Builder b()
    {
        return new Builder();
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public static final class Builder
    {
        private String purchaseToken;

        /** Token of the purchase to acknowledge. */
        public Builder b(String purchaseToken)
        {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public a_2 a()
        {
            if (purchaseToken == null)
                throw new IllegalArgumentException("purchase token is required");
            return new a_2(purchaseToken);
        }
    }
}
