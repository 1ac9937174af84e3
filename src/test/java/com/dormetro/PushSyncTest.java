package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.SharedPrefManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushSyncTest {

    private static clsApp app() {
        return (clsApp) RuntimeEnvironment.getApplication();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A Firebase push as the service receives it, with a notification body. */
    private static void push(String body) {
        Bundle b = new Bundle();
        b.putString("from", "firebase");
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.body", body);
        Robolectric.setupService(FCMMsg.class).onMessageReceived(new RemoteMessage(b));
    }

    /** H1: a push polls the server; when the poll fails, the saved message body is shown as a notification. */
    @Test
    public void aPushWhoseNotifyPollFailsShowsTheSavedBody() throws Exception {
        TestSupport.register("5558001", "Hana");
        TestSupport.idleUntil(() -> app()._lGetPendingMsgTime == 0);
        HttpURLConnectionAync.setExtConnection("http://127.0.0.1:1");
        push("Ben: are you home?");
        assertTrue(SharedPrefManager.getFireBaseNotify(app()));
        TestSupport.idleUntil(() -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("Ben: are you home?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("my_chann", n.getChannelId());
    }

    /** H2: a new token is reported to the server and becomes the stored one only when the server replies. */
    @Test
    public void aNewTokenIsStoredOnceTheServerReplies() throws Exception {
        TestSupport.register("5558002", "Hugo");
        FCMMsg svc = Robolectric.setupService(FCMMsg.class);
        svc.onNewToken("token-1");
        assertEquals("token-1", SharedPrefManager.getInstance(app()).getFirebaseMsgToken());
        svc.onNewToken("token-2");
        assertEquals("token-1", SharedPrefManager.getInstance(app()).getFirebaseMsgToken());
        TestSupport.idleUntil(() -> SharedPrefManager.getInstance(app()).getFirebaseMsgToken().equals("token-2"));
        assertEquals("", SharedPrefManager.getInstance(app()).getTmpFirebaseMsgToken());
    }
}
