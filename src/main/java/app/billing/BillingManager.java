/*
 * Tracks in-app products and their purchase state, keyed by product id in productMap and seeded
 * with full_version. The constructor builds the client, passing this object (a g_2) to its
 * builder, and connects at once. A connect result with code 0 issues the details query and the
 * purchases query. Their callbacks and the method a update Product entries in place, then hand
 * every product to the ProductsCallback. buyProduct can launch a flow only after the details query
 * has filled in that product's details.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.google.common.collect.x_2;

import h.g_2;
import h.h_2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingManager implements g_2 {
   private static final String TAG;
   private final a_2 billingClient;
   /**
    * True only after a connect result with code 0. It is cleared on a failed result or a
    * disconnect, and buyProduct reads it to decide whether to reconnect.
    */
   private boolean connected = false;
   private final BillingManager.ProductsCallback listener;
   /**
    * Entries are created once and then changed in place, so the values view given to listeners
    * always shows the latest prices and flags.
    */
   private final Map productMap = new HashMap();

   static {
      TAG = "e";
   }

   public BillingManager(Context context, BillingManager.ProductsCallback callback) {
      this.listener = callback;
      // Seeding lets getProduct find full_version before any details arrive; the placeholder price
      // is replaced when the details query returns.
      BillingManager.Product product = new BillingManager.Product("full_version", "$4.99");
      this.productMap.put(product.productId, product);
      a_2 client = a_2.c(context).c(this).b().a();
      this.billingClient = client;
      this.startConnection((BillingManager.ConnectedCallback) null);
   }

   private void startConnection(BillingManager.ConnectedCallback callback) {
      this.billingClient.f(new h.d_2() {
         @Override
         public void a(d_2 result) {
            // Only code 0 counts as connected, and only then are the two queries issued. The
            // optional callback runs once both queries have been started, not once their results
            // come back.
            if (result.b() == 0) {
               Log.d(BillingManager.TAG, "connected");
               BillingManager.this.connected = true;
               BillingManager.this.queryInAppProducts();
               BillingManager.this.queryPurchases();
               if (callback != null) {
                  callback.onConnected();
               }
            } else {
               BillingManager.this.connected = false;
            }

         }

         @Override
         public void b() {
            Log.d(BillingManager.TAG, "disconnected");
            // Clearing the flag makes the next buyProduct start a new connection.
            BillingManager.this.connected = false;
         }
      });
   }

   /**
    * The do-while skips every purchase whose c() is not 1 and returns once the list runs out. Each
    * purchase that is kept marks every id from b() as purchased, and ids missing from productMap
    * are only logged. Example: a purchase with c() of 1 and ids [full_version] sets that entry's
    * purchased flag.
    */
   private void handlePurchases(List purchases) {
      Iterator purchaseIterator = purchases.iterator();

      while (true) {
         Purchase purchase;
         do {
            if (!purchaseIterator.hasNext()) {
               return;
            }

            purchase = (Purchase) purchaseIterator.next();
         } while (purchase.c() != 1);

         Iterator productIterator = purchase.b().iterator();

         while (productIterator.hasNext()) {
            String productId = (String) productIterator.next();
            StringBuilder message = new StringBuilder();
            message.append("Product ");
            message.append(productId);
            message.append(" - purchased.");
            Log.d(TAG, message.toString());
            BillingManager.Product product = this.getProduct(productId);
            if (product != null) {
               product.purchased = true;
            }
         }

         // A purchase whose f() is false is acknowledged with its d(). The outcome is only logged
         // and leaves the purchased flag as already set.
         if (!purchase.f()) {
            h.a_2 params = h.a_2.b().b(purchase.d()).a();
            this.billingClient.a(params, result -> BillingManager.logAcknowledge(result));
         }
      }
   }

   private static void logAcknowledge(d_2 result) {
      StringBuilder message = new StringBuilder();
      message.append("acknowledgePurchase: ");
      message.append(result.b());
      Log.d(TAG, message.toString());
   }

   private void notifyListener() {
      BillingManager.ProductsCallback callback = this.listener;
      if (callback != null) {
         callback.onProductsUpdated(this.productMap.values());
      }

   }

   /**
    * A non-zero code drops the whole batch without notifying. Each entry is matched by b() to an
    * existing product, keeping its purchased flag, or is added as new. The price comes from a() of
    * the offer details, or is empty when there are none.
    */
   private void onProductDetails(d_2 result, List detailsList) {
      if (result.b() == 0) {
         Iterator iterator = detailsList.iterator();

         while (iterator.hasNext()) {
            e_2 details = (e_2) iterator.next();
            e_2.a_2 offerDetails = details.a();
            String productId = details.b();
            String price;
            if (offerDetails != null) {
               price = offerDetails.a();
            } else {
               price = "";
            }

            BillingManager.Product existing = this.getProduct(productId);
            BillingManager.Product product = existing;
            if (existing == null) {
               product = new BillingManager.Product(productId, price);
               this.productMap.put(productId, product);
            }

            product.price = price;
            product.details = details;
            StringBuilder message = new StringBuilder();
            message.append("Product ");
            message.append(product.productId);
            message.append(" price: ");
            message.append(product.price);
            Log.d(TAG, message.toString());
         }

         this.notifyListener();
      }

   }

   private void onPurchasesQueried(d_2 result, List purchases) {
      if (result.b() == 0) {
         this.handlePurchases(purchases);
         this.notifyListener();
      }

   }

   private void queryInAppProducts() {
      // Only full_version is requested, as type inapp, so other ids never receive details and
      // buyProduct fails for them.
      f_2 params = f_2.a().b(x_2.C(com.android.billingclient.api.f_2.b_2.a().b("full_version").c("inapp").a())).a();
      a_2 client = this.billingClient;
      client.d(params, (result, detailsList) -> this.onProductDetails(result, detailsList));
   }

   private void queryPurchases() {
      a_2 client = this.billingClient;
      h_2 params = h_2.a().b("inapp").a();
      client.e(params, (result, purchases) -> this.onPurchasesQueried(result, purchases));
   }

   private void retryPurchase(Activity activity, String productId) {
      this.buyProduct(activity, productId);
   }

   @Override
   public void a(d_2 result, List purchases) {
      if (result.b() == 0 && purchases != null) {
         this.handlePurchases(purchases);
         this.notifyListener();
      }

   }

   /**
    * When disconnected, this starts a reconnect whose callback calls buyProduct again, yet this
    * call still goes on at once with the current state. Without stored details it only logs the
    * failure; otherwise it launches a flow for that one product and logs b() of the launch result.
    */
   public void buyProduct(final Activity activity, final String productId) {
      if (!this.connected) {
         this.startConnection(() -> this.retryPurchase(activity, productId));
      }

      String tag = TAG;
      StringBuilder builder = new StringBuilder();
      builder.append("buyProduct: ");
      builder.append(productId);
      Log.d(tag, builder.toString());
      BillingManager.Product product = this.getProduct(productId);
      StringBuilder message;
      String text;
      if (product == null || product.details == null) {
         message = new StringBuilder();
         message.append("buyProduct ");
         message.append(productId);
         message.append(" failed: product details unknown.");
         text = message.toString();
      } else {
         x_2 productParams = x_2.C(com.android.billingclient.api.c_2.b_2.a().b(product.details).a());
         c_2 flowParams = c_2.a().b(productParams).a();
         message = new StringBuilder();
         message.append("buyProduct ");
         message.append(productId);
         message.append(" result: ");
         message.append(this.billingClient.b(activity, flowParams).b());
         text = message.toString();
      }

      Log.d(tag, text);
   }

   public BillingManager.Product getProduct(String productId) {
      return (BillingManager.Product) this.productMap.get(productId);
   }

   private interface ConnectedCallback {
      void onConnected();
   }

   public interface ProductsCallback {
      void onProductsUpdated(Collection products);
   }

   /**
    * Mutable holder shared with listeners. details stays null until the details query fills it,
    * and purchased is only ever set to true here.
    */
   public static class Product {
      public e_2 details;
      public boolean purchased = false;
      public String productId;
      public String price;

      Product(String productId, String price) {
         this.productId = productId;
         this.price = price;
      }
   }
}
