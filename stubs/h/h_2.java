// Stand-in for the Google Play Billing library's query-purchases parameters
// (QueryPurchasesParams), under the obfuscated names BillingManager uses.
package h;

public final class h_2
{
    private final String productType;

    private h_2(String productType)
    {
        this.productType = productType;
    }

    public static Builder a()
    {
        return new Builder();
    }

    public String getProductType()
    {
        return productType;
    }

    public static final class Builder
    {
        private String productType;

        /** Product type of the purchases to list ("inapp"). */
        public Builder b(String productType)
        {
            this.productType = productType;
            return this;
        }

        public h_2 a()
        {
            if (productType == null)
                throw new IllegalArgumentException("product type is required");
            return new h_2(productType);
        }
    }
}
