// Stand-in for the Google Play Billing client (BillingClient and its builder), under the
// obfuscated names BillingManager uses. It connects at once, lists "full_version" with a price and
// takes no payment: a purchase flow answers "canceled". The only way to own a product is the test
// hook markProductBoughtForTest; the purchase is then reported to the purchases-updated listeners
// and by later purchase queries, unacknowledged until acknowledged through a(...).
// All callbacks run on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class a_2
{
    private static final String TAG = "BillingStandIn";

    /** What the store sells: product id, product type, price as shown. */
    private static final String[][] CATALOG = { { "full_version", "inapp", "US$4.99" } };

    // The store account of one application: what it owns and its live clients. A client built
    // for another application (a new test's) starts a new, empty account.
    private static final Object lock = new Object();
    private static Context accountOwner;
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final List<a_2> clients = new ArrayList<>();
    private static int tokenCounter = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final h.g_2 purchasesListener;
    private volatile boolean connected = false;

    private a_2(Context context, h.g_2 purchasesListener)
    {
        this.purchasesListener = purchasesListener;
        synchronized (lock)
        {
            bindAccount(context);
            clients.add(this);
        }
    }

    /** Starts building a client for the context. */
    public static Builder c(Context context)
    {
        return new Builder(context);
    }

    /**
     * For tests only: the user of the context's application has bought the product. The purchase
     * goes, unacknowledged, to the purchases-updated listener of every client of that application
     * (on the main looper) and is listed by later purchase queries. Buying an owned product again
     * does nothing.
     */
    public static void markProductBoughtForTest(Context context, String productId)
    {
        String[] entry = findInCatalog(productId);
        if (entry == null)
            throw new IllegalArgumentException("not sold by the billing stand-in: " + productId);

        Purchase purchase;
        List<a_2> receivers;
        synchronized (lock)
        {
            bindAccount(context);
            if (owned.containsKey(productId))
            {
                Log.i(TAG, "markProductBoughtForTest: " + productId + " is already owned");
                return;
            }
            tokenCounter++;
            purchase = new Purchase(productId, entry[1], "stand-in-token-" + productId + "-" + tokenCounter);
            owned.put(productId, purchase);
            receivers = new ArrayList<>(clients);
        }

        Log.i(TAG, "markProductBoughtForTest: " + purchase);
        final List<Purchase> update = Collections.singletonList(purchase);
        for (a_2 client : receivers)
            client.mainHandler.post(() -> client.purchasesListener.a(new d_2(d_2.OK), update));
    }

    /** Starts the connection; the listener hears the outcome on the main looper. */
    public void f(h.d_2 stateListener)
    {
        // Connected is set before the listener is even posted, so a query made straight after this
        // call succeeds, while the library's client answers such early calls with a disconnected
        // result until setup finishes.
        connected = true;
        Log.d(TAG, "startConnection: connected");
        mainHandler.post(() -> stateListener.a(new d_2(d_2.OK)));
    }

    /** Looks up the details of the products the store sells among those asked for. */
    public void d(f_2 params, ProductDetailsCallback callback)
    {
        if (!connected)
        {
            mainHandler.post(() -> callback.onProductDetails(new d_2(d_2.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }

        List<e_2> found = new ArrayList<>();
        for (f_2.b_2 product : params.products())
        {
            String[] entry = findInCatalog(product.productId);
            if (entry != null && entry[1].equals(product.productType))
                found.add(new e_2(entry[0], entry[1], entry[2]));
            else
                Log.d(TAG, "queryProductDetails: not sold: " + product.productId + " (" + product.productType + ")");
        }

        Log.d(TAG, "queryProductDetails: " + found.size() + " of " + params.products().size() + " product(s) found");
        mainHandler.post(() -> callback.onProductDetails(new d_2(d_2.OK), found));
    }

    /** Lists the owned purchases of the product type. */
    public void e(h.h_2 params, PurchasesCallback callback)
    {
        if (!connected)
        {
            mainHandler.post(() -> callback.onPurchases(new d_2(d_2.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }

        List<Purchase> found = new ArrayList<>();
        synchronized (lock)
        {
            for (Purchase purchase : owned.values())
            {
                if (purchase.productType().equals(params.getProductType()))
                    found.add(purchase);
            }
        }

        Log.d(TAG, "queryPurchases " + params.getProductType() + ": " + found);
        mainHandler.post(() -> callback.onPurchases(new d_2(d_2.OK), found));
    }

    /** Acknowledges the owned purchase with the token. */
    public void a(h.a_2 params, AcknowledgeCallback callback)
    {
        String token = params.getPurchaseToken();
        Purchase match = null;
        if (connected)
        {
            synchronized (lock)
            {
                for (Purchase purchase : owned.values())
                {
                    if (purchase.d().equals(token))
                        match = purchase;
                }
                if (match != null)
                    match.acknowledge();
            }
        }

        final int code = !connected ? d_2.SERVICE_DISCONNECTED : (match != null ? d_2.OK : d_2.ITEM_NOT_OWNED);
        Log.i(TAG, "acknowledgePurchase " + token + ": " + (match != null ? "acknowledged " + match : "not acknowledged, code " + code));
        mainHandler.post(() -> callback.onAcknowledged(new d_2(code)));
    }

    /**
     * Launches the purchase flow. No payment is taken: the answer is "canceled" (or "already
     * owned"), returned and also given to the purchases-updated listener, with no purchase.
     */
    public d_2 b(Activity activity, c_2 params)
    {
        // The activity is never used; the library would open its purchase screen on it.
        int code = d_2.USER_CANCELED;
        List<String> ids = new ArrayList<>();
        synchronized (lock)
        {
            for (c_2.b_2 product : params.products())
            {
                ids.add(product.details.b());
                if (owned.containsKey(product.details.b()))
                    code = d_2.ITEM_ALREADY_OWNED;
            }
        }
        if (!connected)
            code = d_2.SERVICE_DISCONNECTED;

        Log.i(TAG, "launchBillingFlow " + ids + ": no payment in the stand-in, answered with code " + code);
        final d_2 result = new d_2(code);
        mainHandler.post(() -> purchasesListener.a(result, null));
        return result;
    }

    private static String[] findInCatalog(String productId)
    {
        for (String[] entry : CATALOG)
        {
            if (entry[0].equals(productId))
                return entry;
        }
        return null;
    }

    /** Must hold lock. */
    private static void bindAccount(Context context)
    {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (application != accountOwner)
        {
            accountOwner = application;
            owned.clear();
            clients.clear();
        }
    }

    public static final class Builder
    {
        private final Context context;
        private h.g_2 purchasesListener;

        private Builder(Context context)
        {
            this.context = context;
        }

        /** The listener for purchase updates. */
        public Builder c(h.g_2 purchasesListener)
        {
            this.purchasesListener = purchasesListener;
            return this;
        }

        /** Enables pending purchases; the stand-in has none, every purchase completes at once. */
        public Builder b()
        {
            return this;
        }

        public a_2 a()
        {
            // Only the listener is checked here; the library's build also throws when
            // enablePendingPurchases was not called on the builder.
            if (purchasesListener == null)
                throw new IllegalArgumentException("a purchases-updated listener is required");
            return new a_2(context, purchasesListener);
        }
    }
}
