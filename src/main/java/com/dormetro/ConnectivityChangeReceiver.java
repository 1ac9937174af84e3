/*
 * Reacts to a broadcast by resending queued invites. When the stored registration status is 100
 * and a network is available, each unsent JSON string from InviteListDB is posted to
 * "Organization/SendInvite" through the app-wide HttpURLCtrl. The "Connection changed" toast
 * appears only for connectivity-change actions.
 */
package com.dormetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    /**
     * Holds the context from the latest onReceive so that SendInvite can use it.
     */
    private Context _Ctx;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("------onReceive", "---------------onReceive--------------");
        System.out.println("*** Action: " + intent.getAction());
        if(intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Toast.makeText(context, "Connection changed", Toast.LENGTH_SHORT).show();
        }

        _Ctx = context;
        if (SharedPrefManager.getRegisterStatus(context) != 100) {
            return;
        }
        if (!Comm.isNetworkAvailable(_Ctx)) {
            return;
        }

        SendInvite();
    }

    private boolean SendInvite() {
        // The application context must be a clsApp, or this cast throws.
        clsApp gApp = (clsApp)_Ctx.getApplicationContext();

        InviteListDB db = new InviteListDB(_Ctx);
        List<String> strList = db.getUnsendJson();

        try {
            JSONObject jsonObj;
            for(int i=0; i<strList.size(); i++) {
                jsonObj = new JSONObject(strList.get(i));
                String szLastConnURL = "Organization/SendInvite";
                String szLastConnName = "SendInvite";
                HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, true, szLastConnURL, jsonObj);
                // Each request is keyed by the send-reference ID from its own JSON, and the result
                // of run is ignored.
                httpURLItem1._lKey = jsonObj.getLong(JK.JK_SendRefID);
                gApp._httpURLCtrl.run(httpURLItem1);
            }
            return true;
        } catch (JSONException e) {
            Comm.AppendLog(_Ctx, "xxx", e);
            Toast.makeText(_Ctx, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
        return false;
    }
}
