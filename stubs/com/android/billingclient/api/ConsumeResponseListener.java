// Stand-in for the Play billing service's client (see BillingClient): consume answers.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
