/*
 * Hosts the site in a WebView and connects it to Google Play billing. onCreate sets up the
 * WebView, reads the device id, starts the billing connection and polls for a Firebase token. Once
 * a token arrives, tarayici_baslat posts the device details to the site's Android login endpoint.
 * The page starts a purchase by writing a console message, which console_isle parses into a
 * product id and an order id. onPurchasesUpdated consumes the purchase and posts the result back
 * through the WebView. The WebView client reruns the login post on the site's success redirects
 * and opens BalantiHataActivity when a load fails.
 */
package com.zenrenix.eta.whats7;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URLEncoder;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    WebView tarayici;
    ImageView iv_yukleniyor;

    private String url;
    /**
     * True only after billing setup finished with OK. It is false before that callback runs, when
     * setup fails and after the service disconnects; console_isle refuses to buy while it is
     * false.
     */
    private boolean gpay_durum;
    /**
     * Order id from the last purchase console message; onPurchasesUpdated sends it with whichever
     * result arrives next.
     */
    private String siparis_id="";
    /**
     * Stays null until the firebase_id_getir polling sees a token; tarayici_baslat encodes it into
     * the login post.
     */
    private String Firebase_Instance_Id = null;
    private String android_id = null;
    private BillingClient mBillingClient;

    SwipeRefreshLayout mySwipeRefreshLayout;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tarayici = findViewById(R.id.tarayici);
        iv_yukleniyor = findViewById(R.id.iv_yukleniyor);

        tarayici.getSettings().setJavaScriptEnabled(true);
        tarayici.getSettings().setBuiltInZoomControls(true);
        tarayici.getSettings().setDisplayZoomControls(false);
        tarayici.getSettings().setSupportZoom(false);
        tarayici.getSettings().setUseWideViewPort(true);
        tarayici.getSettings().setLoadWithOverviewMode(true);
        tarayici.setInitialScale(63);
        tarayici.setWebChromeClient(new WebChromeClient());
        tarayici.setWebViewClient(new MHTWebViewClient());

        // If devices uses Android Version 5.0 and newer, Third Party Cookies should not be blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(tarayici, true);
        }

        // Replaces the chrome client set above. Only console messages containing get_gpay_ are
        // passed on, and returning true marks every message as handled.
        tarayici.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                if(cm.message().indexOf("get_gpay_")!=-1){
                    console_isle(cm.message());
                }
                return true;
            }
        });

        @SuppressLint("HardwareIds") String aid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        android_id=aid;

        // Starts the token polling; the WebView loads nothing until a token is found.
        firebase_id_getir();

        mBillingClient = BillingClient.newBuilder(this).setListener(this).build();
        // The connection is asynchronous. A purchase requested before onBillingSetupFinished runs
        // sees gpay_durum as false and only shows the toast.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponse) {
                gpay_durum = billingResponse == BillingClient.BillingResponse.OK;
            }
            @Override
            public void onBillingServiceDisconnected() {
                gpay_durum=false;
            }
        });
    }

    /**
     * Example: get_gpay_Prod1___42 is lowercased (order id included) and the prefix is removed,
     * giving prod1___42. This is split at the first ___ into product id prod1 and siparis_id 42.
     * Without ___, the product id stays empty and siparis_id keeps its earlier value.
     */
    public void console_isle(String cm){
        String gpay_id="";
        cm=cm.toLowerCase();
        cm=cm.replace("get_gpay_","");
        if(cm.indexOf("___") != -1){
            int son=cm.indexOf("___");
            gpay_id=cm.substring(0,son);
            siparis_id=cm.substring(son+3);
        }

        if(gpay_durum){
            buyProduct(gpay_id);
        }else{
            Toast.makeText(getApplicationContext(), "Your Google Payment method is not active!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the Play purchase screen for a one-time in-app product; the result arrives later in
     * onPurchasesUpdated.
     */
    private void buyProduct(String id){

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(id)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.launchBillingFlow(this, flowParams);
    }

    /**
     * Reports each result to GPay_PostBack3 by posting through the WebView, so the site's response
     * page is what the user sees. durum is 2 after a purchase is consumed, 1 when the user cancels
     * (token and sku sent as 1) and 0 for any other response code (sent as 0).
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (final Purchase purchase : purchases){
                // Consuming lets the same product be bought again. The post is sent once per
                // purchase and only when consumption succeeds, and it reads the shared siparis_id
                // at that moment.
                mBillingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse( int responseCode, String outToken){
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            String postBody="";
                            try {
                                postBody = "durum=2&siparis_id=" + URLEncoder.encode(siparis_id, "UTF-8") + "&android_id=" + URLEncoder.encode(android_id, "UTF-8") + "&token=" + URLEncoder.encode(purchase.getPurchaseToken(), "UTF-8") + "&sku=" +  URLEncoder.encode(purchase.getSku(), "UTF-8");
                            } catch (Exception e) {
                                Log.d("HATA", "Hata: " + e.getMessage());
                            }
                            tarayici.postUrl(getString(R.string.site_adresi)+"Premium/GPay_PostBack3", postBody.getBytes());
                        }
                    }
                });
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED){
            String postBody="";
            try {
                postBody = "durum=1&siparis_id=" + URLEncoder.encode(siparis_id, "UTF-8") + "&android_id=" + URLEncoder.encode(android_id, "UTF-8") + "&token=1&sku=1";
            } catch (Exception e) {
                Log.d("HATA", "Hata: " + e.getMessage());
            }
            tarayici.postUrl(getString(R.string.site_adresi)+"Premium/GPay_PostBack3", postBody.getBytes());
        } else{
            String postBody="";
            try {
                postBody = "durum=0&siparis_id=" + URLEncoder.encode(siparis_id, "UTF-8") + "&android_id=" + URLEncoder.encode(android_id, "UTF-8") + "&token=0&sku=0";
            } catch (Exception e) {
                Log.d("HATA", "Hata: " + e.getMessage());
            }
            tarayici.postUrl(getString(R.string.site_adresi)+"Premium/GPay_PostBack3", postBody.getBytes());
        }
    }

    /**
     * Posts the url, Firebase token, device id, language, country, time offset and a fixed ver of
     * 3 to oturum/Android_Girisi. Runs first when the token poll succeeds, and again from the
     * WebView client on login redirects.
     */
    public void tarayici_baslat(){
        TimeZone tz = new GregorianCalendar().getTimeZone();
        // The raw offset ignores daylight saving. For UTC+3 it is 10800000 ms, which converts with
        // truncation to 180 minutes.
        int miliseconds = tz.getRawOffset();
        long minutes = TimeUnit.MINUTES.convert(miliseconds, TimeUnit.MILLISECONDS);
        url=getString(R.string.site_adresi);

        try{
            // The url extra comes from notification taps. A missing or empty extra, or no extras
            // at all (the exception path), falls back to the site address.
            url = getIntent().getExtras().getString("url");
            if(url==null || url.length()<1){
                url=getString(R.string.site_adresi);
            }
        }catch (Exception e){
            url=getString(R.string.site_adresi);
        }
        String postBody="";
        try {
            postBody="url="+ URLEncoder.encode(url, "UTF-8")+"&firebase_id="+URLEncoder.encode(Firebase_Instance_Id, "UTF-8")+"&android_id="+URLEncoder.encode(android_id, "UTF-8")+"&dil="+URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8")+"&ulke="+URLEncoder.encode(Locale.getDefault().getCountry(), "UTF-8")+"&zaman_farki="+URLEncoder.encode(""+minutes, "UTF-8")+"&ver="+URLEncoder.encode("3", "UTF-8");
        } catch (Exception e) {
            Log.d("HATA", "Hata: " + e.getMessage());
        }

        tarayici.postUrl(getString(R.string.site_adresi)+"oturum/Android_Girisi", postBody.getBytes());

        mySwipeRefreshLayout = findViewById(R.id.swipeContainer);
        // Pulling down hides the spinner at once and calls the page's own sayfa_yenileyici
        // function instead of reloading the WebView.
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mySwipeRefreshLayout.setRefreshing(false);
                tarayici.loadUrl("javascript:sayfa_yenileyici()");
            }
        });
    }

    /**
     * Reschedules itself every 200 ms on a Handler bound to the calling (main) thread while
     * getToken returns null. The first non-null token calls tarayici_baslat once from this loop.
     */
    public void firebase_id_getir(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Firebase_Instance_Id = FirebaseInstanceId.getInstance().getToken();

                if(Firebase_Instance_Id==null){
                    firebase_id_getir();
                }else{
                    tarayici_baslat();
                }
            }
        }, 200);
    }

    private class MHTWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String _url) {
            // This check must come first, because the manual URL also contains
            // oturum/giris_basarili_yapildi. It flushes cookies to storage (CookieSyncManager
            // before Android 5.1) before rerunning the login post.
            if(_url.indexOf("oturum/giris_basarili_yapildi_manuel") != -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                  CookieManager.getInstance().flush();
                        } else {
                  CookieSyncManager.getInstance().sync();
                    }
                tarayici_baslat();
                return true;
            }else if(_url.indexOf("oturum/giris_basarili_yapildi") != -1){
                tarayici_baslat();
                return true;
            }

            // Logout links go to Cikis_Yap_Kontrol/1 instead. Returning false below lets the
            // WebView load every other URL itself.
            if(_url.indexOf("oturum/cikis_yap") != -1){
                tarayici.loadUrl(getString(R.string.site_adresi)+"oturum/Cikis_Yap_Kontrol/1");
                return true;
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            iv_yukleniyor.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            iv_yukleniyor.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replaces the failed page with an empty document, leaves the loading image showing
            // and opens the error screen, whose retry button returns here.
            String yazi="<html><head><meta charset=\"utf-8\"><title>Error</title></head><body></body></html>";
            tarayici.loadData(yazi, "text/html; charset=UTF-8", null);

            iv_yukleniyor.setVisibility(View.VISIBLE);


            final Intent balanti_hata_activity = new Intent(MainActivity.this,BalantiHataActivity.class);
            startActivity(balanti_hata_activity);
        }
    }

    @Override
    public void onBackPressed() {
        String tarayici_adresi = (tarayici.getUrl() == null ? getString(R.string.site_adresi) : tarayici.getUrl()).replace("http","").replace("https","").replace("www.","").replace(":","").replace("/","").replace(" ","");
        String ana_site=getString(R.string.site_adresi_kisa);

        if (tarayici_adresi.equals(ana_site)){
            super.onBackPressed();
        } else{
            tarayici.loadUrl("javascript:window.history.back()");
        }
    }
}
