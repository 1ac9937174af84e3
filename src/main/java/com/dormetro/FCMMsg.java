/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message raises a notify flag in shared
 * preferences, saves any notification body, then asks the application object to fetch server
 * notifications. Token refreshes go through storeFirebaseMsgToken, which either stores the first
 * token directly or keeps a replacement aside and posts it to the server.
 */
package com.dormetro;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMMsg extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // The flag is raised for every message, whether or not it carries a payload.
        SharedPrefManager.setFireBaseNotify(this, true);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Only the notification body is kept; a data-only message leaves the stored text
            // unchanged.
            SharedPrefManager.setFireBaseNotifyMsg(this, remoteMessage.getNotification().getBody());

            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        clsApp gApp = (clsApp)getApplication();
        // Runs after the preference writes above, for every message received.
        gApp.getSvrNotificaton();
    }

    /**
     * Called if the FCM registration token is updated.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        String refreshedToken = token;
        Log.d("Firebase log", "Refreshed token: " + refreshedToken);

        storeFirebaseMsgToken(refreshedToken);
    }

    private void storeFirebaseMsgToken(String token) {
        // With a token already stored, the new one is kept aside and reported to the server
        String strOldToken = SharedPrefManager.getInstance(this).getFirebaseMsgToken();
        // An empty stored token means none was saved yet, so the else branch stores this one as
        // the current token without contacting the server.
        if(strOldToken.length() > 0) {
            SharedPrefManager.getInstance(getApplicationContext()).setTmpFirebaseMsgToken(token);
            JSONObject postDataParams = null;
            try {
                postDataParams = new JSONObject();
                postDataParams.put(JK.JK_AppVersion, 74);
                // The request carries the device ID and access token from preferences along with
                // the new token.
                postDataParams.put(JK.JK_DeviceID, SharedPrefManager.getDeviceID(this));
                postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(this));
                postDataParams.put(JK.JK_NewDeviceToken, token);

            } catch (JSONException e) {
                Log.d("------", e.toString());
                e.printStackTrace();
            }
            String szLastConnURL = "Account/ChangeDeviceToken";
            String szLastConnName = "ChangeDeviceToken";
            clsApp gApp = (clsApp) getApplication();

            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
            // A failed send is only logged; the new token stays in the temporary slot.
            if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
                Log.d("------szHttpErr", "3");
            }
        } else {
            SharedPrefManager.getInstance(getApplicationContext()).setFirebaseMsgToken(token);
        }
    }

}
