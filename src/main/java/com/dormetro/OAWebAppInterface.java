package com.dormetro;

import android.webkit.JavascriptInterface;

/**
 * Object "OAWebAppInterface" that official account pages call from JavaScript. The calls arrive
 * on the WebView's JavaScript thread and are passed to the activity on its UI thread.
 */
public class OAWebAppInterface {

    private final OfficialAccountActivity _activity;

    public OAWebAppInterface(OfficialAccountActivity activity) {
        _activity = activity;
    }

    /**
     * szObj is JSON: {"PhoneNo":..., "Type":int, "Content":...}.
     */
    @JavascriptInterface
    public void gotoPersonalChat(final String szObj) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.gotoPersonalChat(szObj);
            }
        });
    }

    // showActiveMenu posts its work to the UI thread itself.
    @JavascriptInterface
    public void showActiveMenu() {
        _activity.showActiveMenu();
    }
}
