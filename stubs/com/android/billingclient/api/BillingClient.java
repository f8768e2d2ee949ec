// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api).
// A plain stand-in: it connects with the nine in-app products the app names on sale, as the
// store listing has them, and holds no purchases until a test's own call completes one.
// Nothing is ever bought except by such a call; a test's own call may change a price.
// Answers arrive later on the main thread, as the real service delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    /**
     * Only three of the library's response codes exist here; their values match the library's.
     */
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * Does nothing, and build() never requires it, whereas the library's build() throws unless
         * pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            BillingClient client = new BillingClient(listener);
            synchronized (BillingClient.class) {
                lastClient = client;
            }
            return client;
        }
    }

    private static final String INAPP = "inapp"; // every product here is an in-app product

    // Products on sale (id -> formatted price) and purchases held (token -> purchase).
    private static final Map<String, String> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private static BillingClient lastClient;
    private static String lastLaunchedProductId;
    private static int nextToken = 1;

    static {
        reset();
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, unlike the library, which binds to the Play Store service through
     * it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always reports OK on the next main-loop turn, with no service to reach, unlike the library,
     * where setup can fail or the service can disconnect.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * Answers from the static products map, not the store; ids that are not on sale or not of type
     * inapp are simply left out.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.products) {
                String price = products.get(product.productId);
                if (price != null && INAPP.equals(product.productType)) {
                    found.add(new ProductDetails(product.productId, price));
                }
            }
        }
        post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    // Opens no purchase screen: it only notes the product; a test decides what the buyer does.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (BillingClient.class) {
            lastLaunchedProductId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        int code;
        synchronized (BillingClient.class) {
            Purchase purchase = purchases.get(token);
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchases.remove(token);
                code = BillingResponseCode.OK;
            } else {
                code = BillingResponseCode.ITEM_NOT_OWNED;
            }
        }
        int result = code;
        post(() -> responseListener.onConsumeResponse(new BillingResult(result), token));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> held;
        synchronized (BillingClient.class) {
            held = INAPP.equals(params.productType) ? new ArrayList<>(purchases.values()) : new ArrayList<>();
        }
        post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // Test hook: back to the store listing's nine products; forget purchases, clients and the
    // last launched product.
    public static synchronized void reset() {
        products.clear();
        products.put("account_upgrade", "$4.99");
        products.put("campaign_tokens", "$1.49");
        for (int n = 2; n <= 8; n++) {
            products.put("campaign_tokens" + n, "$" + n + ".49");
        }
        purchases.clear();
        lastClient = null;
        lastLaunchedProductId = null;
    }

    // Test hook: put a product on sale, or change its price (an in-app product with this id and
    // formatted price).
    public static synchronized void addProduct(String productId, String formattedPrice) {
        products.put(productId, formattedPrice);
    }

    // Test hook: the buyer pays for the product. The purchase (PURCHASED, not acknowledged) is
    // kept until consumed and delivered with OK to the listener of the last built client.
    public static Purchase completePurchase(String productId) {
        return deliverPurchase(productId, Purchase.PurchaseState.PURCHASED);
    }

    // Test hook: as completePurchase, but the payment is still PENDING (it cannot be consumed).
    public static Purchase completePendingPurchase(String productId) {
        return deliverPurchase(productId, Purchase.PurchaseState.PENDING);
    }

    // Test hook: the buyer backs out; the listener gets USER_CANCELED and no purchases.
    public static void cancelPurchase() {
        PurchasesUpdatedListener l = currentListener();
        if (l != null) {
            post(() -> l.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
    }

    // Test hook: the product id of the last launchBillingFlow, or null.
    public static synchronized String lastLaunchedProductId() {
        return lastLaunchedProductId;
    }

    private static Purchase deliverPurchase(String productId, int state) {
        Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = new Purchase(productId, "purchase-token-" + (nextToken++), state);
            purchases.put(purchase.getPurchaseToken(), purchase);
        }
        PurchasesUpdatedListener l = currentListener();
        if (l != null) {
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            post(() -> l.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list));
        }
        return purchase;
    }

    private static synchronized PurchasesUpdatedListener currentListener() {
        return lastClient == null ? null : lastClient.listener;
    }
}
