// Stand-in for the Play billing service's client (billing 1.x API), which can't be had here:
// setup answers OK; a billing flow answers unpaid (USER_CANCELED) unless a test's own call
// set the next answer; consumeAsync accepts only tokens of purchases this stand-in made.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static int nextSetupResponse = BillingResponse.OK;
    private static int nextFlowResponse = BillingResponse.USER_CANCELED;

    /** For tests only: the answer of the next startConnection. */
    public static void answerNextSetup(int responseCode) {
        nextSetupResponse = responseCode;
    }

    /** For tests only: the answer of the next billing flow; OK buys its SKU. */
    public static void answerNextFlow(int responseCode) {
        nextFlowResponse = responseCode;
    }

    private final PurchasesUpdatedListener listener;
    private final Set<String> tokens = new HashSet<>();

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        int response = nextSetupResponse;
        nextSetupResponse = BillingResponse.OK;
        stateListener.onBillingSetupFinished(response);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int response = nextFlowResponse;
        nextFlowResponse = BillingResponse.USER_CANCELED;
        List<Purchase> purchases = null;
        if (response == BillingResponse.OK) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            purchases = Collections.singletonList(new Purchase(params.getSku(), token));
        }
        listener.onPurchasesUpdated(response, purchases);
        return response;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        int response = tokens.remove(purchaseToken) ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        consumeListener.onConsumeResponse(response, purchaseToken);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
