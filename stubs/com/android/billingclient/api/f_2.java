// Stand-in for the Google Play Billing library's product details query parameters
// (QueryProductDetailsParams and its Product), under the obfuscated names BillingManager uses.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class f_2
{
    private final List<b_2> products;

    private f_2(List<b_2> products)
    {
        this.products = products;
    }

    public static Builder a()
    {
        return new Builder();
    }

    List<b_2> products()
    {
        return products;
    }

    public static final class Builder
    {
        private List<b_2> products;

        /** The products to look up. */
        public Builder b(List<b_2> products)
        {
            this.products = products;
            return this;
        }

        public f_2 a()
        {
            // Unlike the library, whose build refuses products of different types in one query,
            // any mix of types is accepted here.
            if (products == null || products.isEmpty())
                throw new IllegalArgumentException("no products to query");
            return new f_2(Collections.unmodifiableList(new ArrayList<>(products)));
        }
    }

    /** One product of the query: id and type ("inapp"). */
    public static final class b_2
    {
        final String productId;
        final String productType;

        private b_2(String productId, String productType)
        {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder a()
        {
            return new Builder();
        }

        public static final class Builder
        {
            private String productId;
            private String productType;

            public Builder b(String productId)
            {
                this.productId = productId;
                return this;
            }

            public Builder c(String productType)
            {
                this.productType = productType;
                return this;
            }

            public b_2 a()
            {
                if (productId == null || productType == null)
                    throw new IllegalArgumentException("product id and type are required");
                return new b_2(productId, productType);
            }
        }
    }
}
