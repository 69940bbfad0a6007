/*
 * Drives MainActivity under Robolectric and checks what it asks its WebView to do.
 * ShadowPostingWebView, installed by @Config, records each postUrl address and body and makes that
 * address the current page. Tests read postedUrl, postedBody and the last loaded URL from it. Each
 * test calls start() first, which builds the activity and idles the main looper so the sign-in
 * post goes out. Tests then drive the WebViewClient, the WebChromeClient console hook or the back
 * key, and set postedUrl back to null when they need to prove that a new post happened.
 */
package com.zenrenix.eta.whats7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class MainActivityTest {
    /**
     * Paths are appended directly, so the trailing slash is needed; URL-encoded it becomes
     * http%3A%2F%2Flocalhost%2F in the sign-in body.
     */
    private static final String SITE = "http://localhost/";
    private static final String POSTBACK = SITE + "Premium/GPay_PostBack3";

    private MainActivity activity;
    private WebView tarayici;
    /**
     * Robolectric shadow of tarayici; its public postedUrl and postedBody fields are cleared by
     * tests between steps.
     */
    private ShadowPostingWebView web;

    @Before
    public void setAndroidId() {
        // The Android id is fixed so request bodies can be matched exactly, as android_id=a1b2c3.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    /**
     * Builds the activity and runs it through setup, then idles 200 ms of main-looper time. The
     * null check proves nothing is posted during setup itself; the sign-in post appears only after
     * idling.
     */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        tarayici = activity.findViewById(R.id.tarayici);
        web = Shadow.extract(tarayici);
        assertNull(web.postedUrl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private WebViewClient client() {
        return web.getWebViewClient();
    }

    /**
     * Feeds a message to the page's console hook as if page JavaScript had logged it at LOG level;
     * purchase requests reach the activity this way.
     */
    private void console(String message) {
        web.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(message, SITE, 1, ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void signsInWithTokenAndAndroidIdOnceTheTokenIsThere() {
        start(null);
        assertEquals(SITE + "oturum/Android_Girisi", web.postedUrl);
        // getToken returns the same token on every call, so it matches the one the activity sent.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The dil value is left unchecked; only the parameters before it and the trailing ver=3
        // are fixed.
        assertTrue(web.postedBody, web.postedBody.startsWith(
                "url=http%3A%2F%2Flocalhost%2F&firebase_id=" + token + "&android_id=a1b2c3&dil="));
        assertTrue(web.postedBody.endsWith("&ver=3"));
    }

    @Test
    public void linkHandedInReplacesTheSiteInTheSignIn() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", SITE + "mesaj/5"));
        assertEquals(SITE + "oturum/Android_Girisi", web.postedUrl);
        // The extra's address, encoded, takes the place of SITE as the url parameter.
        assertTrue(web.postedBody.startsWith("url=http%3A%2F%2Flocalhost%2Fmesaj%2F5&"));
    }

    @Test
    public void pullToRefreshRunsThePageRefresher() throws Exception {
        start(null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout has no getter for its refresh listener, so the private mListener
        // field is read by reflection; the test fails with NoSuchFieldException if the support
        // library renames it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals("javascript:sayfa_yenileyici()", web.getLastLoadedUrl());
        // The activity itself must stop the spinner after it calls the page refresher.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void loadingPictureShowsWhileAPageLoads() {
        start(null);
        View yukleniyor = activity.findViewById(R.id.iv_yukleniyor);
        client().onPageStarted(tarayici, SITE, null);
        assertEquals(View.VISIBLE, yukleniyor.getVisibility());
        client().onPageFinished(tarayici, SITE);
        assertEquals(View.GONE, yukleniyor.getVisibility());
    }

    @Test
    public void sessionLinks() {
        start(null);
        // Cleared before each link so each assertion shows a fresh sign-in post rather than the
        // one from start().
        web.postedUrl = null;
        assertTrue(client().shouldOverrideUrlLoading(tarayici, SITE + "oturum/giris_basarili_yapildi_manuel"));
        assertEquals(SITE + "oturum/Android_Girisi", web.postedUrl);

        web.postedUrl = null;
        assertTrue(client().shouldOverrideUrlLoading(tarayici, SITE + "oturum/giris_basarili_yapildi"));
        assertEquals(SITE + "oturum/Android_Girisi", web.postedUrl);

        // Sign-out loads a control page instead of posting.
        assertTrue(client().shouldOverrideUrlLoading(tarayici, SITE + "oturum/cikis_yap"));
        assertEquals(SITE + "oturum/Cikis_Yap_Kontrol/1", web.getLastLoadedUrl());

        web.postedUrl = null;
        // Any other site link is left to the WebView: the method returns false and nothing is
        // posted.
        assertFalse(client().shouldOverrideUrlLoading(tarayici, SITE + "haberler"));
        assertNull(web.postedUrl);
    }

    @Test
    public void connectionErrorOpensTheErrorScreenWhoseButtonOpensTheAppAgain() {
        start(null);
        client().onReceivedError(tarayici, WebViewClient.ERROR_CONNECT, "refused", SITE);
        // The failed page is replaced by an empty body before the error screen opens.
        assertTrue(web.getLastLoadData().data.contains("<body></body>"));
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals(BalantiHataActivity.class.getName(), error.getComponent().getClassName());

        BalantiHataActivity screen = Robolectric.buildActivity(BalantiHataActivity.class, error).setup().get();
        screen.findViewById(R.id.btn_tekrar_dene).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backKeyGoesBackInThePageAndLeavesAtTheSiteRoot() {
        // Built without idling, so no sign-in page has loaded yet; back then finishes the activity
        // at once.
        MainActivity waiting = Robolectric.buildActivity(MainActivity.class).setup().get();
        waiting.onBackPressed();
        assertTrue(waiting.isFinishing());

        start(null);
        // After start() the current page is the posted sign-in address, not the root, so back is
        // passed to the page's history.
        activity.onBackPressed();
        assertEquals("javascript:window.history.back()", web.getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // At the site root back finishes instead; the last loaded URL staying SITE shows no
        // history script was sent.
        tarayici.loadUrl(SITE);
        activity.onBackPressed();
        assertEquals(SITE, web.getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buyingWithoutBillingShowsTheToast() {
        // The next startConnection reads this setup answer and resets it to OK, so it has to be
        // set before start().
        BillingClient.answerNextSetup(BillingClient.BillingResponse.BILLING_UNAVAILABLE);
        start(null);
        web.postedUrl = null;
        console("get_gpay_premium1___ord42");
        // With billing unavailable the purchase request ends in this toast and nothing is posted.
        assertEquals("Your Google Payment method is not active!", ShadowToast.getTextOfLatestToast());
        assertNull(web.postedUrl);
    }

    @Test
    public void purchaseResultsArePostedBack() {
        start(null);
        // Only the next flow answers OK; later flows answer USER_CANCELED unless set again.
        BillingClient.answerNextFlow(BillingClient.BillingResponse.OK);
        console("get_gpay_Premium1___ORD42");
        assertEquals(POSTBACK, web.postedUrl);
        // An OK flow gives durum=2, the order id and SKU lowercased (ORD42 to ord42, Premium1 to
        // premium1), and the purchase's UUID token, 36 characters of hex digits and dashes.
        assertTrue(web.postedBody, web.postedBody.matches(
                "durum=2&siparis_id=ord42&android_id=a1b2c3&token=[0-9a-f-]{36}&sku=premium1"));

        // No answer was set, so this flow is USER_CANCELED and the postback carries durum=1 with
        // token and sku both 1.
        console("get_gpay_premium1___ord43");
        assertEquals("durum=1&siparis_id=ord43&android_id=a1b2c3&token=1&sku=1", web.postedBody);

        // ERROR gives durum=0 with token and sku both 0, posted to the same postback address.
        BillingClient.answerNextFlow(BillingClient.BillingResponse.ERROR);
        console("get_gpay_premium1___ord44");
        assertEquals("durum=0&siparis_id=ord44&android_id=a1b2c3&token=0&sku=0", web.postedBody);
        assertEquals(POSTBACK, web.postedUrl);
    }
}
