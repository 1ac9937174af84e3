/*
 * Drives the settings screens in Robolectric against the server replacement, then checks what the
 * screens show and what the server holds. Each test registers a new number through the
 * registration screen, starts the main screen from the returned intent, and opens Settings from
 * its drawer. Other users and devices are created, and server state is read back, through HTTP
 * calls to the replacement. Robolectric only records the activity a click starts, so each test
 * builds the next screen itself from that intent.
 */
package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** G1: the bar's position times 4 is stored, restored when Settings opens again, and added to the chat bubbles' text size. */
    @Test
    public void fontSizeBarEnlargesChatBubbles() throws Exception {
        Intent main = TestSupport.register("5551011", "Fay");
        Context app = RuntimeEnvironment.getApplication();
        // Gus is a second user created through the API alone, and his message to Fay is posted
        // before the main screen is built.
        TestSupport.OtherUser gus = TestSupport.otherUser("5551012", "Gus");
        // A text message in the clear ("I" first), as the app sends one.
        TestSupport.stubPost("Chat/SendChatMsg", gus.body().put(JK.JK_ChatAccHdrID, 0).put(JK.JK_ToUserID, SharedPrefManager.getUserID(app))
                .put(JK.JK_FlowType, 0).put(JK.JK_MsgType, 1).put(JK.JK_TextMsg, "IHello Fay").put(JK.JK_SendRefID, 1));
        DrawerActivity d = ProfileTest.main(main);

        SettingMainActivity s = ProfileTest.open(d, R.id.drawer_setting, SettingMainActivity.class);
        ((SeekBar) s.findViewById(R.id.sbFontSize)).setProgress(5);
        // Position 5 is stored as 5 × 4 = 20.
        assertEquals(20, SharedPrefManager.getDiffFontSize(app));
        s.finish();
        // A new instance keeps no views from the old one, so position 5 here can only come from
        // the stored value.
        s = ProfileTest.open(d, R.id.drawer_setting, SettingMainActivity.class);
        assertEquals(5, ((SeekBar) s.findViewById(R.id.sbFontSize)).getProgress());

        RecyclerView chats = d.findViewById(R.id.list);
        // Requests run on real threads, so the test waits for the single row, which is the chat
        // Gus's message started.
        TestSupport.idleUntil(() -> chats.getChildCount() == 1);
        chats.getChildAt(0).performClick();
        // The click only records the chat screen's intent, so the test builds and sets up that
        // screen itself.
        ChatListActivity chat = Robolectric.buildActivity(ChatListActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        // The bubble shows the text without its leading "I".
        TestSupport.idleUntil(() -> TestSupport.shownTexts(chat).contains("Hello Fay"));
        TextView bubble = find(chat.getWindow().getDecorView(), "Hello Fay");
        // A freshly inflated item has the layout's base size for received text with no setting
        // applied, so the bubble must be exactly 20 larger.
        TextView plain = LayoutInflater.from(chat).inflate(R.layout.activity_chat_item, null).findViewById(R.id.txtMsgRecv);
        assertEquals(plain.getTextSize() + 20, bubble.getTextSize(), 0.01);
    }

    /**
     * Searches depth-first, in child order, for the first shown TextView whose text equals the
     * given one, and returns null if there is none.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown())
            return (TextView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null)
                    return t;
            }
        return null;
    }

    /**
     * G2: with the same user on a second device, Settings lists both; this device's row has no remove
     * control; the other is removed only after the user confirms.
     */
    @Test
    public void listsLinkedDevicesAndRemovesAnotherAfterConfirmation() throws Exception {
        Intent main = TestSupport.register("5551021", "Hal");
        // Registers Hal's number again from another hardware ID, which gives the same user a
        // second device.
        TestSupport.otherUser("5551021", "Hal");
        DrawerActivity d = ProfileTest.main(main);
        SettingMainActivity s = ProfileTest.open(d, R.id.drawer_setting, SettingMainActivity.class);
        s.findViewById(R.id.tvDeviceList).performClick();
        Intent in = shadowOf(s).getNextStartedActivityForResult().intent;
        SettingDeviceListActivity list = Robolectric.buildActivity(SettingDeviceListActivity.class, in).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        TestSupport.idleUntil(() -> rows.getChildCount() == 2);

        // Takes the rows to be in the server's order: if the server lists this device first, its
        // row is 0, otherwise 1.
        int mine = SharedPrefManager.getDeviceToken(list).equals(device(0).getString(JK.JK_DeviceToken)) ? 0 : 1;
        assertEquals(View.INVISIBLE, rows.getChildAt(mine).findViewById(R.id.tvRemove).getVisibility());
        View remove = rows.getChildAt(1 - mine).findViewById(R.id.tvRemove);
        assertEquals(View.VISIBLE, remove.getVisibility());

        remove.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling must send nothing, so real time passes for any request to run before both the
        // rows and the server list are checked.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, rows.getChildCount());
        assertEquals(2, devices().length());

        remove.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The other device's row is gone, and this device's token is the only one left on the
        // server.
        TestSupport.idleUntil(() -> rows.getAdapter().getItemCount() == 1);
        JSONArray left = devices();
        assertEquals(1, left.length());
        assertEquals(SharedPrefManager.getDeviceToken(list), left.getJSONObject(0).getString(JK.JK_DeviceToken));
    }

    /** The server's list of this user's devices, asked as this device. */
    private static JSONArray devices() throws Exception {
        // Each call asks the server afresh, using this device's access and device tokens.
        return new JSONObject(TestSupport.stubPost("Account/GetDeviceList", TestSupport.me().body())).getJSONArray(JK.JK_ListOfDevice);
    }

    private static JSONObject device(int i) throws Exception {
        return devices().getJSONObject(i);
    }
}
