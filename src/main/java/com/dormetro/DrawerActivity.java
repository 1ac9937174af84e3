/*
 * The main screen after registration: a navigation drawer whose items swap fragments in one
 * content area, or open separate screens. The fragment on show is recorded in
 * gApp._ActiveFragment, and the options menu, the floating button and the list callbacks all
 * depend on it. Launch, notification and share intents are handled by doIntent, either at creation
 * or deferred from onNewIntent to onPostResume. Pending server notifications go through
 * DoNotification, then doNotification and getLost. When rows they refer to are missing locally,
 * the raw notification is queued in gApp and a download is started. DoSecondNotification stores
 * the download's reply and replays the queue, and dispatch finally updates the databases and
 * screens and sends broadcasts.
 */
package com.dormetro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dormetro.utility.Comm;
import com.dormetro.utility.DownlaodImageCtrl;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.MainDB;
import com.dormetro.utility.SharedPrefManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: a side drawer over the chat, official account, QR code, invitation, visit and
 * organisation lists. It also dispatches the pending server notifications (DoNotification).
 */
public class DrawerActivity extends AppCompatActivity implements
        ChatAccFragment.OnListFragmentInteractionListener,
        OfficialAccountFragment.OnListFragmentInteractionListener,
        InviteSendListFragment.OnListFragmentInteractionListener,
        InviteRecvListFragment.OnListFragmentInteractionListener,
        OrgListFragment.OnListFragmentInteractionListener {

    /**
     * Static so other code can reach the button. onResume sets it again, and onDestroy clears it
     * only when it still belongs to this activity's layout.
     */
    public static FloatingActionButton _fab;

    private clsApp gApp;
    private DrawerLayout _drawerLayout;
    private NavigationView _navView;
    private ActionBarDrawerToggle _toggle;
    private View _layoutSync;
    /**
     * An intent from onNewIntent, held until onPostResume, when the fragments are resumed and can
     * take it.
     */
    private Intent _intentNew;
    // The share (SEND / SEND_MULTIPLE) waiting for a chat to be picked in the chat list.
    private Intent _intentShared;
    /**
     * The add-official-account dialog's view and the dialog itself are kept so the reply handler
     * can cancel the dialog and the button handler can show the wait indicator.
     */
    private View _viewDialog;
    private AlertDialog _dlgDialog;

    // With fragment 1.3 the result of a fragment's startActivityForResult goes to the fragment's
    // own onActivityResult with its request code, not to the host; these pass it to DoActivityResult.
    public static class ChatAccResultFragment extends ChatAccFragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            DoActivityResult(requestCode, resultCode, data);
        }
    }

    public static class InviteSendListResultFragment extends InviteSendListFragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            DoActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The result subclasses reuse the base fragments' newInstance: only the arguments bundle of
     * the fragment built by the factory is kept.
     */
    private static Fragment withArgs(Fragment f, Fragment factory) {
        f.setArguments(factory.getArguments());
        return f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gApp = (clsApp) getApplication();
        // Reached through a share or an old notification before registration is complete.
        if (SharedPrefManager.getRegisterStatus(this) != 100) {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_drawer);
        // Registers this activity with the app and creates a new image download controller for
        // each creation of the activity.
        gApp._drawerActivity = this;
        gApp._downloadImgCtl = new DownlaodImageCtrl(this);

        _layoutSync = findViewById(R.id.drawer_sync);
        _fab = findViewById(R.id.drawer_fab);
        // Create an organisation: pick the members, then OrgInfoActivity creates it (OrgID 0).
        _fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DrawerActivity.this, ContactSelectActivity.class);
                intent.putExtra("EditMode", 3);
                intent.putExtra("ChatAccType", 0);
                intent.putExtra("IsOrg", true);
                intent.putExtra("OrgID", 0L);
                startActivity(intent);
            }
        });

        _drawerLayout = findViewById(R.id.drawer_layout);
        _navView = findViewById(R.id.drawer_nav);
        _navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                _drawerLayout.closeDrawer(GravityCompat.START);
                return selectItem(item.getItemId());
            }
        });
        // Each time the drawer opens, the gate and report items are shown or hidden again from the
        // current organisation rights.
        _toggle = new ActionBarDrawerToggle(this, _drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                updateMenu();
            }
        };
        _drawerLayout.addDrawerListener(_toggle);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Back from an organisation's screen returns to its list.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                // When the back stack becomes empty, the title goes back to the checked drawer
                // item's title.
                if (fm.getBackStackEntryCount() == 0 && _navView.getCheckedItem() != null)
                    setTitle(_navView.getCheckedItem().getTitle());
                // Records the fragment now in the content area as the active one, so menus and
                // callbacks follow it.
                setActiveFragment(fm.findFragmentById(R.id.drawer_content));
            }
        });

        // A fresh start handles the launching intent and falls back to the chat list. On
        // recreation the fragment manager has already restored the fragment, so only the
        // active-fragment record is set again.
        if (savedInstanceState == null) {
            if (!doIntent(getIntent()))
                selectItem(R.id.drawer_chat);
        } else
            setActiveFragment(getSupportFragmentManager().findFragmentById(R.id.drawer_content));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (_toggle != null)
            _toggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest intent.
        setIntent(intent);
        // Handled once the fragments are resumed.
        _intentNew = intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Not null only between onResume and onPause. dispatch uses it to tell whether this screen
        // is in front.
        gApp._drawerActivityActive = this;
        _fab = findViewById(R.id.drawer_fab);
        // Pending server notifications are fetched on every resume.
        gApp.getSvrNotificaton();
        updateFab();
        updateMenu();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The sync finished while this screen was not active.
        if (_layoutSync.getVisibility() == View.VISIBLE && !gApp._bResetDB)
            doDBSyncFinish();
        if (_intentNew != null) {
            Intent in = _intentNew;
            // Cleared before doIntent runs, so the same intent is not handled twice.
            _intentNew = null;
            doIntent(in);
        }
    }

    @Override
    protected void onPause() {
        gApp._drawerActivityActive = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the static only if it is still this activity's view, so a newer instance's button
        // is not dropped.
        if (_fab != null && _fab == findViewById(R.id.drawer_fab))
            _fab = null;
        // The same guard: only the registered instance clears the app's drawer and fragment
        // records.
        if (gApp._drawerActivity == this) {
            gApp._drawerActivity = null;
            gApp._ActiveFragment = null;
            gApp._ActivePrevFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (_drawerLayout.isDrawerOpen(GravityCompat.START))
            _drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add button is offered only on the official account list. setActiveFragment calls
        // invalidateOptionsMenu so this runs again whenever the fragment changes.
        if (gApp._ActiveFragment instanceof OfficialAccountFragment)
            getMenuInflater().inflate(R.menu.drawer_official_account, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home button first.
        if (_toggle.onOptionsItemSelected(item))
            return true;
        if (item.getItemId() == R.id.drawer_add_official_account) {
            DoAddOAHdr();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Intent extras: ResetDB (or the NeedRefreshDB pref) starts a full sync; Type/HdrID/DtlID come
     * from a notification tap; SEND/SEND_MULTIPLE shows the chat list to pick the target chat.
     * Returns true when it showed a fragment.
     */
    private boolean doIntent(Intent in) {
        // The _bResetDB check stops a second sync from starting while one runs. The local database
        // is emptied, the sync overlay is shown, and RefreshDBTable's result becomes the flag.
        // When that result is false, the overlay is hidden at once. Otherwise onPostResume hides
        // it once the flag is false and the overlay is still visible.
        if (!gApp._bResetDB && (in.getIntExtra("ResetDB", 0) == 1 || SharedPrefManager.getNeedRefreshDB(this))) {
            new MainDB(this).deleteAll();
            doDBSyncStart();
            gApp._bResetDB = gApp.RefreshDBTable();
            if (!gApp._bResetDB)
                doDBSyncFinish();
        }

        String szAction = in.getAction();
        if (Intent.ACTION_SEND.equals(szAction) || Intent.ACTION_SEND_MULTIPLE.equals(szAction)) {
            _navView.setCheckedItem(R.id.drawer_chat);
            // A share opens the chat list in pick mode. _intentShared is assigned after
            // showFragment because showFragment clears it for top-level fragments.
            showFragment(withArgs(new ChatAccResultFragment(), ChatAccFragment.newInstance("", true)), false);
            _intentShared = in;
            // Returning true keeps onCreate from replacing the picker with the plain chat list.
            return true;
        }

        int nType = in.getIntExtra("Type", -1);
        // Type 14, a chat message notification: shows the chat list and opens that chat on top of
        // it.
        if (nType == 14) {
            selectItem(R.id.drawer_chat);
            Intent intent = new Intent(this, ChatListActivity.class);
            intent.putExtra("ChatAccHdrID", in.getLongExtra("HdrID", 0L));
            intent.putExtra("UserID", 0L);
            intent.putExtra("ChatAccHdrParentID", 0L);
            intent.putExtra("FromJoin", false);
            intent.putExtra("FromPrivate", false);
            startActivity(intent);
            return true;
        } else if (nType == 121) {
            // Type 121, an invitation notification: shows the received invitations. Its detail
            // screen opens only when a non-zero DtlID is given.
            selectItem(R.id.drawer_invite_recv);
            long lInvDtlID = in.getLongExtra("DtlID", 0L);
            if (lInvDtlID != 0) {
                Intent intent = new Intent(this, InviteRecvDetailActivity.class);
                intent.putExtra("InvDtlID", lInvDtlID);
                startActivity(intent);
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the drawer item's fragment, or opens its screen. Returns false for the screens, so the
     * item is not marked as selected.
     */
    private boolean selectItem(int nID) {
        Fragment f;
        // Each drawer item builds a new fragment, so choosing the current item again reloads it.
        if (nID == R.id.drawer_chat)
            f = withArgs(new ChatAccResultFragment(), ChatAccFragment.newInstance("", false));
        else if (nID == R.id.drawer_official_account)
            f = OfficialAccountFragment.newInstance(1);
        else if (nID == R.id.drawer_my_qrcode)
            f = ProfileQRCodeFragment.newInstance();
        else if (nID == R.id.drawer_invite_recv)
            f = InviteRecvListFragment.newInstance(1);
        else if (nID == R.id.drawer_my_visitor)
            f = MyVisitFragment.newInstance("", "");
        else if (nID == R.id.drawer_organization)
            f = OrgListFragment.newInstance(0, 0);
        else if (nID == R.id.drawer_gate)
            f = OrgListFragment.newInstance(5, 0);
        else if (nID == R.id.drawer_report)
            f = OrgListFragment.newInstance(2, 0);
        else {
            // Any other item opens a screen: the profile for drawer_profile, and settings for
            // every remaining ID.
            startActivity(new Intent(this, nID == R.id.drawer_profile ? ProfileActivity.class : SettingMainActivity.class));
            return false;
        }
        _navView.setCheckedItem(nID);
        showFragment(f, false);
        return true;
    }

    /**
     * A drawer item replaces the whole stack; an organisation's screen (bChild) goes on top of its
     * list.
     */
    private void showFragment(Fragment f, boolean bChild) {
        FragmentManager fm = getSupportFragmentManager();
        // A drawer item first pops every child entry and drops a pending share, so the new
        // fragment starts a clean stack.
        if (!bChild) {
            _intentShared = null;
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.drawer_content, f);
        if (bChild)
            ft.addToBackStack(null);
        ft.commit();
        // the active fragment is attached at once: pushes and replies reach it right after
        fm.executePendingTransactions();
        // The fragment is recorded as active right after the commit has run.
        setActiveFragment(f);
    }

    private void setActiveFragment(Fragment f) {
        // Ignores null and the fragment already active, so the previous-fragment record is not
        // overwritten with the active fragment itself.
        if (f == null || f == gApp._ActiveFragment)
            return;
        gApp._ActivePrevFragment = gApp._ActiveFragment;
        gApp._ActiveFragment = f;
        invalidateOptionsMenu();
        updateFab();
    }

    // The button creates an organisation, so it shows on the organisation list only.
    private void updateFab() {
        // Shown only when the organisation list item is checked, no child screen is stacked, and
        // the active fragment is not an invitation list.
        MenuItem item = _navView.getCheckedItem();
        if (item != null && item.getItemId() == R.id.drawer_organization
                && getSupportFragmentManager().getBackStackEntryCount() == 0
                && !(gApp._ActiveFragment instanceof InviteSendListFragment))
            _fab.show();
        else
            _fab.hide();
    }

    // Gate and report are offered only when some organisation grants them.
    private void updateMenu() {
        Menu menu = _navView.getMenu();
        // An item is visible only when getOrgList returns a non-null list for that type.
        menu.findItem(R.id.drawer_gate).setVisible(OrgListFragment.getOrgList(this, 5) != null);
        menu.findItem(R.id.drawer_report).setVisible(OrgListFragment.getOrgList(this, 2) != null);
    }

    public void doDBSyncStart() {
        _layoutSync.setVisibility(View.VISIBLE);
    }

    public void doDBSyncFinish() {
        _layoutSync.setVisibility(View.GONE);
        updateMenu();
        MenuItem item = _navView.getCheckedItem();
        // Rebuilds the current drawer item's fragment so it reloads the synced data. When no item
        // is checked, the chat list is used.
        selectItem(item == null ? R.id.drawer_chat : item.getItemId());
    }

    // +-------------------- Fragment listeners --------------------+
    @Override
    public void onChatAccFragmentInteraction(ChatListDB.ChatAccHdrItem item, int nClickType, int nType, View viewItem) {
        // A long press is handed to the active chat list fragment's DoItemSelected. If another
        // fragment is active, it is ignored.
        if (nClickType == 1) {
            if (gApp._ActiveFragment instanceof ChatAccFragment)
                ((ChatAccFragment) gApp._ActiveFragment).DoItemSelected(item, nClickType, nType, viewItem);
            return;
        }
        Intent in = new Intent(this, ChatListActivity.class);
        in.putExtra("ChatAccHdrID", item._lChatAccHdrID);
        in.putExtra("UserID", item._lSingleChatUserID);
        in.putExtra("ChatAccHdrParentID", item._lChatAccHdrParentID);
        in.putExtra("FromJoin", false);
        // FromPrivate is true when the adapter reported nType 1, that is, rows from a private-code
        // search.
        in.putExtra("FromPrivate", (nType == 1));
        // With a pending share, the action, MIME type, text and stream are passed on. One URI goes
        // as a string and several as a parcelable list, both under SharedInFileUri.
        if (_intentShared != null) {
            String szAction = _intentShared.getAction();
            in.putExtra("SharedInAction", szAction);
            in.putExtra("SharedInFileType", _intentShared.getType());
            in.putExtra("SharedText", _intentShared.getStringExtra(Intent.EXTRA_TEXT));
            if (Intent.ACTION_SEND.equals(szAction)) {
                Uri uri = _intentShared.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null)
                    in.putExtra("SharedInFileUri", uri.toString());
            } else {
                ArrayList<Uri> listUri = _intentShared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                in.putParcelableArrayListExtra("SharedInFileUri", listUri);
            }
            // back to the normal chat list
            selectItem(R.id.drawer_chat);
        }
        startActivity(in);
    }

    @Override
    public void onOfficialAccountFragmentInteraction(OfficialAccountAdapter.OAHdrItem item, int action) {
        // The item is also handed over through gApp._oaItemPassing, besides the extras.
        gApp._oaItemPassing = item;
        Intent in = new Intent(this, OfficialAccountActivity.class);
        in.putExtra("oahdrid", item._loahdrid);
        in.putExtra("oahdrURL", item._szoahdrURL);
        in.putExtra("oahdrErrorURL", item._szoahdrErrorURL);
        in.putExtra("oahdrURLAccessCode", item._szoahdrURLAccessCode);
        in.putExtra("oahdrTitle", item._szoahdrTitle);
        startActivity(in);
    }

    @Override
    public void onInviteSendListFragmentInteraction(InviteListDB.InviteItem item, int nClickType) {
        if (gApp._ActiveFragment instanceof InviteSendListFragment)
            ((InviteSendListFragment) gApp._ActiveFragment).DoItemSelected(item, nClickType);
    }

    @Override
    public void onInviteRecvListFragmentInteraction(InviteListDB.InviteItem item, int nClickType) {
        if (gApp._ActiveFragment instanceof InviteRecvListFragment)
            ((InviteRecvListFragment) gApp._ActiveFragment).DoItemSelected(item, nClickType);
    }

    /**
     * A row of the organisation list: type 0 opens the organisation's invitations, type 2 its
     * reports, and type 5 the guard's gate menu in GateMenuActivity (which the gate menu closes
     * when the guard right is lost).
     */
    @Override
    public void onOrgListFragmentInteraction(OrgListAdapter.OrgListItem item, int nClickType, int nType) {
        // Types 0 and 2 are stacked as child screens, so Back returns to the organisation list.
        // Type 5 opens its own activity. Other types are ignored.
        if (nType == 0) {
            showFragment(withArgs(new InviteSendListResultFragment(), InviteSendListFragment.newInstance(item._orgid, 1)), true);
        } else if (nType == 2) {
            showFragment(OrgRptMenuFragment.newInstance(item._orgid), true);
        } else if (nType == 5) {
            Intent in = new Intent(this, GateMenuActivity.class);
            in.putExtra("OrgID", item._orgid);
            startActivity(in);
        }
    }

    // +-------------------- Add official account --------------------+
    /**
     * Asks for an official account code and sends it as AddOAHdr. The dialog stays open, with its
     * buttons disabled, until the reply comes back.
     */
    private void DoAddOAHdr() {
        // The dialog is inflated fresh on each call, with the error text and wait indicator
        // hidden.
        _viewDialog = LayoutInflater.from(this).inflate(R.layout.dialog_oa_add_hdr, null);
        final EditText userInput = (EditText) _viewDialog.findViewById(R.id.editTextDialogUserInput);
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);
        ((TextView) _viewDialog.findViewById(R.id.tvTitle)).setText(getResources().getString(R.string.official_account_code));
        _viewDialog.findViewById(R.id.tvErrMsg).setVisibility(View.GONE);
        _viewDialog.findViewById(R.id.pgWait).setVisibility(View.GONE);

        _dlgDialog = new AlertDialog.Builder(this)
                .setView(_viewDialog)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.dialog_msg_ok), null)
                .setNegativeButton(getResources().getString(R.string.dialog_msg_cancel), null)
                .create();
        // The positive button's listener is replaced once the dialog is shown, so a tap does not
        // close the dialog. An empty code is ignored.
        _dlgDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String szCode = userInput.getText().toString().trim();
                        if (szCode.length() == 0)
                            return;
                        // On success the buttons stay disabled until
                        // DoHttpURLConnectionResponseListener cancels the dialog. When sending
                        // fails, the controller's _szErr is shown on the input.
                        if (AddOAHdr(szCode)) {
                            _viewDialog.findViewById(R.id.pgWait).setVisibility(View.VISIBLE);
                            _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                        } else
                            userInput.setError(gApp._httpURLCtrl._szErr);
                    }
                });
            }
        });
        _dlgDialog.show();
    }

    private boolean AddOAHdr(String szCode) {
        JSONObject postDataParams = new JSONObject();
        try {
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_Code, szCode);
        } catch (JSONException e) {
            Comm.AppendLog(this, "AddOAHdr", e);
            // A JSON failure is logged and reported as not sent.
            return false;
        }
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, "AddOAHdr", false, "OfficialAccount/AddOAHdr", postDataParams);
        // run's result tells DoAddOAHdr whether to wait for a reply or to show the error.
        return gApp._httpURLCtrl.run(httpURLItem);
    }

    /**
     * Reply to AddOAHdr ({ListOfOfficialAccount: [the added account]}): closes the dialog and lets
     * the official account list append the account.
     */
    public void DoHttpURLConnectionResponseListener(HttpURLCtrl.HttpURLItem httpURLItem, Context context, clsApp gApp,
                                                    OfficialAccountFragment me, StringBuffer objResponse) {
        // The dialog is cancelled whatever the reply holds. The reply goes on to the official
        // account list only when a fragment is given.
        if (_dlgDialog != null)
            _dlgDialog.cancel();
        if (me != null)
            OfficialAccountFragment.DoHttpURLConnectionResponseListener(httpURLItem, context, gApp, me, objResponse);
    }

    // +-------------------- Notifications --------------------+
    /**
     * In-app notice for the chat list on screen, in place of the system notification.
     */
    public void DoNotify(int nType, long lHdrID, int n) {
        // Only type 14 plays a sound. Every other type does nothing.
        if (nType == 14)
            Comm.playResourceSound(this, R.raw.chat_recv_msg);
    }

    /**
     * One pending server notification (GetPendingNotify, End 0); szResponse is its body object.
     * 14 chat message {hu,hv,hx,ac,hz}; 6 invitation, 27 visiting, 7 invitation changed or deleted
     * (an Invite); 15 chat action (the ChatMsgAction reply); 16 messages deleted {l,ig}; 17 voice
     * heard {l,if}; 18 chat cleared {l,z}; 21 organisation (an Org); 22 members {io:[OrgGrp]}.
     */
    public static void DoNotification(int nType, SignalRService srSvc, Context context, clsApp gApp, DrawerActivity me, String szResponse) {
        try {
            JSONObject jsonObj = new JSONObject(szResponse);
            // For a chat message the body's users, my chat rows, members, headers and messages are
            // saved first, in that order, so getLost then sees them as local.
            if (nType == 14) {
                UserDB userDB = new UserDB(context);
                userDB.updateItem(jsonObj.getJSONArray(JK.JK_ListOfUser));
                ChatListDB db = new ChatListDB(context);
                db.updateChatAccMeHdrItem(jsonObj.getJSONArray(JK.JK_ListOfChatMe));
                db.updateChatAccDtlItem(jsonObj.getJSONArray(JK.JK_ListOfDtl), false);
                db.updateChatAccHdrItem(jsonObj.getJSONArray(JK.JK_ListOfHdr), false, false);
                db.addChatJSONAry(jsonObj.getJSONArray(JK.JK_ListOfMsg), null);
            }
            // An empty szDone and 0 mean no download has just answered, so any missing rows are
            // fetched.
            doNotification(nType, srSvc, context, gApp, szResponse, "", 0L);
        } catch (JSONException e) {
            // A body that does not parse is logged and the notification is dropped.
            Comm.AppendLog(context, "DoNotification", e);
            Log.e("------JSONException", e.toString());
        }
    }

    /**
     * Second stage: the reply to a download that DoNotification started for rows a notification
     * names. Stores it and runs the notifications waiting in gApp._listNotificationRaw again.
     * Returns false when a notice was queued, so that clsApp shows it.
     */
    public static boolean DoSecondNotification(Context context, clsApp gApp, DrawerActivity me, HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        String szFunc = httpURLItem._szFunc;
        String szRespone = objResponse.toString();
        // The invitation user and organisation replies go to their owners' listeners. Other
        // replies are stored only when DoError returns null.
        if (szFunc.equals("InviteRecvListFragment_DoNotification_User")) {
            UserDB.DoHttpURLConnectionResponseListener(szFunc, context, gApp, objResponse);
        } else if (szFunc.equals("InviteRecvListFragment_DoNotification_Org")) {
            OrgListFragment.DoHttpURLConnectionResponseListener(szFunc, context, gApp, null, objResponse);
        } else if (HttpURLConnectionAync.DoError(context, szRespone) == null) {
            try {
                if (szFunc.equals("ChatAccHdr_DoNotification_User")) {
                    // The user download answers with a bare array. The chat member download
                    // answers with an object holding users and members.
                    new UserDB(context).updateItem(new JSONArray(szRespone));
                } else {
                    JSONObject jsonObj = new JSONObject(szRespone);
                    new UserDB(context).updateItem(jsonObj.getJSONArray(JK.JK_ListOfUser));
                    new ChatListDB(context).updateChatAccDtlItem(jsonObj.getJSONArray(JK.JK_ListOfDtl), false);
                }
            } catch (JSONException e) {
                Comm.AppendLog(context, szFunc, e);
            }
        }

        // The number of queued notices is taken before the replay, so the return value shows
        // whether the replay added any.
        int nNotify = gApp._listNotifyItem.size();
        // The queue is copied and cleared first, because each replayed notification either
        // dispatches or adds itself back to gApp's lists.
        List<String> listRaw = new ArrayList<>(gApp._listNotificationRaw);
        List<Integer> listType = new ArrayList<>(gApp._listNotificationTypeRaw);
        gApp._listNotificationRaw.clear();
        gApp._listNotificationTypeRaw.clear();
        for (int i = 0; i < listRaw.size(); i++) {
            try {
                // Replays pass no SignalR service, and pass this download's function and ID so it
                // is not requested again.
                doNotification(listType.get(i), null, context, gApp, listRaw.get(i), szFunc, httpURLItem._lPassingID);
            } catch (JSONException e) {
                Comm.AppendLog(context, "DoSecondNotification", e);
            }
        }
        // Example: two notifications are queued and one adds a notice, so the count grows and the
        // result is false.
        return gApp._listNotifyItem.size() == nNotify;
    }

    /**
     * Runs the notification when the rows it names are local. Otherwise it waits in
     * gApp._listNotificationRaw for their download; szDone/lDoneID name the download that has
     * just answered, which is not asked for again.
     */
    private static void doNotification(int nType, SignalRService srSvc, Context context, clsApp gApp, String szRaw,
                                       String szDone, Long lDoneID) throws JSONException {
        JSONObject jsonObj = new JSONObject(szRaw);
        List<Long> listID = new ArrayList<>();
        String szFunc = getLost(context, nType, jsonObj, listID);
        // Dispatches when nothing is missing, when the missing rows are the ones this download has
        // just answered for, or when there is no network. Example: a message waits on
        // GetChatAccDtlByHdrID for header 5, and the reply with passing ID 5 makes the replay
        // dispatch instead of asking again.
        if (szFunc == null || (szFunc.equals(szDone) && listID.contains(lDoneID)) || !Comm.isNetworkAvailable(context)) {
            dispatch(nType, srSvc, context, gApp, jsonObj);
            return;
        }
        // Queued before the download starts, so DoSecondNotification finds it when the reply
        // arrives.
        gApp._listNotificationRaw.add(szRaw);
        gApp._listNotificationTypeRaw.add(nType);
        if (szFunc.equals("GetChatAccDtlByHdrID_DoNotification")) {
            JSONObject postDataParams = new JSONObject();
            Comm.putStandardDataParams(context, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, listID.get(0));
            // The header ID is sent with the local member row version for that header, and it is
            // also the item's passing ID.
            postDataParams.put(JK.JK_ChatAccDtlRowVer, new ChatListDB(context).getChatAccDtlRowVerByHdrID(listID.get(0)));
            gApp._httpURLCtrl.run(new HttpURLCtrl.HttpURLItem(gApp, szFunc, false, "Chat/GetChatAccDtlByHdrID", postDataParams).setpassingID(listID.get(0)));
        } else if (szFunc.equals("InviteRecvListFragment_DoNotification_Org")) {
            // Organisation and user downloads take the whole ID list under this function name,
            // with the first ID as the passing ID.
            gApp.downloadOrgTable(listID, szFunc, listID.get(0), 0L);
        } else {
            gApp.downloadUserTable(listID, szFunc, listID.get(0), 0L, null);
        }
    }

    /**
     * Names the download a notification waits for and fills listID, or returns null. A chat
     * message waits for the members of a small chat whose member count is off, then for unknown
     * users; an invitation for its inviter, then its organisation.
     */
    private static String getLost(Context context, int nType, JSONObject jsonObj, List<Long> listID) throws JSONException {
        if (nType == 14) {
            // Only the first message decides what is missing.
            JSONObject jsonMsg = jsonObj.getJSONArray(JK.JK_ListOfMsg).getJSONObject(0);
            long lChatAccHdrID = jsonMsg.getLong(JK.JK_ChatAccHdrID);
            if (new ChatListDB(context).getChatAccHdrDtlDiffID().contains(lChatAccHdrID)) {
                listID.add(lChatAccHdrID);
                return "GetChatAccDtlByHdrID_DoNotification";
            }
            List<Long> listUserID = new ArrayList<>();
            // The sender is counted only when its ID is positive. Every member row in the body
            // adds its user ID.
            if (jsonMsg.getLong(JK.JK_FromUserID) > 0)
                listUserID.add(jsonMsg.getLong(JK.JK_FromUserID));
            JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
            for (int i = 0; i < jsonAryDtl.length(); i++)
                listUserID.add(jsonAryDtl.getJSONObject(i).getLong(JK.JK_UserID));
            if (listUserID.size() > 0)
                listID.addAll(new UserDB(context).getLostUser(listUserID));
            return listID.size() > 0 ? "ChatAccHdr_DoNotification_User" : null;
        } else if (nType == 6 || nType == 27) {
            // An inviter ID of 0 is not looked up. The inviter is checked before the organisation,
            // so at most one download is asked for at a time.
            long lInvitorID = jsonObj.getLong(JK.JK_InvitorID);
            if (lInvitorID != 0 && !new UserDB(context).isUserExist(lInvitorID)) {
                listID.add(lInvitorID);
                return "InviteRecvListFragment_DoNotification_User";
            }
            long lOrgID = jsonObj.getLong(JK.JK_OrgID);
            if (!new OrgListDB(context).isOrgExist(lOrgID)) {
                listID.add(lOrgID);
                return "InviteRecvListFragment_DoNotification_Org";
            }
        }
        return null;
    }

    private static void dispatch(int nType, SignalRService srSvc, Context context, clsApp gApp, JSONObject jsonObj) throws JSONException {
        // The current activity is used only when it is the chat screen. The active fragment is
        // used for the invitation, chat and organisation lists.
        Activity activity = gApp.getCurrentActivity();
        ChatListActivity chatListActivity = (activity instanceof ChatListActivity) ? (ChatListActivity) activity : null;
        Fragment frag = gApp._ActiveFragment;
        InviteRecvListFragment inviteRecvListFragment = (frag instanceof InviteRecvListFragment) ? (InviteRecvListFragment) frag : null;
        switch (nType) {
            case 14: {
                JSONObject jsonMsg = jsonObj.getJSONArray(JK.JK_ListOfMsg).getJSONObject(0);
                long lChatAccHdrID = jsonMsg.getLong(JK.JK_ChatAccHdrID);
                // bRet from ChatListActivity.DoNotification decides between the chat-updated
                // broadcast and the in-app notice below.
                boolean bRet = ChatListActivity.DoNotification(context, gApp, lChatAccHdrID, jsonMsg.getLong(JK.JK_ChatMsgID), chatListActivity, jsonObj);
                // a member left: an open chat checks that I am still in it
                JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
                for (int i = 0; i < jsonAryDtl.length(); i++) {
                    if (jsonAryDtl.getJSONObject(i).getLong(JK.JK_DeleteTime) != 0) {
                        // One broadcast is sent, even when several members left.
                        broadcast(gApp, clsApp.TOKEN_BROADCAST_UPDATE_DB_CHAT, 6);
                        break;
                    }
                }
                // Header changes are announced with broadcast type 8.
                if (jsonObj.getJSONArray(JK.JK_ListOfHdr).length() > 0)
                    broadcast(gApp, clsApp.TOKEN_BROADCAST_UPDATE_DB_CHAT, 8);
                if (bRet)
                    broadcast(gApp, clsApp.TOKEN_BROADCAST_UPDATE_DB_CHAT, 2);
                else if (gApp._drawerActivityActive != null && frag instanceof ChatAccFragment) {
                    // the chat list is on screen: DoNotice calls DoNotify instead of notifying
                    gApp._lHdridNotify = lChatAccHdrID;
                    gApp._nTypeNotify = nType;
                }
                break;
            }
            case 6:
            case 27:
                InviteRecvListFragment.DoNotification(nType, context, gApp, jsonObj.getLong(JK.JK_OrgID), inviteRecvListFragment, jsonObj);
                break;
            case 7:
                new InviteListDB(context).updateItem(jsonObj, false, false);
                InviteRecvListFragment.deleteInvite(context, gApp, jsonObj.getLong(JK.JK_OrgID), inviteRecvListFragment, jsonObj);
                break;
            case 15:
                gApp.ChatMsgAction(null, jsonObj);
                break;
            case 16:
                ChatListActivity.doDeleteChatMsgAll(context, chatListActivity, jsonObj);
                broadcast(gApp, clsApp.TOKEN_BROADCAST_UPDATE_DB_CHAT, 2);
                break;
            case 17:
                ChatListActivity.doVoiceRead(context, chatListActivity, jsonObj);
                break;
            case 18:
                // The open chat is passed on only when it is the chat being cleared.
                if (chatListActivity != null && chatListActivity._lChatAccHdrID != jsonObj.getLong(JK.JK_ChatAccHdrID))
                    chatListActivity = null;
                ChatListActivity.doClearChatMsg(context, chatListActivity, jsonObj);
                broadcast(gApp, clsApp.TOKEN_BROADCAST_UPDATE_DB_CHAT, 2);
                break;
            case 21: {
                long lOrgID = jsonObj.getLong(JK.JK_OrgID);
                new OrgListDB(context).updateItem(jsonObj, false);
                OrgListFragment.DoNotification(context, gApp, lOrgID, (frag instanceof OrgListFragment) ? (OrgListFragment) frag : null, jsonObj);
                broadcast(gApp, clsApp.TOKEN_BROADCAST_UPDATE_DB_ORG, 0);
                break;
            }
            case 22: {
                JSONArray jsonAry = jsonObj.getJSONArray(JK.JK_ListOfOrgDtl);
                if (jsonAry.length() > 0)
                    OrgGrpListActivity.DoNotification(srSvc, nType, context, gApp, jsonAry.getJSONObject(0).getLong(JK.JK_OrgID), null, jsonAry);
                broadcast(gApp, clsApp.TOKEN_BROADCAST_UPDATE_DB_ORG, 0);
                break;
            }
            default:
                // Unknown types are logged and nothing else is done.
                Comm.AppendLog(context, "DoNotification", "not handled type " + nType);
        }
    }

    private static void broadcast(clsApp gApp, String szAction, int nBCType) {
        Intent intent = new Intent(szAction);
        intent.putExtra("BCType", nBCType);
        // ChatAccHdrID is always 0 here. The receivers are told only the broadcast type.
        intent.putExtra("ChatAccHdrID", 0L);
        gApp.getApplicationContext().sendBroadcast(intent);
    }
}
