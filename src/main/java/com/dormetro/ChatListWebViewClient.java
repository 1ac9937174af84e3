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

    // lChatMsgID: the bubble's message, which the opened page does not need.
    public ChatListWebViewClient(ChatListActivity activity, long lChatMsgID) {
        _activity = activity;
    }

    // The WebResourceRequest overload (API 24+) calls this one by default.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent intent = new Intent(_activity, WebViewActivity.class);
        intent.putExtra("URL", url);
        _activity.startActivity(intent);
        return true;
    }
}
