/*
 * Shows the devices linked to the account and lets the user remove them. onCreate sends
 * GetDeviceList through the app's shared HttpURLCtrl, and the reply arrives in
 * onHttpURLCtrlListener, which builds a SettingDeviceListAdapter from it. A tap on a row's remove
 * control comes back through DoItemSelected, which asks for confirmation and then sends
 * DeleteDevice. That reply is routed by its request name to the adapter's removeItem. The activity
 * registers with clsApp on create, resume, pause and destroy, so the app can track which screen is
 * open.
 */
package com.dormetro;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingDeviceListActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {
    /**
     * _me lets the anonymous dialog listener pass the activity where a Context is needed.
     */
    private SettingDeviceListActivity _me = this;

    private RecyclerView _recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_device_list);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }
        setTitle(getResources().getString(R.string.setting_device_list));


        clsApp gApp = (clsApp)this.getApplication();
        // pushActivity here is paired with popActivity in onDestroy.
        gApp.pushActivity(this);
        _recyclerView = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        _recyclerView.setLayoutManager(linearLayoutManager);
        
        // The list stays empty until the reply to this request sets its adapter.
        this.getList();

        return;
    }
    @Override
    protected void onResume() {
        super.onResume();

        clsApp gApp = (clsApp)this.getApplication();
        // setCurrentActivity here is paired with clearCurrentActivity in onPause.
        gApp.setCurrentActivity(this);
    }
    @Override
    protected void onPause() {
        ((clsApp)this.getApplication()).clearCurrentActivity(this, false);
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        ((clsApp)this.getApplication()).popActivity(this);
        super.onDestroy();
    }

    /**
     * The home arrow closes the screen. Every other item is also reported as handled by returning
     * true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return true;
    }
    /**
     * Builds the standard parameters and queues the request. The name "GetDeviceList" is what
     * onHttpURLCtrlListener compares against to choose the handler. The toast appears only when
     * run returns false, and the method always returns true.
     */
    public boolean getList() {
        //send to the server
        JSONObject postDataParams = new JSONObject();
        Comm.putStandardDataParams(this, postDataParams);


        String szLastConnURL = "Account/GetDeviceList";
        String szLastConnName = "GetDeviceList";
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        if (((clsApp) this.getApplication())._httpURLCtrl.run(httpURLItem) == false) {
            Toast.makeText(this, "Internet Error", Toast.LENGTH_LONG).show();
        }
        return true;
    }
    /**
     * Only click type 0, which the adapter sends from the remove control, does anything. The
     * server delete is sent only after the user picks Yes; No just closes the dialog.
     */
    public void DoItemSelected(SettingDeviceListAdapter.DeviceItem item, int nClickType) {

        if(nClickType==0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            //send to the server
                            Comm.getMyID(_me);

                            JSONObject postDataParams = null;
                            try {

                                postDataParams = new JSONObject();
                                Comm.putStandardDataParams(_me, postDataParams);
                                // The server is expected to echo this ID back as JK_DeviceID,
                                // which onHttpURLCtrlListener passes to removeItem.
                                postDataParams.put(JK.JK_DeviceID, item._lDeviceId);
                            }
                            catch (JSONException e) {
                                Log.d("------", e.toString());
                                e.printStackTrace();
                                // If building the parameters fails, no request is sent.
                                return;
                            }

                            String szLastConnURL = "Account/DeleteDevice";
                            String szLastConnName = "DeleteDevice";
                            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(_me, szLastConnName, false, szLastConnURL, postDataParams);
                            if (((clsApp) getApplication())._httpURLCtrl.run(httpURLItem) == false) {
                                Toast.makeText(_me, "Internet Error", Toast.LENGTH_LONG).show();
                            }

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.setting_remove_device)).setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                    .setNegativeButton(getResources().getString( R.string.button_no), dialogClickListener).show();
        }

        return;
    }
    /**
     * Callback for every request this activity runs; the request name in httpURLItem._szFunc
     * decides how the reply is used. DoError screens the reply first, and an error with a zero
     * reference ID stops here.
     */
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {

        String szRespone = objResponse.toString();

        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        if(er!=null && er._lSendRefID==0L) {
            return;
        }

        JSONObject jsonObj = null;
        JSONArray  jArray = null;

        try {

            Log.d("------Http", szRespone);

            if (er != null) {

            } else if (szRespone.startsWith("[") == true) {
                jArray = new JSONArray(szRespone);
            } else {
                jsonObj = new JSONObject(szRespone);
            }
            if (jsonObj == null) {
                return;
            }


            if(httpURLItem._szFunc.equals("GetDeviceList")==true) {
                // Each list reply replaces the adapter, so the whole list is rebuilt from this
                // reply.
                _recyclerView.setAdapter(new SettingDeviceListAdapter(this, jsonObj));
            }
            else if(httpURLItem._szFunc.equals("DeleteDevice")==true) {
                SettingDeviceListAdapter settingDeviceListAdapter = (SettingDeviceListAdapter) _recyclerView.getAdapter();
                try {
                    // The row is removed only once the server answers, and only the row whose ID
                    // the server returned.
                    long lDeviceID = jsonObj.getLong(JK.JK_DeviceID);
                    settingDeviceListAdapter.removeItem(lDeviceID);
                }
                catch (JSONException e) {
                    Comm.AppendLog(this, "xxx", e);

                    Toast.makeText(this,e.toString() ,Toast.LENGTH_LONG).show();
                    Log.d("------",e.toString());
                }
            }

        } catch (JSONException e) {

            Toast.makeText(this,e.toString() ,Toast.LENGTH_LONG).show();
            Log.d("------",e.toString());
        }
        return;
    }

}
