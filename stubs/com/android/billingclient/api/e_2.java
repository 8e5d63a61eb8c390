// Stand-in for the Google Play Billing library's product details (ProductDetails with its one-time
// purchase offer), under the obfuscated names BillingManager uses.
package com.android.billingclient.api;

public final class e_2
{
    private final String productId;
    private final String productType;
    private final a_2 offer;

    e_2(String productId, String productType, String formattedPrice)
    {
        this.productId = productId;
        this.productType = productType;
        // The offer is always present here; the library gives none for subscription products.
        this.offer = new a_2(formattedPrice);
    }

    /** The one-time purchase offer. */
    public a_2 a()
    {
        return offer;
    }

    /** Product id. */
    public String b()
    {
        return productId;
    }

    String productType()
    {
        return productType;
    }

    /** A one-time purchase offer. */
    public static final class a_2
    {
        private final String formattedPrice;

        a_2(String formattedPrice)
        {
            this.formattedPrice = formattedPrice;
        }

        /** Price as shown to the user. */
        public String a()
        {
            return formattedPrice;
        }
    }
}
