package com.dormetro;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of the HTML chat bubbles: a link opened inside a bubble is shown in WebViewActivity
 * instead of replacing the bubble's content.
 */
public class ChatListWebViewClient extends WebViewClient {

    private final ChatListActivity _activity;
    private final long _lChatMsgID;

    public ChatListWebViewClient(ChatListActivity activity, long lChatMsgID) {
        _activity = activity;
        _lChatMsgID = lChatMsgID;
    }

    // The WebResourceRequest overload (API 24+) calls this one by default.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent intent = new Intent(_activity, WebViewActivity.class);
        intent.putExtra("html", "");
        intent.putExtra("lChatMsgID", _lChatMsgID);
        intent.putExtra("URL", url);
        _activity.startActivity(intent);
        return true;
    }
}
