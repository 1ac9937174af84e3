/*
 * Shows an official account's page in a WebView and a bottom bar of up to three menu columns whose
 * entries either open a URL or join a chat by invite code. onCreate reads the account id, URLs and
 * access code from the intent and the header item from the application object. A non-empty access
 * code first requests GetOAEncrypt, and only that response loads the page through setView;
 * otherwise the page loads at once. Every network call goes through the application's shared
 * HttpURLCtrl and comes back in onHttpURLCtrlListener, which dispatches on the call name and may
 * open ChatListActivity. gotoPersonalChat stores phone, type and content values that the later
 * GetRegisterUserByPhoneNum response forwards as auto-send extras.
 */
package com.dormetro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficialAccountActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {
    /**
     * Account header id from the "oahdrid" extra, 0 when absent; getEncrypt sends it as
     * JK_oahdrid.
     */
    private long _loahdrid;
    /**
     * Base page URL that setView loads, either as is or with the URL-encoded encrypted value
     * appended.
     */
    private String _szoahdrURL;
    private String _szoahdrErrorURL;
    /**
     * A non-empty access code selects the encrypted path in onCreate, and getEncrypt sends it to
     * the server.
     */
    private String _szoahdrURLAccessCode;
    private WebView _wv;
    /**
     * Holds the three column views; onCreate hides it and showActiveMenu makes it visible.
     */
    private LinearLayout _layoutbutton;
    /**
     * Column views bound in showActiveMenu; DoClick and popupDisplay compare a clicked view
     * against them to pick the column.
     */
    private TextView _tvC1;
    private TextView _tvC2;
    private TextView _tvC3;
    /**
     * Popup entry views, rebound to fresh views on each popupDisplay call; _oaHdrItem.getItem maps
     * one of them back to its menu entry.
     */
    private TextView _item1;
    private TextView _item2;
    private TextView _item3;
    private TextView _item4;
    private TextView _item5;
    /**
     * Open popup, or null when the clicked column had one entry, so activeItemMenu has nothing to
     * dismiss.
     */
    private PopupWindow _popupwindow_menu;
    /**
     * Header item taken from the application's _oaItemPassing; supplies the three column entry
     * lists and the column group names.
     */
    private OfficialAccountAdapter.OAHdrItem _oaHdrItem;
    /**
     * Reference to the activity for use inside the anonymous Runnable in showActiveMenu, where
     * this would be the Runnable.
     */
    private OfficialAccountActivity _me;
    private ProgressBar _pg;
    /**
     * Phone, content and type parsed in gotoPersonalChat and kept until the
     * GetRegisterUserByPhoneNum response passes content and type on as AutoSendText and
     * AutoSendType.
     */
    private String _szOAPhone = "";
    private String _szOAText = "";
    private int _nOAType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(true);
            // The Up button shows a cancel icon; onOptionsItemSelected finishes the activity when
            // it is pressed.
            toolbar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        setContentView(R.layout.activity_official_account);

        _me = this;

        Intent in = getIntent();
        _loahdrid = in.getLongExtra("oahdrid", 0);
        _szoahdrURL = in.getStringExtra("oahdrURL");
        _szoahdrErrorURL = in.getStringExtra("oahdrErrorURL");
        _szoahdrURLAccessCode = in.getStringExtra("oahdrURLAccessCode");
        clsApp gApp = (clsApp) getApplication();
        // The header item comes from the application object, so the starter of this activity must
        // set _oaItemPassing before launching it.
        _oaHdrItem = gApp._oaItemPassing;

        if (toolbar != null) {
            toolbar.setTitle(in.getStringExtra("oahdrTitle"));
        }

        _wv = (WebView) findViewById(R.id.webview);
        _layoutbutton = (LinearLayout) findViewById(R.id.layoutbutton);

        _pg = (ProgressBar) findViewById(R.id.pbProgress);
        // The progress bar shows from the start; a failed request start, an error response, or the
        // WebView callbacks in setView hide it.
        _pg.setVisibility(View.VISIBLE);

        // With an access code the page cannot load yet: the encrypted value comes in the
        // GetOAEncrypt response, and onHttpURLCtrlListener calls setView.
        if (_szoahdrURLAccessCode.length() > 0)
        {
            // False means no request was started, so no response will arrive to hide the progress
            // bar.
            if (getEncrypt() == false) {
                _pg.setVisibility(View.GONE);
            }
        }
        else {
            // An empty encrypted value makes setView load the URL unchanged.
            setView(_szoahdrURL,"");
        }

        _layoutbutton.setVisibility(View.GONE);
    }

    /**
     * Picks column nCol's label: "" when its list is empty, the single entry's own name when it
     * has one entry (a click then opens it directly), else the column group name. For example,
     * _listC2 with three entries returns _szOAC2Name. Any nCol other than 1 to 3 gives "".
     * showActiveMenu hides a column whose label is empty.
     */
    private String getColumnName(int nCol) {
        if (nCol == 1) {
            if (_oaHdrItem._listC1.size() == 0) {
                return "";
            } else if (_oaHdrItem._listC1.size() == 1) {
                return _oaHdrItem._listC1.get(0)._szName;
            } else {
                return _oaHdrItem._szOAC1Name;
            }
        } else if (nCol == 2) {
            if (_oaHdrItem._listC2.size() == 0) {
                return "";
            } else if (_oaHdrItem._listC2.size() == 1) {
                return _oaHdrItem._listC2.get(0)._szName;
            } else {
                return _oaHdrItem._szOAC2Name;
            }
        } else if (nCol == 3) {
            if (_oaHdrItem._listC3.size() == 0) {
                return "";
            } else if (_oaHdrItem._listC3.size() == 1) {
                return _oaHdrItem._listC3.get(0)._szName;
            } else {
                return _oaHdrItem._szOAC3Name;
            }
        }

        return "";
    }

    /**
     * One click handler shared by the three column views and the five popup entries; it finds the
     * source by comparing v with each stored field.
     */
    public void DoClick(View v) {
        OfficialAccountAdapter.OAItem oaItem;

        if (v.equals(_tvC1))        {
            // A single-entry column acts at once with no popup; clearing _popupwindow_menu keeps
            // activeItemMenu from dismissing an old popup.
            if (_oaHdrItem._listC1.size() == 1) {
                _popupwindow_menu = null;
                oaItem = _oaHdrItem._listC1.get(0);
                activeItemMenu(oaItem);
            }
            else {
                _popupwindow_menu = popupDisplay((TextView)v);
                // The negative y offset lifts the popup above the column: the view height h plus
                // (h+5) per entry. With h = 40 and 3 entries, the offset is -(40 + 45*3) = -175
                // px. The x offset of -5 pairs with the +10 width in popupDisplay, so the popup
                // overhangs 5 px on each side.
                _popupwindow_menu.showAsDropDown(v, -5, -(((TextView)v).getHeight() + (((TextView)v).getHeight()+5)*(_oaHdrItem._listC1.size())));
            }
        }
        else if (v.equals(_tvC2))        {
            if (_oaHdrItem._listC2.size() == 1) {
                _popupwindow_menu = null;
                oaItem = _oaHdrItem._listC2.get(0);
                activeItemMenu(oaItem);
            }
            else {
                _popupwindow_menu = popupDisplay((TextView)v);
                _popupwindow_menu.showAsDropDown(v, -5, -(((TextView)v).getHeight() + (((TextView)v).getHeight()+5)*(_oaHdrItem._listC2.size())));
            }
        }
        else if (v.equals(_tvC3))        {
            if (_oaHdrItem._listC3.size() == 1) {
                _popupwindow_menu = null;
                oaItem = _oaHdrItem._listC3.get(0);
                activeItemMenu(oaItem);
            }
            else {
                _popupwindow_menu = popupDisplay((TextView)v);
                _popupwindow_menu.showAsDropDown(v, -5, -(((TextView)v).getHeight() + (((TextView)v).getHeight()+5)*(_oaHdrItem._listC3.size())));
            }
        }
        else if (v.equals(_item1))        {
            // getItem finds the entry whose _tv was set to this view by showMenuItem.
            oaItem = _oaHdrItem.getItem((TextView)v);
            activeItemMenu(oaItem);
        }
        else if (v.equals(_item2))        {
            oaItem = _oaHdrItem.getItem((TextView)v);
            activeItemMenu(oaItem);
        }
        else if (v.equals(_item3))        {
            oaItem = _oaHdrItem.getItem((TextView)v);
            activeItemMenu(oaItem);
        }
        else if (v.equals(_item4))        {
            oaItem = _oaHdrItem.getItem((TextView)v);
            activeItemMenu(oaItem);
        }
        else if (v.equals(_item5))        {
            oaItem = _oaHdrItem.getItem((TextView)v);
            activeItemMenu(oaItem);
        }
    }

    /**
     * Type 1 opens _szData in WebViewActivity. Type 2 sends _szData as a chat invite code to
     * AddChatAccDtlByInviteCode, and onHttpURLCtrlListener handles the reply. Any other type only
     * dismisses the popup.
     */
    private void activeItemMenu(OfficialAccountAdapter.OAItem oaItem) {
        HttpURLCtrl.HttpURLItem httpURLItem ;

        if (oaItem._nType == 1) {
            showURL(oaItem._szData);
        }
        else if (oaItem._nType == 2) {
            JSONObject postDataParams;

            try {
                postDataParams = new JSONObject();
                Comm.putStandardDataParams(this, postDataParams);
                postDataParams.put(JK.JK_ChatInviteCode, oaItem._szData);
            } catch (JSONException e) {
                Log.d("------", e.toString());
                e.printStackTrace();
                // A JSON failure returns before any request, and the popup stays open.
                return;
            }

            String szLastConnURL = "Chat/AddChatAccDtlByInviteCode";
            String szLastConnName = "AddChatAccDtlByInviteCode";

            // onHttpURLCtrlListener matches _szFunc against this same name to choose its branch,
            // so the two strings must agree.
            httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
            clsApp gApp = (clsApp) getApplication();
            // If the shared controller refuses the request, its error text is shown and the method
            // returns, leaving the popup open and the progress bar unchanged.
            if (!gApp._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                return;
            }

            _pg.setVisibility(View.VISIBLE);
        }

        // Reached after a type 1 open or a started type 2 request, and also for unknown types.
        if (_popupwindow_menu != null)
        {
            _popupwindow_menu.dismiss();
        }
    }

    /**
     * Links the view to the entry through oaItem._tv so a later click on tv can be mapped back by
     * getItem; popupDisplay clears old links with clrTextView first.
     */
    private void showMenuItem(TextView tv, OfficialAccountAdapter.OAItem oaItem) {
        tv.setVisibility(View.VISIBLE);
        tv.setText(oaItem._szName);
        oaItem._tv = tv;
    }

    public PopupWindow popupDisplay(TextView tvC)
    {
        // Builds a new popup and inflates a fresh menu layout on each call, then rebinds the five
        // entry fields to the new views.
        final PopupWindow popupWindow = new PopupWindow(this);

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.menu_oa_menu_bar, null);

        _item1 = (TextView) layout.findViewById(R.id.button1);
        _item1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });  // item1

        _item2 = (TextView) layout.findViewById(R.id.button2);
        _item2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });  // item2

        _item3 = (TextView) layout.findViewById(R.id.button3);
        _item3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });  // item3

        _item4 = (TextView) layout.findViewById(R.id.button4);
        _item4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });  // item4

        _item5 = (TextView) layout.findViewById(R.id.button5);
        _item5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });  // item5

        // Clears old view links and hides all five entries, so only as many rows as the chosen
        // column has become visible.
        _oaHdrItem.clrTextView();
        _item1.setVisibility(View.GONE);
        _item2.setVisibility(View.GONE);
        _item3.setVisibility(View.GONE);
        _item4.setVisibility(View.GONE);
        _item5.setVisibility(View.GONE);

        if (tvC.equals(_tvC1)) {
            // Entry index i fills _item(i+1); an index of 5 or more matches no branch, so at most
            // five entries show.
            for (int i=0; i < _oaHdrItem._listC1.size(); i++)
            {
                if (i == 0) {
                    showMenuItem(_item1, _oaHdrItem._listC1.get(i));
                }
                if (i == 1) {
                    showMenuItem(_item2, _oaHdrItem._listC1.get(i));
                }
                if (i == 2) {
                    showMenuItem(_item3, _oaHdrItem._listC1.get(i));
                }
                if (i == 3) {
                    showMenuItem(_item4, _oaHdrItem._listC1.get(i));
                }
                if (i == 4) {
                    showMenuItem(_item5, _oaHdrItem._listC1.get(i));
                }
            }
        }
        else if (tvC.equals(_tvC2))
        {
            for (int i=0; i < _oaHdrItem._listC2.size(); i++)
            {
                if (i == 0) {
                    showMenuItem(_item1, _oaHdrItem._listC2.get(i));
                }
                if (i == 1) {
                    showMenuItem(_item2, _oaHdrItem._listC2.get(i));
                }
                if (i == 2) {
                    showMenuItem(_item3, _oaHdrItem._listC2.get(i));
                }
                if (i == 3) {
                    showMenuItem(_item4, _oaHdrItem._listC2.get(i));
                }
                if (i == 4) {
                    showMenuItem(_item5, _oaHdrItem._listC2.get(i));
                }
            }
        }
        else if (tvC.equals(_tvC3))
        {
            for (int i=0; i < _oaHdrItem._listC3.size(); i++)
            {
                if (i == 0) {
                    showMenuItem(_item1, _oaHdrItem._listC3.get(i));
                }
                if (i == 1) {
                    showMenuItem(_item2, _oaHdrItem._listC3.get(i));
                }
                if (i == 2) {
                    showMenuItem(_item3, _oaHdrItem._listC3.get(i));
                }
                if (i == 3) {
                    showMenuItem(_item4, _oaHdrItem._listC3.get(i));
                }
                if (i == 4) {
                    showMenuItem(_item5, _oaHdrItem._listC3.get(i));
                }
            }
        }

        popupWindow.setFocusable(true);
        // The width is the column's width plus 10, which offsets the -5 x shift used in DoClick.
        popupWindow.setWidth(tvC.getWidth()+10);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(layout);

        return popupWindow;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    public void showActiveMenu() {
        // The work is posted with runOnUiThread, so callers need not be on the main thread.
        runOnUiThread(new Runnable() {
            public void run() {
                _layoutbutton.setVisibility(View.VISIBLE);

                // The column views are looked up and given click listeners here, not in onCreate,
                // so DoClick can match a column only after this runs.
                _tvC1 = (TextView) findViewById(R.id.tvC1);
                _tvC1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DoClick(v);
                    }
                }); // new View.OnClickListener

                _tvC2 = (TextView) findViewById(R.id.tvC2);
                _tvC2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DoClick(v);
                    }
                }); // new View.OnClickListener

                _tvC3 = (TextView) findViewById(R.id.tvC3);
                _tvC3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DoClick(v);
                    }
                }); // new View.OnClickListener

                // The screen width is split equally among columns with non-empty labels; with 1080
                // px and two labeled columns, each gets 540 px.
                float width = Comm.getScreenWidth(_me);
                String the_string_resource1 = getColumnName(1);
                String the_string_resource2 = getColumnName(2);
                String the_string_resource3 = getColumnName(3);
                int nColumn = 0;

                if (the_string_resource1.length() > 0) {
                    nColumn += 1;
                }
                if (the_string_resource2.length() > 0) {
                    nColumn += 1;
                }
                if (the_string_resource3.length() > 0) {
                    nColumn += 1;
                }

                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams((int)(width/nColumn), LinearLayout.LayoutParams.WRAP_CONTENT);
                // All three columns are hidden first, then only the labeled ones are shown, all
                // sharing the same layout params.
                _tvC1.setVisibility(View.GONE);
                _tvC2.setVisibility(View.GONE);
                _tvC3.setVisibility(View.GONE);

                if (the_string_resource1.length() > 0) {
                    _tvC1.setLayoutParams(parms);
                    _tvC1.setText(the_string_resource1);
                    _tvC1.setVisibility(View.VISIBLE);
                }
                if (the_string_resource2.length() > 0) {
                    _tvC2.setLayoutParams(parms);
                    _tvC2.setText(the_string_resource2);
                    _tvC2.setVisibility(View.VISIBLE);
                }
                if (the_string_resource3.length() > 0) {
                    _tvC3.setLayoutParams(parms);
                    _tvC3.setText(the_string_resource3);
                    _tvC3.setVisibility(View.VISIBLE);
                }

            } // run
        }
        );
    }

    /**
     * Sends the standard params plus access code, own phone number, device language, header id and
     * brand to OfficialAccount/GetOAEncrypt. It returns true only when the request starts; the
     * encrypted value arrives later in onHttpURLCtrlListener. It returns false after a logged JSON
     * error, or after a refused start, which is shown as a toast.
     */
    public boolean getEncrypt() {
        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this,postDataParams);
            postDataParams.put(JK.JK_oahdrURLAccessCode, _szoahdrURLAccessCode);
            postDataParams.put(JK.JK_PhoneNumber, Comm.getMyFullPhoneNum(this));
            postDataParams.put(JK.JK_Language, Locale.getDefault().getLanguage());
            postDataParams.put(JK.JK_oahdrid, _loahdrid);
            postDataParams.put(JK.JK_Brand, "G");

        } catch (JSONException e) {
            Comm.AppendLog(this, "getEncrypt", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }

        String szLastConnURL = "OfficialAccount/GetOAEncrypt";
        String szLastConnName = "GetOAEncrypt";

        clsApp gApp = (clsApp) getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL,postDataParams);
        if (!((clsApp)getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Opens WebViewActivity with the URL extra and empty html and lChatMsgID extras.
     */
    private void showURL(String szURL) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("html","");
        intent.putExtra("lChatMsgID","");
        intent.putExtra("URL",szURL);
        startActivity(intent);
    }

    private void setView(String szURL, String szEncryptValue) {
        _pg.setVisibility(View.VISIBLE);

        // JavaScript is on, and page scripts reach an OAWebAppInterface object under that same
        // name.
        _wv.getSettings().setJavaScriptEnabled(true);
        _wv.addJavascriptInterface(new OAWebAppInterface(this), "OAWebAppInterface");

        // The base URL's host is captured once; shouldOverrideUrlLoading compares link hosts
        // against it.
        final String szHost = Uri.parse(szURL).getHost();
        _wv.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {  //Called to allow the host application to intercept URL requests from the WebView.
                // This callback runs off the UI thread, so hiding the bar is posted with
                // runOnUiThread; returning null lets the WebView load the resource normally. The
                // first intercepted request hides the bar.
                if (_pg.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            _pg.setVisibility(View.GONE);
                        }
                    });
                }
                return null;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // This also hides the bar when the page finishes.
                if (_pg.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            _pg.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String szLinkHost = Uri.parse(url).getHost();
                if (szHost != null && szHost.equalsIgnoreCase(szLinkHost)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.d("------", e.toString());
                }
                return true;
            }
        });

        // The encrypted value is URL-encoded as UTF-8 and appended. For the one fixed portal
        // address a "/" is inserted; any other base URL gets the value directly, so it must
        // already end with the separator it needs. For example, the value "a+b" is appended as
        // "a%2Bb".
        if (szEncryptValue.length() > 0) {
            String szURLValue = "";
            try {
                szURLValue = URLEncoder.encode(szEncryptValue,"UTF-8");
            } catch (UnsupportedEncodingException e)
            {
                //ignore
            }
            if (szURL.equals("http://www.portal.example/daccess")) {
                _wv.loadUrl(szURL + "/" + szURLValue);
            }
            else {
                _wv.loadUrl(szURL + szURLValue);
            }
        }
        else {
            _wv.loadUrl(szURL);
        }

    }

    /**
     * Parses szObj for PhoneNo, Type and Content; bad JSON or a missing key shows a toast and
     * returns before any request. Otherwise it asks GetRegisterUserByPhoneNum for that phone, and
     * the stored fields are used when the response arrives.
     */
    public void gotoPersonalChat(String szObj) {
        JSONObject postDataParams = null;
        try {
            JSONObject jsonObj = new JSONObject(szObj);
            _szOAPhone = jsonObj.getString("PhoneNo");
            _nOAType = jsonObj.getInt("Type");
            _szOAText = jsonObj.getString("Content");
        }
        catch (JSONException e) {
            Comm.AppendLog(this,"onHttpURLCtrlListener", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
            return;
        }

        JSONArray jaChatList = null;

        try {
            jaChatList = new JSONArray();
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_PhoneNumber, _szOAPhone);
        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
        }

        Log.d("------", postDataParams.toString());

        String szLastConnURL = "Contact/GetRegisterUserByPhoneNum";
        String szLastConnName = "GetRegisterUserByPhoneNum";

        clsApp gApp = (clsApp) getApplication();
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL,postDataParams);
        if (!gApp._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return;
        }

        // The progress bar is shown only once the request has started; the response branch hides
        // it.
        _pg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        StringBuffer response = objResponse;

        String szRespone = response.toString();
        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        if (er != null) {
            _pg.setVisibility(View.GONE);
            return;
        }

        JSONObject jsonObj = null;
        JSONArray jsonAry = null;

        if (er == null) {
            try {
                if (szRespone.startsWith("[")) {
                    jsonAry = new JSONArray(szRespone);
                }
                else {
                    jsonObj = new JSONObject(szRespone);
                }
            } catch (JSONException e) {
                Comm.AppendLog(this,"onHttpURLCtrlListener", e);
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                Log.e("------JSONException", e.toString());
                return;
            }
        }

        try {
            if (httpURLItem._szFunc.equals("GetOAEncrypt"))             {
                // GetOAEncrypt: the returned JK_EncryptValue is appended to the page URL by
                // setView, which also performs the first page load on this path.
                String szEncryptValue = jsonObj.getString(JK.JK_EncryptValue);
                setView(_szoahdrURL, szEncryptValue);
            }
            else if (httpURLItem._szFunc.equals("GetRegisterUserByPhoneNum")) {
                // An empty user list shows a toast and hides the progress bar. More than one user
                // shows the same toast but still continues with the first one.
                jsonAry = jsonObj.getJSONArray(JK.JK_UserList);
                if (jsonAry.length() == 0) {
                    Toast.makeText(this, R.string.not_postchat_user, Toast.LENGTH_LONG).show();
                    _pg.setVisibility(View.GONE);
                }
                else if (jsonAry.length() > 1) {
                    Toast.makeText(this, R.string.not_postchat_user, Toast.LENGTH_LONG).show();
                }

                if (jsonAry.length() > 0) {
                    UserDB userDB = new UserDB(this);
                    UserDB.UserItem userItem;
                    // The first user is saved to UserDB, and their one-to-one chat header is
                    // looked up so ChatListActivity opens that chat with the stored text and type
                    // as auto-send extras.
                    userItem = userDB.updateItem(jsonAry.getJSONObject(0), true);

                    ChatListDB db = new ChatListDB(this);
                    long lChatAccHdrID = db.getSingleChatAccHdrByUser(userItem._userid);

                    clsApp gApp = (clsApp) getApplication();

                    Intent in = new Intent(this, ChatListActivity.class);
                    in.putExtra("ChatAccHdrID", lChatAccHdrID);
                    in.putExtra("UserID", userItem._userid);
                    in.putExtra("ChatAccHdrParentID", 0L);
                    in.putExtra("FromJoin", false);
                    in.putExtra("FromPrivate", false);
                    in.putExtra("SharedInFilePath", "");
                    in.putExtra("SharedInFileType", "");
                    in.putExtra("AutoSendText", _szOAText);
                    in.putExtra("AutoSendType", _nOAType);
                    startActivity(in);
                    _pg.setVisibility(View.GONE);
                }
            }
            else if (httpURLItem._szFunc.equals("AddChatAccDtlByInviteCode")) {
                clsApp gApp = (clsApp) getApplication();
                _pg.setVisibility(View.GONE);

                // If the reply has a chat header id directly, that chat opens with FromJoin false.
                // Otherwise the first header from JK_ListOfHdr is used: users, details, me-entries
                // and the header are written locally, then the chat opens with FromJoin true.
                if (jsonObj.has(JK.JK_ChatAccHdrID)) {
                    long lChatAccHdrID = jsonObj.getLong(JK.JK_ChatAccHdrID);
                    Intent in = new Intent(this, ChatListActivity.class);
                    Comm.AppendLog((clsApp) getApplication(), "AddChatAccDtlByInviteCode", "3");
                    in.putExtra("ChatAccHdrID", lChatAccHdrID);
                    in.putExtra("UserID", 0L);
                    in.putExtra("ChatAccHdrParentID", 0L);
                    in.putExtra("FromJoin", false);
                    in.putExtra("FromPrivate", false);
                    in.putExtra("SharedInFilePath", "");
                    in.putExtra("SharedInFileType", "");
                    Comm.AppendLog((clsApp) getApplication(), "AddChatAccDtlByInviteCode", "4");
                    startActivity(in);
                } else {
                    JSONObject jsonObjHdr = jsonObj.getJSONArray((JK.JK_ListOfHdr)).getJSONObject(0);
                    long lChatAccHdrID = jsonObjHdr.getLong(JK.JK_ChatAccHdrID);

                    ChatListDB db = new ChatListDB(this);
                    UserDB userDB = new UserDB(this);

                    userDB.updateItem(jsonObj.getJSONArray((JK.JK_ListOfUser)));
                    db.updateChatAccDtlItem(jsonObj.getJSONArray(JK.JK_ListOfDtl), false);
                    db.updateChatAccMeHdrItem(jsonObj.getJSONArray(JK.JK_ListOfChatMe));
                    db.updateChatAccHdrItem(jsonObjHdr, true, false, false);
                    _pg.setVisibility(View.GONE);

                    Intent in = new Intent(this, ChatListActivity.class);
                    in.putExtra("ChatAccHdrID", lChatAccHdrID);
                    in.putExtra("UserID", 0L);
                    in.putExtra("ChatAccHdrParentID", 0L);
                    in.putExtra("FromJoin", true);
                    in.putExtra("FromPrivate", false);
                    in.putExtra("SharedInFilePath", "");
                    in.putExtra("SharedInFileType", "");
                    startActivity(in);
                }
            }
        }
        catch (JSONException e) {
            // A JSON error in any branch is logged and shown as a toast; this path leaves the
            // progress bar's visibility unchanged.
            Comm.AppendLog(this,"onHttpURLCtrlListener", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }
}
