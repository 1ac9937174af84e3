package com.dormetro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dormetro.utility.Comm;
import com.dormetro.utility.JK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns server push messages into local notifications. It works on the pending and shown notify
 * lists held by clsApp.
 */
public class SignalRService {
    public static class NotifyItem{
        public int nType;
        public String szTitle;
        public String szBody;
        public String szLogo;
        public long lHdrID;
        public long lDtlID;
        public boolean bMute;
    }
    private clsApp _gApp;
    private static String NOTIFICATION_CHANNEL_ID="my_chann";
    public SignalRService(clsApp gApp)
    {
        _gApp=gApp;
    }
    /**
     * szJsonType must carry JK_Type, JK_ID and JK_End. If any is missing or unparsable, the error
     * is logged and nothing else runs. JK_End picks the branch: 10 is a control message, 1 flushes
     * the queued items, 2 is ignored, and any other value goes to DrawerActivity.DoNotification.
     */
    public static void DoRun(clsApp gApp,String szJsonType,String szRespone)
    {
        int nType,nEnd;
        try {
            JSONObject jsonObj = new JSONObject(szJsonType);
            nType=jsonObj.getInt(JK.JK_Type);
            // Only checks that JK_ID is present and numeric; the value is thrown away. A message
            // without it is rejected by the catch below.
            jsonObj.getLong(JK.JK_ID);
            nEnd=jsonObj.getInt(JK.JK_End);

        }catch (JSONException e)
        {
            Comm.AppendLog(gApp,"GetPendingNotify-DoRun",e);
            Log.e("------JSONException",e.toString());
            return;
        }
        if (nEnd==10)
        {
            // The toast needs a live activity context, so it is skipped when _drawerActivity is
            // null.
            if (nType==34&&gApp._drawerActivity != null) {
                if (gApp._DEBUG)
                    Toast.makeText(gApp._drawerActivity, "--SignalR Connected--", Toast.LENGTH_LONG).show();
            }
            if (nType==36)
            {
                gApp.getSvrNotificaton();
            }
        }
        else if (nEnd==1)
        {
            if (gApp._listNotifyItem.size()>0)
            {
                boolean bFound;
                // Walks the pending list from the end. An item is copied to the display list only
                // if no entry with the same nType, lHdrID and lDtlID is there yet, so a duplicate
                // is shown once.
                for (int i=gApp._listNotifyItem.size()-1;i>=0;i--)
                {
                    bFound=false;
                    for (int j=0;j<gApp._listDispNotifyItem.size();j++)
                    if (gApp._listNotifyItem.get(i).nType==gApp._listDispNotifyItem.get(j).nType &&
                            gApp._listNotifyItem.get(i).lHdrID==gApp._listDispNotifyItem.get(j).lHdrID  &&
                            gApp._listNotifyItem.get(i).lDtlID==gApp._listDispNotifyItem.get(j).lDtlID) {
                        bFound =true;
                        break;
                    }
                    if (!bFound) gApp._listDispNotifyItem.add(gApp._listNotifyItem.get(i));
                }
                // Runs only when something was pending. DoNotice then clears both lists.
                DoNotice(gApp,gApp);
            }
        }
        else if (nEnd==2)
        {
            // nothing to do for this end type
        }
        else {
            Comm.AppendLog(gApp,"DoNotification","IN");
            DrawerActivity.DoNotification(nType, null, gApp, gApp,gApp._drawerActivity, szRespone);
        }

    }

    /**
     * The tag and id must match the ones passed to notify in DoNotice: the tag is the header ID as
     * a string and the id is the type. Otherwise the notification is not removed.
     */
    public static void noticeCancel(Context context, long lChatAccHdrID, int nType) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(String.valueOf(lChatAccHdrID),nType);
    }

    /**
     * Posts one notification per display item, then empties both lists and resets _lHdridNotify.
     * If the display list is empty, the pending items are used as they are, without the duplicate
     * check.
     */
    public static void DoNotice(Context context,clsApp gApp)
    {
        Comm.AppendLog(gApp,"SignalRService","DoNotice 1");
        if (gApp._listDispNotifyItem.size()==0) 
        {
            for (int i=0;i<gApp._listNotifyItem.size();i++) gApp._listDispNotifyItem.add(gApp._listNotifyItem.get(i));
        }
        for (int i=0;i<gApp._listDispNotifyItem.size();i++)
        {
            Comm.AppendLog(gApp,"SignalRService","DoNotice 2");
            Intent intent = new Intent(context, DrawerActivity.class);
            intent.putExtra("Type", gApp._listDispNotifyItem.get(i).nType);
            intent.putExtra("HdrID", gApp._listDispNotifyItem.get(i).lHdrID);
            intent.putExtra("DtlID", gApp._listDispNotifyItem.get(i).lDtlID);
            // Request code 200 and FLAG_UPDATE_CURRENT are shared by every item. Each new
            // PendingIntent overwrites the extras of the earlier ones, so every notification opens
            // with the last item's Type, HdrID and DtlID.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 200, intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // raw resource id of the notification sound
            final Uri sound = Uri.parse( "android.resource://"+ context.getPackageName() + "/2131623936");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later this runs once per item. cancelAll removes the notifications
                // posted earlier in this same loop, so only the last one stays.
                notificationManager.cancelAll();
                notificationManager.deleteNotificationChannel("my_channel_id_");
                notificationManager.deleteNotificationChannel("my_channel_id");
                // The channel is only created if it does not exist. Its settings cannot be changed
                // later from code, so edits to this block only reach fresh installs or renamed
                // channels.
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
                if (notificationChannel == null) {
                    int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                    notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Notifications", importance);
                    notificationChannel.setDescription("Channel description");
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setShowBadge(false);
                    // The channel itself is silent. On O and later the sound is played by hand
                    // through a Ringtone instead, so that bMute can silence single items.
                    notificationChannel.setSound(null, null);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{1000, 350});
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                if (!gApp._listDispNotifyItem.get(i).bMute) {
                    try {
                        Ringtone r = RingtoneManager.getRingtone(gApp, sound);
                        // Playback errors are swallowed so that a sound problem never stops the
                        // notification from posting.
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            ChatListDB chatListDB = new ChatListDB(context);
            // The badge number and content info both show the total unread count from the chat DB,
            // not a per-item count.
            int nUnread = chatListDB.getChatAllUnReadMsgCount();
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentTitle(gApp._listDispNotifyItem.get(i).szTitle)
                    .setContentText(gApp._listDispNotifyItem.get(i).szBody)
                    .setNumber(nUnread)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setContentInfo(String.valueOf(nUnread))
                    .setOngoing(false);
            Comm.AppendLog(gApp,"SignalRService","DoNotice 5");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Before O the sound goes on the notification itself, and only for items that are
                // not muted.
                if (!gApp._listDispNotifyItem.get(i).bMute) notificationBuilder.setSound(sound);
            }
            notificationBuilder.setSmallIcon(R.mipmap.logo_main);
            // A nonzero _lHdridNotify means the activity handles the notice itself. In that case
            // no system notification is posted for any item.
            if (gApp._lHdridNotify==0)
                notificationManager.notify(String.valueOf(gApp._listDispNotifyItem.get(i).lHdrID),gApp._listDispNotifyItem.get(i).nType, notificationBuilder.build());
        }
        if (gApp._lHdridNotify>0)
        {
            // Assumes _drawerActivity is set whenever _lHdridNotify is above 0.
            gApp._drawerActivity.DoNotify(gApp._nTypeNotify, gApp._lHdridNotify, 0);
        }
        gApp._lHdridNotify=0;
        gApp._listDispNotifyItem.clear();
        gApp._listNotifyItem.clear();
    }
}
