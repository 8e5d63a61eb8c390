// Stand-in for the Google Play Billing library's purchase flow parameters (BillingFlowParams and
// its per-product parameters), under the obfuscated names BillingManager uses.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class c_2
{
    private final List<b_2> products;

    private c_2(List<b_2> products)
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

        /** The products to buy. */
        public Builder b(List<b_2> products)
        {
            this.products = products;
            return this;
        }

        public c_2 a()
        {
            if (products == null || products.isEmpty())
                throw new IllegalArgumentException("no products to buy");
            return new c_2(Collections.unmodifiableList(new ArrayList<>(products)));
        }
    }

    /** One product of the flow, named by its details. */
    public static final class b_2
    {
        final e_2 details;

        private b_2(e_2 details)
        {
            this.details = details;
        }

        public static Builder a()
        {
            return new Builder();
        }

        public static final class Builder
        {
            private e_2 details;

            public Builder b(e_2 details)
            {
                this.details = details;
                return this;
            }

            public b_2 a()
            {
                if (details == null)
                    throw new IllegalArgumentException("product details are required");
                return new b_2(details);
            }
        }
    }
}
