// Stand-in for the Google Play in-app billing service (no store): every purchase answers "not paid" (BILLING_RESPONSE_RESULT_USER_CANCELED) unless a test has switched it to paid.
package com.android.vending.billing;

import java.util.UUID;

public final class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final InAppBillingService INSTANCE = new InAppBillingService();

    private volatile boolean paid;
    private String purchaseData, purchaseToken;

    private InAppBillingService() {
    }

    public static InAppBillingService getInstance() {
        return INSTANCE;
    }

    /** Only a test may call this; nothing in the app does. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /**
     * Buys one sku: BILLING_RESPONSE_RESULT_OK with a new purchase token and purchase data when paid,
     * else BILLING_RESPONSE_RESULT_USER_CANCELED with both null.
     */
    public synchronized int purchase(String sku) {
        if (!paid) {
            purchaseData = null;
            purchaseToken = null;
            return BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        purchaseToken = UUID.randomUUID().toString();
        purchaseData = "{\"orderId\":\"order-" + UUID.randomUUID() + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"" + purchaseToken + "\",\"purchaseState\":0}";
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** The purchase data (JSON: orderId, productId, purchaseToken, purchaseState) of the last purchase, null unless it was paid. */
    public synchronized String getPurchaseData() {
        return purchaseData;
    }

    /** The purchase token of the last purchase, null unless it was paid. */
    public synchronized String getPurchaseToken() {
        return purchaseToken;
    }
}
