/*
 * Robolectric tests of the official-account screens, run against the stub server that TestSupport
 * talks to. The officialAccounts helper opens a freshly registered user's main screen and switches
 * the drawer to the official-account list. The first test adds accounts by code through a dialog.
 * The second follows the portal from its list row to OfficialAccountActivity, reads the page HTML
 * the WebView was sent to, and calls the page's JavaScript bridge directly. It then checks the
 * started screens and the rows that ChatListDB reads back. Each test registers its own phone
 * numbers.
 */
package com.dormetro;

import static com.dormetro.ChatSettingsTest.dialog;
import static com.dormetro.ChatSettingsTest.listed;
import static com.dormetro.ProfileTest.main;
import static com.dormetro.ChatSettingsTest.next;
import static com.dormetro.ChatSettingsTest.row;
import static com.dormetro.TestSupport.waitFor;
import static com.dormetro.ChatSettingsTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class OfficialAccountTest {

    /**
     * Runs ProfileTest.main, which waits for the first sync, then picks the official-account
     * drawer item. The Residents' Portal row is looked up before returning, so callers start from
     * a list that already shows it.
     */
    static DrawerActivity officialAccounts(Intent start) {
        DrawerActivity a = main(start);
        ((NavigationView) a.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(R.id.drawer_official_account, 0);
        row(a, R.id.list, R.id.tvTitle, "Residents' Portal");
        return a;
    }

    /** F17: the list of official accounts, and adding one by its code; an unknown code adds none. */
    @Test
    public void listsAndAddsOfficialAccounts() throws Exception {
        DrawerActivity a = officialAccounts(TestSupport.register("5557101", "Mia"));
        // Visitor Guide is listed from the start, but Gate Office is not, because it only appears
        // once its code is added below.
        assertTrue(listed(a, R.id.list, R.id.tvTitle, "Visitor Guide"));
        assertFalse(listed(a, R.id.list, R.id.tvTitle, "Gate Office"));

        // This menu item opens the dialog whose text field takes an account code.
        shadowOf(a).clickMenuItem(R.id.drawer_add_official_account);
        ((EditText) dialog().findViewById(R.id.editTextDialogUserInput)).setText("nobody");
        yes();
        // The dialog must close before the list is checked, so the assertion below sees the answer
        // to the unknown code rather than a request still running.
        TestSupport.idleUntil(() -> !dialog().isShowing());
        assertFalse(listed(a, R.id.list, R.id.tvTitle, "Gate Office"));

        shadowOf(a).clickMenuItem(R.id.drawer_add_official_account);
        ((EditText) dialog().findViewById(R.id.editTextDialogUserInput)).setText("gateoffice");
        yes();
        // After the known code, the Gate Office row is looked up, and its memo column must hold
        // the opening-hours text.
        row(a, R.id.list, R.id.tvTitle, "Gate Office");
        assertTrue(listed(a, R.id.list, R.id.tvMemo, "Opening hours"));
    }

    /** F18: the portal signs the user in, shows its menu; menu items open a page or join a chat, and the page starts a chat. */
    @Test
    public void opensAPortalAndActsOnIt() throws Exception {
        Intent start = TestSupport.register("5557111", "Mia");
        // Bob is a second registered user, so the portal's personal-chat call has someone to chat
        // with.
        TestSupport.OtherUser bob = TestSupport.otherUser("5557112", "Bob");
        DrawerActivity a = officialAccounts(start);
        row(a, R.id.list, R.id.tvTitle, "Residents' Portal").performClick();
        OfficialAccountActivity oa = next(a, OfficialAccountActivity.class);
        WebView wv = oa.findViewById(R.id.webview);
        // The shadow WebView records the URL it was asked to load but renders nothing. The test
        // therefore refetches the path and query (URL.getFile) from the stub to see the HTML
        // itself.
        TestSupport.idleUntil(() -> shadowOf(wv).getLastLoadedUrl() != null);
        URL page = new URL(shadowOf(wv).getLastLoadedUrl());
        String html = TestSupport.stubGet(page.getFile());
        // The name and the number are checked separately, so the assertion does not depend on what
        // stands between the parenthesis and the number.
        assertTrue(html, html.contains("Signed in as Mia (") && html.contains("5557111)"));

        // The bridge is registered under the name OAWebAppInterface. Calling its methods here does
        // what the page's script would do.
        OAWebAppInterface js = (OAWebAppInterface) shadowOf(wv).getJavascriptInterface("OAWebAppInterface");
        js.showActiveMenu();
        // The menu's button layout is shown asynchronously, so the wait comes before tvC2 and tvC3
        // are read.
        TestSupport.idleUntil(() -> oa.findViewById(R.id.layoutbutton).isShown());
        TextView help = oa.findViewById(R.id.tvC2), community = oa.findViewById(R.id.tvC3);
        assertEquals("Help", help.getText().toString());
        help.performClick();
        WebViewActivity web = next(oa, WebViewActivity.class);
        // The Help item opens WebViewActivity on a URL ending in page=help.
        assertTrue(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("page=help"));

        assertEquals("Community", community.getText().toString());
        community.performClick();
        // The Community item starts ChatListActivity only after some work, hence the wait. The
        // ChatAccHdrID extra is then resolved in the local database to the community chat's name.
        TestSupport.idleUntil(() -> shadowOf(oa).peekNextStartedActivity() != null);
        Intent joined = shadowOf(oa).getNextStartedActivity();
        assertEquals(ChatListActivity.class.getName(), joined.getComponent().getClassName());
        assertEquals("Residents' community", new ChatListDB(oa).getChatAccHdrByID(joined.getLongExtra("ChatAccHdrID", 0))._szChatAccHdrName);

        // The JSON carries Bob's number with a +1 prefix, a Type of 1 and HTML content, whose text
        // is what must reach the chat.
        js.gotoPersonalChat(new JSONObject().put("PhoneNo", "+15557112").put("Type", 1).put("Content", "<html><b>Hello from the portal</b></html>").toString());
        TestSupport.idleUntil(() -> shadowOf(oa).peekNextStartedActivity() != null);
        ChatListActivity chat = next(oa, ChatListActivity.class);
        // The z array gives the lambda a writable slot for the chat header id, which it polls
        // until the local database has a single chat with Bob.
        waitFor(200);
        long[] z = new long[1];
        TestSupport.idleUntil(() -> (z[0] = new ChatListDB(chat).getSingleChatAccHdrByUser(bob.id)) != 0);
        // The chat id found above and the portal's text are passed on to
        // ChatSettingsTest.waitSent.
        ChatSettingsTest.waitSent(bob, z[0], 7, "Hello from the portal");
    }
}
