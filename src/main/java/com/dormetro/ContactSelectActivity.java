/*
 * Lets the user pick contacts from a searchable phone-contact list and a horizontal strip of
 * chosen-user chips. It then returns a single chat, adds the chosen users to an existing group
 * chat or organization, or opens another screen to create one. Typing drives a debounced contact
 * search, and ticking an unregistered contact or tapping the add-phone row sends a phone-number
 * lookup whose reply becomes a chip. The chip strip holds the selection: each chip's tag is a user
 * ID, and onShouldStartActivity copies those IDs into the application's shared _longListPassing
 * list, which SaveOrg and SaveGroupChat then read. Every server reply arrives in
 * onHttpURLCtrlListener and is routed by the request name given when it was queued.
 */
package com.dormetro;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.ChatListDB.ChatAccDtlItem;
import com.dormetro.ContactSelectAdapter.ContactUserItem;
import com.dormetro.UserDB.UserItem;
import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl.HttpURLCtrlListener;
import com.dormetro.utility.HttpURLCtrl.HttpURLItem;
import com.dormetro.utility.JK;
import com.dormetro.utility.PhoneContact;
import com.dormetro.utility.Storage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request built here passes this activity as its first argument, and its reply is handled in
 * onHttpURLCtrlListener.
 */
public class ContactSelectActivity extends AppCompatActivity implements HttpURLCtrlListener{

    public static final long SELECT_TYPE_RECV_MSG   = 1;

    public static final long CHAT_ACTION_TYPE_READ_MSG = 2;

    /**
     * Reference to the activity itself, used as the Context inside anonymous Runnable and listener
     * classes, where this would mean the inner object.
     */
    public ContactSelectActivity _me = this;
    /**
     * ID of the chat header being edited. A value of 0 means there is no existing header: a group
     * save then opens the profile screen instead of posting members, and isUserMember skips the
     * member list.
     */
    public long _lChatAccHdrID;
    public long _lOrgID;
    /**
     * Set when a search is requested while a search task is still running. The running task then
     * reposts itself instead of loading, so the newest text in _szSchText is searched afterwards.
     */
    public boolean _bReRun = false;
    /**
     * Full-screen progress overlay, shown after some requests are queued and hidden at the start
     * of every reply.
     */
    private RelativeLayout _pg;
    private RecyclerView _recyclerView;
    private LinearLayout _hslUser;
    private TextView _tvSchMsg;
    private EditText _txtMsg;
    private RelativeLayout _layoutAddPhone;
    private HorizontalScrollView _hsUser;
    private Handler _hSchTyping = null; //debounce task
    /**
     * Latest search text. The delayed task reads it when it runs, not when it was posted, so only
     * the text after the last keystroke is searched.
     */
    private String _szSchText;
    /**
     * True from the moment a search task starts until it ends with no rerun pending.
     */
    private boolean _bRun = false;
    /**
     * Chat kind from the intent. Value 1 ends the screen on the first pick, while 2 and 3 collect
     * several users; it chooses the branch in onShouldStartActivity, DoItemSelected and several
     * reply handlers.
     */
    private int _ChatAccType;
    private int _SelType;
    private boolean _bOrg = false;
    /**
     * Passed on to the level screen. Value 1 lets type 3 continue with no users, and value 3 makes
     * a level-screen result finish this screen without data.
     */
    private int _EditMode;
    /**
     * Level data returned by the level screen and sent back to it on the next save, so a repeated
     * pass starts from the earlier result.
     */
    private String _szLevelData;
    /**
     * Members of the edited chat. They are loaded from ChatListDB by the first phone-number lookup
     * reply that needs them and reused after that.
     */
    private List<ChatAccDtlItem> _listChatAccDtlItem = null;
    /**
     * Contact row whose server lookup is pending. The UserSelected reply unchecks it on failure,
     * and the phone-number reply copies the found user ID into it.
     */
    private ContactUserItem _CheckItem;
    /**
     * Stops a second group save from being queued while one is in flight.
     */
    private boolean _bSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_select);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }
        // Launch parameters. Each missing extra falls back to 0 or false, which means a new
        // selection outside organization mode.
        Intent in = getIntent();
        _ChatAccType = in.getIntExtra("ChatAccType", 0);
        _SelType   = in.getIntExtra("SelType", 0);
        _lChatAccHdrID = in.getLongExtra("ChatAccHdrID", 0);
        _bOrg = in.getBooleanExtra("IsOrg", false);
        _lOrgID = in.getLongExtra("OrgID", 0);
        _EditMode = in.getIntExtra("EditMode", 0);
        _szLevelData = "";

        _pg = findViewById(R.id.layoutProgress);
        // Sizes the overlay to the whole parent so it covers the list while a request is pending.
        _pg.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.setVisibility(View.GONE);

        _layoutAddPhone = findViewById(R.id.layoutAddPhone);

        _layoutAddPhone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _tvSchMsg = this.findViewById(R.id.tvSchMsg);
        _tvSchMsg.setText("");

        _hsUser = findViewById(R.id.hsUser);
        _hslUser = findViewById(R.id.hslUser);

        _txtMsg = findViewById(R.id.txtMsg);
        // Every edit restarts the debounced search, including edits made in code, such as clearing
        // the field after a successful lookup.
        _txtMsg.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                DoSchContacts(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        clsApp gApp = (clsApp) getApplication();
        gApp._InviteSendInfoRecPassing = null;

        _recyclerView = (RecyclerView) findViewById(R.id.list);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // On Android 6.0 and later the contacts permission is requested at runtime. onCreate then
        // returns before searching, and the first load happens in onRequestPermissionsResult under
        // request code 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Marshmallow+

            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
                    PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions( new String[]{ Manifest.permission.READ_CONTACTS}, 100);
                return;
            }
        }

        DoSchContacts("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_save_yes_no, menu);
        return true;
    }

    /**
     * Debounces searches. Each call stores the text, cancels any task still waiting and schedules
     * a new one 300 ms later, so typing "a" then "b" within 300 ms runs one search for "ab". The
     * no-argument Handler uses the calling thread's looper, so the task runs on the main thread
     * that delivers the text events.
     */
    private void DoSchContacts(String s)
    {
        _szSchText = s;

        // While a run is in progress, only a rerun is flagged; the running task picks up the
        // newest _szSchText.
        if(_bRun) {
            _bReRun = true;
            return;
        }

        if(_hSchTyping == null)
            _hSchTyping = new Handler();
        else
            _hSchTyping.removeCallbacksAndMessages(null);

        _hSchTyping.postDelayed(new Runnable() {
            @Override
            public void run() {

                List<ContactUserItem> listContactUserItem = null;

                _bRun = true;

                // The label shows the active query, or nothing when the query is empty.
                if(_szSchText.length() == 0)
                    _tvSchMsg.setText("");
                else
                    _tvSchMsg.setText(getResources().getString(R.string.search) + " : \"" + _szSchText + "\"");

                // A pending rerun skips loading and listing, because those results would already
                // be out of date.
                if(!_bReRun)
                    listContactUserItem = PhoneContact.loadContactUserItem(_me, _szSchText);

                if(!_bReRun)
                    listContacts(listContactUserItem);

                // With a rerun pending, the same task is reposted after 50 ms and _bRun stays
                // true, so calls in that window only update the text and the flag. Otherwise the
                // run ends and the next call can schedule a new task.
                if(_bReRun) {
                    _hSchTyping.postDelayed(this, 50);
                    _bReRun = false;
                } else {
                    _bRun = false;
                }
            }
        }, 300);
    }
    /**
     * Save starts the completion flow, and home finishes with the back animation. The base
     * implementation is still called for both.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        int id = item.getItemId();

        if (id == R.id.action_save) {
            onShouldStartActivity();
        } else if(id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the add-phone row by looking up the typed text on the server as a phone number.
     * Input equal to the user's own number, or shorter than 6 characters, is ignored without a
     * message; for example, "12345" does nothing.
     */
    public void DoClick(View v) {
        if(v == _layoutAddPhone) {
            String szPhoneNum = _txtMsg.getText().toString();
            JSONObject postDataParams = null;
            UserDB userDB = new UserDB(this);

            if(szPhoneNum.equals(userDB.getUserPhone(Comm.getMyID(this)).toString())) {
                return;
            }

            if(szPhoneNum.length() < 6)
                return;

            try {
                postDataParams = new JSONObject();
                Comm.putStandardDataParams(this,postDataParams);
                postDataParams.put(JK.JK_PhoneNumber,  szPhoneNum);
            } catch (JSONException e) {
                Comm.AppendLog(this,"DoClick", e);
                Log.d("------", e.toString());
                e.printStackTrace();
            }

            Log.d("------", postDataParams.toString());

            String szLastConnURL = "Contact/GetRegisterUserByPhoneNum";
            String szLastConnName = "GetRegisterUserByPhoneNum";
            // The request name GetRegisterUserByPhoneNum selects the matching branch in
            // onHttpURLCtrlListener.
            HttpURLItem httpURLItem = new HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
            clsApp gApp = (clsApp) getApplication();
            // No contact row is tied to this lookup, so the reply does not copy its ID into any
            // row.
            _CheckItem = null;

            if(!gApp._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * Completes the selection. The chip IDs are first published in gApp._longListPassing, which
     * SaveOrg and SaveGroupChat read. The branch then depends on organization mode, _ChatAccType
     * and whether a header or organization already exists. Screens opened here report back through
     * onActivityResult under request codes 10, 41 and 42.
     */
    public void onShouldStartActivity() {
        final clsApp gApp = (clsApp) getApplication();
        List<Long> listUserID = new ArrayList<>();

        getSelectedList(listUserID);

        gApp._longListPassing = listUserID;

        // Organization mode: an existing organization gets its members posted now. Otherwise the
        // organization info screen opens with OrgID 0, and its result returns under code 10.
        if(_bOrg) {
            if(_lOrgID > 0) {
                SaveOrg();
            } else {
                Intent in = new Intent(getApplicationContext(), OrgInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("OrgID", 0);
                in.putExtras(bundle);
                startActivityForResult( in, 10);
            }
        } else {
            switch (_ChatAccType) {
                // Type 1 finishes as soon as a user is picked in DoItemSelected, so saving does
                // nothing here.
                case 1:
                    break;
                case 2:
                    if (listUserID.size() == 0) {
                        Toast.makeText(this, R.string.chat_acc_new_group_must_select_user, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // An existing group gets its members posted directly. _bSaving is released
                    // only when the request could not be queued, because a successful reply
                    // finishes the activity.
                    if (_lChatAccHdrID > 0) {
                        if (_bSaving)
                            return;

                        _bSaving = true;
                        boolean rc = SaveGroupChat();

                        if (!rc)
                            _bSaving = false;
                    } else {
                        // A new group goes through the profile screen first, and its result
                        // returns under code 41.
                        Intent intent = new Intent(this, ChatAccHdrProfileActivity.class);
                        intent.putExtra("ChatAccType", _ChatAccType);
                        startActivityForResult(intent, 41);
                    }
                    break;
                case 3: {
                    if (listUserID.size() == 0) {
                        // In edit mode 1, type 3 may continue with no users by opening the profile
                        // screen for a new header with empty level data.
                        if(_EditMode == 1) {
                            Intent intent = new Intent(this, ChatAccHdrProfileActivity.class);
                            intent.putExtra("ChatAccHdrID", 0L);
                            intent.putExtra("ChatAccType", _ChatAccType);
                            intent.putExtra("LevelData", "");
                            startActivityForResult(intent, 41);
                            overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                        } else {
                            Toast.makeText(this, R.string.chat_acc_new_group_must_select_user, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // With users chosen, type 3 goes to the level screen, passing the level
                        // data kept from any earlier pass; its result returns under code 42.
                        Intent intent = new Intent(this, ChatAccLevelActivity.class);
                        intent.putExtra("EditMode", _EditMode);
                        intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
                        intent.putExtra("ParentChatAccHdrID", 0L);
                        intent.putExtra("ChatAccType", _ChatAccType);
                        intent.putExtra("LevelData", _szLevelData);
                        startActivityForResult(intent, 42);
                    }
                }
                break;
            }
        }
        // The forward animation is applied after every branch, including the ones that start no
        // screen.
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }

    /**
     * Any result other than OK is ignored, and the selection stays as it was. The request code is
     * masked to its low 16 bits before matching; for example, 0x1002A is handled as 42.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Long lChatAccHdrID;
        Long lOrgID;

        if (resultCode != RESULT_OK) {
            //Failed logic
            return;
        }

        switch (0xffff & requestCode) {
            case 10:
                // A zero OrgID keeps this screen open. Otherwise the new organization ID is
                // returned to the caller.
                lOrgID = data.getLongExtra("OrgID", 0);

                if(lOrgID == 0)
                    break;

                Intent in = new Intent();
                in.putExtra("OrgID", lOrgID);
                setResult(RESULT_OK, in);
                finish();
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);


                break;
            case 41:
                // A zero header ID keeps this screen open. Otherwise the shared ID list is cleared
                // and the header ID is returned to the caller.
                lChatAccHdrID = data.getLongExtra("ChatAccHdrID", 0);

                if(lChatAccHdrID == 0)
                    break;

                clsApp gApp = (clsApp) getApplication();
                gApp._longListPassing = null;

                in = new Intent();
                in.putExtra("ChatAccHdrID", lChatAccHdrID);
                setResult(RESULT_OK, in);
                finish();
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                break;
            case 42:
                // Edit mode 3 finishes with a bare OK result and reads nothing from the returned
                // data.
                if(_EditMode == 3) {
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                    break;
                }
                lChatAccHdrID = data.getLongExtra("ChatAccHdrID", 0);
                // Kept so that the next visit to the level screen starts from it, even when no
                // header ID came back.
                _szLevelData = data.getStringExtra("LevelData");

                if(lChatAccHdrID == 0)
                    break;

                gApp = (clsApp) getApplication();
                gApp._longListPassing = null;

                in = new Intent();
                in.putExtra("ChatAccHdrID", lChatAccHdrID);
                setResult(RESULT_OK, in);
                finish();
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                break;
            default:
                // Other codes go to the base class, using the masked code.
                super.onActivityResult(0xffff & requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Clears the shared ID list before leaving, as the success paths in onActivityResult also do.
     */
    @Override
    public void onBackPressed() {
        final clsApp gApp = (clsApp) getApplication();
        gApp._longListPassing = null;

        finish();
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    /**
     * The adapter is created on the first load and only refreshed with new rows after that, so the
     * list keeps one adapter for the life of the screen.
     */
    private void listContacts(List<ContactUserItem> listContactUserItem) {
        ContactSelectAdapter contactSelectAdapter = (ContactSelectAdapter) _recyclerView.getAdapter();

        if(contactSelectAdapter == null)
            _recyclerView.setAdapter(new ContactSelectAdapter(this, listContactUserItem, _ChatAccType, _SelType));
        else
            contactSelectAdapter.RefreshItem(listContactUserItem, this);
    }

    /**
     * Appends the user ID tag of each chip in strip order. The list passed in is not cleared
     * first.
     */
    public void getSelectedList(List<Long> lstUserID) {
        for (int i = 0; i < _hslUser.getChildCount(); i++) {
            LinearLayout parent = (LinearLayout) _hslUser.getChildAt(i);

            lstUserID.add((Long) parent.getTag());
        }
    }

    /**
     * Linear scan of the chip tags. Each tag is the Long set in addUserView, unboxed for the
     * comparison.
     */
    public boolean isUserSelected(long lUserID) {
        for (int i = 0; i < _hslUser.getChildCount(); i++) {
            LinearLayout parent = (LinearLayout) _hslUser.getChildAt(i);

            if(lUserID == (Long) parent.getTag()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unchecks the adapter row with this user ID and redraws it. Only the first matching row
     * changes, and an ID with no row changes nothing. It reads the adapter's mValues directly, so
     * the adapter must already be set.
     */
    public void removeSelection(long lUserID) {

        ContactSelectAdapter contactSelectAdapter = (ContactSelectAdapter) _recyclerView.getAdapter();

        for(int i = 0; i < contactSelectAdapter.mValues.size(); i++)
        {
            if(contactSelectAdapter.mValues.get(i)._lUserID == lUserID) {
                contactSelectAdapter.mValues.get(i)._bSel = false;
                contactSelectAdapter.RefreshItem(lUserID);
                break;
            }
        }
    }

    /**
     * Appends one chip to the strip: a vertical layout tagged with the user ID, holding a 48 dp
     * square picture with the name below it in a 48 dp-wide text view. getSelectedList and
     * isUserSelected read the layout's tag, while removeUserView matches the text view's tag.
     */
    private void addUserView(long lUserID, String szUserName, String  szTNFileToken) {
        String szFileToken = "";

        if(szTNFileToken.length() != 0)
            szFileToken = szTNFileToken;

        LinearLayout parent = new LinearLayout(this);
        LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        parent.setLayoutParams(parentLayoutParams);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setTag(lUserID);

        ImageView imageView = new ImageView(this);
        imageView.setTag(lUserID);
        imageView.setPadding(10, 5,10, 5);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The ID comes from the tapped image's own tag, so each chip's dialog removes that
                // chip's user.
                final long lUserID = (long) v.getTag();

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Yes both unchecks the list row and drops the chip, keeping the two
                            // in step; No changes neither.
                            case DialogInterface.BUTTON_POSITIVE:
                                removeSelection(lUserID);
                                removeUserView(lUserID);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(_me);
                builder.setMessage(getResources().getString(R.string.dialog_msg_remove_user)).
                        setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();


            }
        });
        int nWidth = (int)Comm.convertDpToPixels(48, this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(nWidth, nWidth );
        imageView.setLayoutParams(layoutParams);

        parent.addView(imageView);

        // An empty file token shows the default picture. Otherwise the shared download controller
        // fetches the thumbnail into the profile directory for this image view.
        if(szFileToken.length() == 0) {
            Bitmap bmProfile = BitmapFactory.decodeResource(getResources(), R.drawable.ic_no_user);
            imageView.setImageBitmap(bmProfile);
        } else {
            final clsApp gApp = (clsApp) getApplication();
            gApp._downloadImgCtl.addDownload(szFileToken, Storage.getProfileDir(this), imageView, false);
        }

        TextView textView = new TextView(this);
        textView.setTag(lUserID);
        textView.setTextColor(Color.BLACK);
        textView.setText(szUserName);
        textView.setTextSize(12.0f);
        layoutParams = new LinearLayout.LayoutParams(
                (int)Comm.convertDpToPixels(48, this), LinearLayout.LayoutParams.WRAP_CONTENT );

        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        parent.addView(textView);
        _hslUser.addView(parent);
    }
    /**
     * Finds the chip whose text view carries this ID and removes the whole chip, stopping after
     * the first match; an unknown ID leaves the strip unchanged. Image views are skipped, since
     * ImageView is not a TextView.
     */
    private void removeUserView(long lUserID) {
        for (int i = 0; i < _hslUser.getChildCount(); i++) {
            LinearLayout parent = (LinearLayout) _hslUser.getChildAt(i);
            for (int j = 0; j < parent.getChildCount(); j++) {
                View view = parent.getChildAt(j);
                if (view instanceof TextView) {
                    if (((long) view.getTag()) == lUserID) {
                        _hslUser.removeView(parent);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Called when a contact row is toggled. A checked row with user ID 0 has no known registered
     * user, so it starts a server lookup whose reply may add the chip later. A checked known user
     * either ends the screen at once for type 1 or gets one chip. An unchecked row loses its chip.
     */
    public void DoItemSelected(ContactUserItem item, int nClickType, int nType) {
        if (item._bSel) {
            if (item._lUserID == 0) {
                isPostChatUser(item);
            } else {
                // Type 1 returns the single-chat header that ChatListDB finds for this user,
                // together with the user ID, and finishes.
                if(_ChatAccType == 1) {
                    ChatListDB chatListDB = new ChatListDB(this);
                    long lChatAccHdrID = chatListDB.getSingleChatAccHdrByUser( item._lUserID);

                    Intent in = new Intent();
                    in.putExtra("ChatAccHdrID", lChatAccHdrID);
                    in.putExtra("UserID", item._lUserID);
                    setResult(RESULT_OK, in);
                    finish();
                } else {
                    if (!isUserSelected(item._lUserID)) {
                        // The phone's display name is preferred over the server-side name when it
                        // is not empty.
                        if (item._szPhoneDispName.length() > 0) {
                            addUserView(item._lUserID, item._szPhoneDispName, item._szTNFileToken);
                        } else {
                            addUserView(item._lUserID, item._szDispName, item._szTNFileToken);
                        }
                    }
                }
            }
        } else {
            removeUserView(item._lUserID);
        }
    }

    /**
     * Asks the server whether the row's phone number belongs to a registered user. It uses the
     * same endpoint as DoClick but the request name UserSelected, so the reply takes the branch
     * that unchecks the row or adds a chip. Returns true only when the request was queued, and
     * only then shows the overlay.
     */
    private boolean isPostChatUser(ContactUserItem item) {
        _CheckItem = item;

        JSONObject postDataParams = null;

        try {
            JSONArray jsonAry = new JSONArray();
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this,postDataParams);
            postDataParams.put(JK.JK_PhoneNumber,  item._szPhoneNumber);
        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
        }

        Log.d("------", postDataParams.toString());

        String szLastConnURL = "Contact/GetRegisterUserByPhoneNum";
        String szLastConnName = "UserSelected";

        clsApp gApp = (clsApp) getApplication();
        HttpURLItem httpURLItem = new HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);

        if(!gApp._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this,gApp._httpURLCtrl._szErr,Toast.LENGTH_LONG).show();
            return false;
        }

        _pg.setVisibility(View.VISIBLE);

        return true;
    }

    /**
     * Sends every ID in the shared list as a member at group level 0 for _lOrgID. The progress
     * layer is shown only when the request was queued.
     */
    public void SaveOrg() {
        clsApp gApp = (clsApp) getApplication();
        JSONObject jsonObj,postDataParams;

        try {

            JSONArray jsonAry = new JSONArray();

            // The shared list must already hold the IDs set by onShouldStartActivity; the reply is
            // handled under the name AddOrgGrp.
            for(int i = 0; i < gApp._longListPassing.size(); i++) {
                jsonObj = new JSONObject();
                jsonObj.put(JK.JK_UserID, (long) gApp._longListPassing.get(i));
                jsonObj.put(JK.JK_GrpLevel, 0L);
                jsonAry.put(jsonObj);
            }

            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this,postDataParams);
            postDataParams.put(JK.JK_OrgID,  _lOrgID);
            postDataParams.put(JK.JK_ListOfGroup,  jsonAry);
        } catch (JSONException e) {
            Comm.AppendLog(this,"SaveOrg", e);
            Log.d("------", e.toString());
            e.printStackTrace();

            return;
        }

        String szLastConnURL = "Organization/AddOrgGrp";
        String szLastConnName = "AddOrgGrp";
        HttpURLItem httpURLItem = new HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);

        if(!gApp._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this,gApp._httpURLCtrl._szErr,Toast.LENGTH_LONG).show();
            return;
        }

        _pg.setVisibility(View.VISIBLE);
    }

    /**
     * Posts every ID in the shared list as a member of header _lChatAccHdrID, each paired with the
     * fixed JK_ChatDtlLevel value 16. Returns false on a JSON error or when the request cannot be
     * queued, which lets the caller release _bSaving. True means the request was queued and the
     * overlay is shown.
     */
    public boolean SaveGroupChat() {
        clsApp gApp = (clsApp) getApplication();
        JSONObject jsonObj,postDataParams;

        try {
            JSONArray jsonAry = new JSONArray();

            for(int i = 0; i < gApp._longListPassing.size(); i++) {
                jsonObj = new JSONObject();
                jsonObj.put(JK.JK_UserID, (long) gApp._longListPassing.get(i));
                jsonObj.put(JK.JK_ChatDtlLevel, 16L);
                jsonAry.put(jsonObj);
            }

            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this,postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID,  _lChatAccHdrID);
            postDataParams.put(JK.JK_ListOfUser, jsonAry);
        } catch (JSONException e) {
            Comm.AppendLog(this,"SaveGroupChat", e);
            Log.d("------", e.toString());
            e.printStackTrace();

            return false;
        }

        String szLastConnURL = "Chat/AddChatAccDtlInfo";
        String szLastConnName = "AddChatAccDtlInfo";
        HttpURLItem httpURLItem = new HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);

        if(!gApp._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this,gApp._httpURLCtrl._szErr,Toast.LENGTH_LONG).show();

            return false;
        }

        _pg.setVisibility(View.VISIBLE);

        return true;
    }

    /**
     * Only request code 100 is handled. A grant loads the full contact list. A denial, or an empty
     * result array, shows a message and finishes with RESULT_CANCELED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // load the contact list now that access was granted
                    DoSchContacts("");
                } else {
                    Toast.makeText(this, "cannot access contact", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
        }
    }

    /**
     * The signed-in user always counts as a member. Any other ID counts only when a header exists
     * and its member list is loaded. In this class that list is filled only by the phone-number
     * lookup reply, so before then every other ID returns false.
     */
    public boolean isUserMember(long  lUserID) {
        if(lUserID == Comm.getMyID(this))
            return true;

        if(_lChatAccHdrID == 0)
            return false;

        if(_listChatAccDtlItem == null)
            return false;

        for (int i = 0; i < _listChatAccDtlItem.size(); i++) {
            if(_listChatAccDtlItem.get(i)._lUserID == lUserID)
                return true;
        }

        return false;
    }
    /**
     * Handles every server reply. The overlay is hidden first, and an error reply is dropped. The
     * body is parsed as an array when it starts with "[" and as an object otherwise, and the
     * branch is then chosen by the request name. A JSONException from any branch, such as a
     * missing key, is logged and shown as a toast.
     */
    @Override
    public void onHttpURLCtrlListener(HttpURLItem hi, StringBuffer objResponse) {
        HttpURLItem httpURLItem = hi;
        StringBuffer response = objResponse;
        JSONArray jsonAry = null;
        JSONObject jsonObj = null;

        String szRespone = response.toString();

        _pg.setVisibility(View.GONE);

        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);

        // An error reply is dropped here. Only a successful reply is parsed.
        if(er != null) {
            return;
        }

        try {
            if (er == null) {
                if(szRespone.startsWith("["))
                    jsonAry = new JSONArray(szRespone);
                else
                    jsonObj = new JSONObject(szRespone);
            }
            // Group save reply: stores the returned users, member rows, headers, messages and the
            // user's own header rows, then broadcasts BCType 7 with the header ID and finishes
            // with OK.
            if (httpURLItem._szFunc.equals("AddChatAccDtlInfo")) {
                JSONObject jsonObjHdr =  jsonObj.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0);
                JSONArray jsonAryDtl =  jsonObj.getJSONArray(JK.JK_ListOfDtl);

                UserDB userDB = new UserDB(this);

                jsonAry = jsonObj.getJSONArray(JK.JK_ListOfUser);
                userDB.updateItem(jsonAry);

                ChatListDB chatListDB = new ChatListDB(this);
                chatListDB.updateChatAccDtlItem(jsonAryDtl, false);

                // More than one header is stored as a list; exactly one goes through the
                // single-object overload, using the first entry read above.
                if(jsonObj.getJSONArray(JK.JK_ListOfHdr).length() > 1)
                    chatListDB.updateChatAccHdrItem(jsonObj.getJSONArray(JK.JK_ListOfHdr), false, false);
                else
                    chatListDB.updateChatAccHdrItem(jsonObjHdr, true, false, false);

                chatListDB.addChatJSONAry(jsonObj.getJSONArray(JK.JK_ListOfMsg), null);

                jsonAry = jsonObj.getJSONArray(JK.JK_ListOfChatMe);

                // An empty own-header list stores nothing, and a single entry uses the
                // single-object overload.
                if(jsonAry.length() > 0) {
                    if(jsonAry.length() > 1)
                        chatListDB.updateChatAccMeHdrItem(jsonAry);
                    else
                        chatListDB.updateChatAccMeHdrItem(jsonAry.getJSONObject(0), true, false);
                }

                Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
                intent.putExtra("BCType", 7);
                intent.putExtra( "ChatAccHdrID", jsonObjHdr.getLong(JK.JK_ChatAccHdrID));
                final clsApp gApp = (clsApp) getApplication();
                gApp.getApplicationContext().sendBroadcast(intent);


                setResult(RESULT_OK);
                finish();
            } else if (httpURLItem._szFunc.equals("UserSelected")) {
                // The lookup must match exactly one user. Zero or several matches both uncheck the
                // pending row and show the same message.
                jsonAry = jsonObj.getJSONArray(JK.JK_UserList);

                if (jsonAry.length() == 0) {
                    ContactSelectAdapter contactSelectAdapter = (ContactSelectAdapter) _recyclerView.getAdapter();
                    contactSelectAdapter.deSelectItem(_CheckItem);
                    Toast.makeText(this, R.string.not_postchat_user, Toast.LENGTH_LONG).show();
                } else if (jsonAry.length() > 1) {
                    ContactSelectAdapter contactSelectAdapter = (ContactSelectAdapter) _recyclerView.getAdapter();
                    contactSelectAdapter.deSelectItem(_CheckItem);
                    Toast.makeText(this, R.string.not_postchat_user, Toast.LENGTH_LONG).show();
                }

                if (jsonAry.length() == 1) {
                    UserDB userDB = new UserDB(this);
                    UserItem userItem = userDB.updateItem(jsonAry.getJSONObject(0), true);

                    // For type 1, the found user ends the screen with its single-chat header, as
                    // in DoItemSelected.
                    if(_ChatAccType == 1) {
                        ChatListDB chatListDB = new ChatListDB(this);
                        long lChatAccHdrID = chatListDB.getSingleChatAccHdrByUser( userItem._userid);

                        Intent in = new Intent();
                        in.putExtra("ChatAccHdrID", lChatAccHdrID);
                        in.putExtra("UserID", userItem._userid);
                        setResult(RESULT_OK, in);
                        finish();
                        return;
                    }

                    if (!isUserSelected(userItem._userid)) {
                        // The server user name is preferred; an empty name falls back to the phone
                        // number.
                        if (userItem._szUserName.length() > 0) {
                            addUserView(userItem._userid, userItem._szUserName, userItem._szTNFileToken);
                        } else {
                            addUserView(userItem._userid, userItem._szPhoneNum, userItem._szTNFileToken);
                        }
                    }
                }
            } else if (httpURLItem._szFunc.equals("GetRegisterUserByPhoneNum")) {

                // Zero or several matches both report an invalid number in the status label and
                // add nothing.
                jsonAry = jsonObj.getJSONArray(JK.JK_UserList);

                if (jsonAry.length() == 0) {
                    _tvSchMsg.setText(R.string.msg_phone_number_invalid);

                    return;
                }

                if (jsonAry.length() > 1) {
                    _tvSchMsg.setText(R.string.msg_phone_number_invalid);
                    return;
                }


                UserDB userDB = new UserDB(this);
                UserItem userItem = userDB.updateItem(jsonAry.getJSONObject(0), true);

                // The looked-up ID is copied onto a checked row still awaiting its lookup, so later
                // selection matches it by ID.
                if(_CheckItem != null)
                    _CheckItem._lUserID = userItem._userid;

                // The user's own number is refused after the matching user has already been stored
                // above.
                if(userItem._szPhoneNum.equals(userDB.getUserPhone(Comm.getMyID(this)).toString())) {
                    _tvSchMsg.setText(getResources().getString(R.string.phone_sch_error_same_device_number));

                    return;
                }

                _tvSchMsg.setText(R.string.chat_user_added);
                // Clearing the field fires the text watcher, which restarts the search with an
                // empty query and so reloads the full list.
                _txtMsg.setText("");

                // An already chosen user keeps the success message but gets no second chip.
                if(isUserSelected(userItem._userid))
                    return;

                if(_ChatAccType == 1) {
                    ChatListDB chatListDB = new ChatListDB(this);
                    long lChatAccHdrID = chatListDB.getSingleChatAccHdrByUser( userItem._userid);

                    Intent in = new Intent();
                    in.putExtra("ChatAccHdrID", lChatAccHdrID);
                    in.putExtra("UserID", userItem._userid);
                    setResult(RESULT_OK, in);
                    finish();
                    return;
                }

                // For an existing group, the member list is loaded once and cached in
                // _listChatAccDtlItem. A user who is already a member is reported and not added.
                if(_lChatAccHdrID != 0) {
                    if (_listChatAccDtlItem == null) {
                        ChatListDB chatListDB = new ChatListDB(this);
                        _listChatAccDtlItem = chatListDB.getChatAccDtlByHdrID(_lChatAccHdrID);
                    }

                    for (int i = 0; i < _listChatAccDtlItem.size(); i++) {
                        if (_listChatAccDtlItem.get(i)._lUserID == userItem._userid) {
                            _tvSchMsg.setText(R.string.chat_group_member_already_in_group);
                            return;
                        }
                    }
                }

                // Unlike the other chip paths, this one always uses the server user name, even
                // when it is empty.
                addUserView(userItem._userid, userItem._szUserName, userItem._szTNFileToken);
            }
            else if (httpURLItem._szFunc.equals("GetUserContact")) {
                // Expects an array body and stores or updates each element in UserDB.
                for(int i = 0; i < jsonAry.length(); i++) {
                    jsonObj = jsonAry.getJSONObject(i);

                    UserDB userDB = new UserDB(this);
                    userDB.updateItem(jsonObj, true);
                }
            }
            else if(httpURLItem._szFunc.equals("AddOrgGrp")) {
                // Organization save reply: stores the returned group rows and finishes with OK.
                JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);

                OrgGpListDB orgGpListDB = new OrgGpListDB(this);
                orgGpListDB.updateGrpItem(jsonAryDtl);

                Intent in = new Intent();
                setResult(RESULT_OK, in);
                finish();
            }
        } catch (JSONException e) {

            Comm.AppendLog(this,"onHttpURLCtrlListener", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }
}
