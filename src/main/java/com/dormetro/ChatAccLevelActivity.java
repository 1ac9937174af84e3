/*
 * Activity that shows the member list and member levels of one chat account group, and lets the
 * user add members, change levels, remove members, quit the group or start a chat with a member.
 * onCreate reads intent extras and puts a ChatAccLevelAdapter into the RecyclerView, either at
 * once or after a server reply. Each action builds a JSON body, starts it through the
 * application's shared HttpURLCtrl under a function name and shows the progress overlay.
 * onHttpURLCtrlListener then chooses a branch by that function name, writes the reply into local
 * databases, broadcasts a chat update and often finishes with a result for the caller.
 */
package com.dormetro;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements HttpURLCtrlListener, so every request started here is answered through
 * onHttpURLCtrlListener, whatever action started it.
 */
public class ChatAccLevelActivity extends AppCompatActivity implements
        HttpURLCtrl.HttpURLCtrlListener {
    /**
     * Lets the anonymous dialog listeners below reach the activity, because inside those listeners
     * "this" means the listener, not the activity.
     */
    public ChatAccLevelActivity _me = this;

    private RecyclerView _recyclerView;
    /**
     * Progress overlay. It is shown when a request starts and hidden at the top of every reply.
     */
    private RelativeLayout _pg;
    /**
     * Tapping this view starts the quit-group confirmation. It is hidden when there is no saved
     * group yet and in add-user mode.
     */
    private TextView _tvLeftGroup;
    /**
     * Edit modes arrive in the "EditMode" extra. A missing extra gives 0, which matches none of
     * these three modes.
     */
    public static final int EDIT_MODE_NEW = 1;
    public static final int EDIT_MODE_EDIT = 2;
    public static final int EDIT_MODE_ADD_USER = 3;

    /**
     * Level flags are powers of two, so one level value can hold several roles at once. For
     * example, 9 is 8|1, which means group admin plus post-chat admin.
     */
    public class enumChatAccLevel  //bitwise
    {
        public static final long IsPostChatAdmin = 1;
        public static final long IsPostChatOfficial = 2;
        public static final long IsPostChatMember = 4;
        public static final long IsGroupAdmin = 8;
        public static final long IsGroupMember = 16;
    }

    private int _EditMode;
    /**
     * Chat account type from the caller. In doChat, type 2 lets any member be chatted with
     * directly, with no server step.
     */
    private int _ChatAccType;
    /**
     * Header ID of the group being shown. 0 means the group does not exist yet, and the screen
     * builds the level list for a new group.
     */
    public long _lChatAccHdrID;
    public long _lParentChatAccHdrID;
    /**
     * Set in doChat when the user confirms. It is read again when the
     * AddChatAccDtlForPostChatMember reply arrives, so it must survive until that reply comes.
     */
    public long _lUserChat; //user for chat
    /**
     * Detail rows shown in edit mode. They come from the server reply, or from the local database
     * if the request could not start.
     */
    private List<ChatListDB.ChatAccDtlItem> _listAccDtlItem = null;
    /**
     * The caller's own level. It is passed unchanged to every adapter built here.
     */
    public long _lMyLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_acc_level_list);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        Intent in = getIntent();
        // Every numeric extra defaults to 0 when it is missing, and the branches below treat a
        // header ID of 0 as a new group.
        _EditMode = in.getIntExtra("EditMode", 0);
        _ChatAccType = in.getIntExtra("ChatAccType", 0);
        _lChatAccHdrID = in.getLongExtra("ChatAccHdrID", 0);
        _lParentChatAccHdrID = in.getLongExtra("ParentChatAccHdrID", 0);
        String strData = in.getStringExtra("LevelData");
        _lMyLevel = in.getLongExtra("MyLevel", 0);

        _tvLeftGroup = (TextView) findViewById(R.id.tvLeftGroup);
        _tvLeftGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _pg = (RelativeLayout) findViewById(R.id.layoutProgress);
        // Stretches the overlay over the whole screen so the list is covered while a request is
        // running.
        _pg.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.setVisibility(View.GONE);

        clsApp gApp = ((clsApp) getApplication());

        _recyclerView = (RecyclerView) findViewById(R.id.list);
        // A new group and add-user mode both build the adapter from the user IDs in
        // gApp._longListPassing and the "LevelData" string. Edit mode on an existing group loads
        // its members instead.
        if (_lChatAccHdrID == 0) {
            _tvLeftGroup.setVisibility(View.INVISIBLE);
            _recyclerView.setAdapter(new ChatAccLevelAdapter(this, _ChatAccType, _EditMode, gApp._longListPassing, strData, _lMyLevel));
        } else if (_EditMode == EDIT_MODE_ADD_USER) {
            _tvLeftGroup.setVisibility(View.INVISIBLE);
            new ChatListDB(this);
            _recyclerView.setAdapter(new ChatAccLevelAdapter(this, _ChatAccType, _EditMode, gApp._longListPassing, strData, _lMyLevel));
        } else {
            if (_EditMode == EDIT_MODE_EDIT) {
                // LoadDtl returns true only when the request started. The adapter is then built in
                // the GetChatAccDtlByHdrID reply. When it returns false, the members stored
                // locally are shown at once instead.
                if (LoadDtl() == false) {
                    ChatListDB chatListDB = new ChatListDB(this);
                    _listAccDtlItem = chatListDB.getChatAccDtlByHdrID(_lChatAccHdrID);
                    _recyclerView.setAdapter(new ChatAccLevelAdapter(this, _ChatAccType, _EditMode, _lChatAccHdrID, _listAccDtlItem, _lMyLevel));
                }
            }
        }

        // A RecyclerView lays out nothing without a layout manager. This is set on every path,
        // including the paths where the adapter arrives later from a server reply.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        _recyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (_EditMode != EDIT_MODE_EDIT) {
            // Edit mode gets no save menu, so its only title-bar action is the home button.
            getMenuInflater().inflate(R.menu.titlebar_save_yes_no, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Add-user mode and edit mode both go to SaveData. A new group instead hands its
            // collected level data to the profile screen.
            if (_EditMode == EDIT_MODE_ADD_USER) {
                SaveData();
            } else {
                if (_EditMode == EDIT_MODE_EDIT) {
                    SaveData();
                } else {
                    ChatAccLevelAdapter adpt = (ChatAccLevelAdapter) _recyclerView.getAdapter();
                    String levelData = adpt.getData();

                    Intent intent = new Intent(this, ChatAccHdrProfileActivity.class);
                    intent.putExtra("ChatAccHdrID", (long) 0);
                    intent.putExtra("ChatAccType", _ChatAccType);
                    intent.putExtra("LevelData", levelData);
                    // Request code RESULT_FIRST_USER + 40 is 1 + 40 = 41. onActivityResult looks
                    // for this code to learn when the profile screen has saved the group.
                    startActivityForResult(intent, AppCompatActivity.RESULT_FIRST_USER + 40);
                    overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                }
            }
        } else if (id == android.R.id.home) {
            // Back returns the adapter's current level data with RESULT_OK, so the caller can keep
            // the edits. If no adapter has been set yet, which can happen while the member list is
            // still loading, it returns null.
            ChatAccLevelAdapter adpt = (ChatAccLevelAdapter) _recyclerView.getAdapter();
            String levelData = (adpt == null) ? null : adpt.getData();

            Intent intent = new Intent();
            intent.putExtra("LevelData", levelData);
            setResult(RESULT_OK, intent);

            finish();
            overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation and then sends a delete request for the user's own ID. It uses the
     * same URL as removing a member, but a separate function name, so the reply handler can tell
     * quitting apart from removing someone else.
     */
    public void DoClick(View v) {
        if (v == _tvLeftGroup) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            long lUser = Comm.getMyID(_me);
                            JSONObject postDataParams;
                            try {
                                postDataParams = new JSONObject();
                                Comm.putStandardDataParams(_me, postDataParams);
                                postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
                                postDataParams.put(JK.JK_UserID, lUser);
                            } catch (JSONException e) {
                                Log.d("------", e.toString());
                                e.printStackTrace();
                                return;
                            }
                            String szLastConnURL = "Chat/DeleteChatAccDtlList";
                            String szLastConnName = "DeleteChatAccDtlList_QuitGroup";

                            clsApp gApp = ((clsApp) _me.getApplication());
                            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(_me, szLastConnName, false, szLastConnURL, postDataParams);
                            // The user ID travels with the request and comes back in
                            // httpURLItem._lPassingID when the reply arrives.
                            httpURLItem.setpassingID(lUser);

                            // If the request cannot start, the controller's error text is shown
                            // and the overlay stays hidden.
                            if (gApp._httpURLCtrl.run(httpURLItem) == false) {
                                Toast.makeText(_me, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                                return ;
                            } else {
                                _pg.setVisibility(View.VISIBLE);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(ChatAccLevelActivity.this);
            builder.setMessage(getResources().getString(R.string.chat_quit_group)).setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();

        }
    }

    /**
     * Sends the group header ID and the row version string of the locally stored detail rows, and
     * sets the screen title. It returns true only when the request has started and the overlay is
     * showing. A JSON error or a refused run returns false, and onCreate then falls back to local
     * data.
     */
    public boolean LoadDtl() {
        clsApp gApp = ((clsApp) getApplication());

        ChatListDB chatListDB = null;
        JSONObject postDataParams;
        try {
            chatListDB = new ChatListDB(this);
            String szRowVer = chatListDB.getChatAccDtlRowVerByHdrID(_lChatAccHdrID);
            setTitle(R.string.chat_group_member);

            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_ChatAccDtlRowVer, szRowVer);
        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }
        String szLastConnURL = "Chat/GetChatAccDtlByHdrID";
        String szLastConnName = "GetChatAccDtlByHdrID";

        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        if (gApp._httpURLCtrl.run(httpURLItem1) == false) {
            return false;
        }
        _pg.setVisibility(View.VISIBLE);

        return true;
    }

    /**
     * Builds one JSON object for each user ID in gApp._longListPassing. Each object pairs the user
     * ID with the level the adapter holds for that user, and all of them go into the ListOfUser
     * array. Only add-user mode fills the array and sets the AddChatAccDtlInfo endpoint. A run
     * that cannot start shows the controller's error text.
     */
    public void SaveData() {
        clsApp gApp = ((clsApp) getApplication());

        JSONObject postDataParams;
        try {
            //Prepare List of User Object and save to array to post
            JSONArray jsonAry = new JSONArray();

            ChatAccLevelAdapter adpt = (ChatAccLevelAdapter) _recyclerView.getAdapter();

            if (_EditMode == EDIT_MODE_ADD_USER) {
                for (int i = 0; i < gApp._longListPassing.size(); i++) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put(JK.JK_UserID, gApp._longListPassing.get(i));
                    // The adapter is queried with the primitive long value. Its answer is the
                    // level the user picked for that member on this screen.
                    jsonObj.put(JK.JK_ChatDtlLevel, adpt.getLevel(gApp._longListPassing.get(i).longValue()));

                    jsonAry.put(jsonObj);
                }
            }
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_ListOfUser, jsonAry);
        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }
        String szLastConnURL = "";
        String szLastConnName = "";

        if (_EditMode == EDIT_MODE_ADD_USER) {
            szLastConnURL = "Chat/AddChatAccDtlInfo";
            szLastConnName = "AddChatAccDtlInfo";
        }

        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        if (gApp._httpURLCtrl.run(httpURLItem1) == false) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return ;
        }
    }

    /**
     * True when bit 1 is set. For example, level 9 (8|1) gives true and level 8 gives false.
     */
    public static boolean IsPostAdmin(long lLevel) {
        if ((lLevel & 1) != 0)
            return true;
        else
            return false;
    }

    /**
     * True when bit 2 is set. For example, level 6 (4|2) gives true and level 5 (4|1) gives false.
     */
    public static boolean IsPostOfficial(long lLevel) {
        if ((lLevel & 2) != 0)
            return true;
        else
            return false;
    }

    /**
     * True when bit 8 is set. For example, level 9 gives true and level 7 gives false, because 7
     * is 4|2|1.
     */
    public static boolean IsGroupAdmin(long lLevel) {
        if ((lLevel & 8) != 0)
            return true;
        else
            return false;
    }

    /**
     * True when bit 4 is set. For example, level 12 (8|4) gives true and level 3 gives false.
     */
    public static boolean IsPostMember(long lLevel) {
        if ((lLevel & 4) != 0)
            return true;
        else
            return false;
    }

    /**
     * Confirms and then asks the server to remove lUser from this group. The removed ID is
     * attached with setpassingID, so the DeleteChatAccDtlList reply can remove that same row from
     * the adapter.
     */
    public void DeleteUser(long lUser) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        JSONObject postDataParams;
                        try {
                            postDataParams = new JSONObject();
                            Comm.putStandardDataParams(_me, postDataParams);
                            postDataParams.put(JK.JK_ChatAccHdrID, _me._lChatAccHdrID);
                            postDataParams.put(JK.JK_UserID, lUser);
                        } catch (JSONException e) {
                            Log.d("------", e.toString());
                            e.printStackTrace();
                            return;
                        }
                        String szLastConnURL = "Chat/DeleteChatAccDtlList";
                        String szLastConnName = "DeleteChatAccDtlList";

                        clsApp gApp = ((clsApp) _me.getApplication());
                        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(_me, szLastConnName, false, szLastConnURL, postDataParams);
                        httpURLItem.setpassingID(lUser);

                        if (gApp._httpURLCtrl.run(httpURLItem) == false) {
                            Toast.makeText(_me, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                            return ;
                        } else {
                            _pg.setVisibility(View.VISIBLE);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(_me);
        builder.setMessage(_me.getResources().getString(R.string.chat_remove_member_warning)).setPositiveButton(_me.getResources().getString(R.string.button_yes), dialogClickListener)
                .setNegativeButton(_me.getResources().getString(R.string.button_no), dialogClickListener).show();
    }

    /**
     * lLevel is the level of the member who was tapped. A direct chat is allowed when the account
     * type is 2, or when that member has the post-admin or post-official bit. For example, with
     * type 1 a level of 2 opens a direct chat, while a level of 4 goes through the server.
     */
    public void doChat(long lLevel, long lUser) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        _lUserChat = lUser;
                        int nChat = 0;
                        if (_ChatAccType == 2) {
                            nChat = 1;
                        } else {
                            if (IsPostAdmin(lLevel) == true) {
                                nChat = 1;
                            } else if (IsPostOfficial(lLevel) == true) {
                                nChat = 1;
                            }
                        }

                        // In the direct case the screen finishes at once with type 58 and both
                        // header IDs set to 0. No request is made and no overlay is shown.
                        if (nChat == 1) {
                            Intent in = new Intent();
                            in.putExtra("user", _lUserChat);
                            in.putExtra("ParentChatAccHdrID", (long) 0);
                            in.putExtra("ChatAccHdrID", (long) 0);
                            in.putExtra("type", 58);
                            setResult(RESULT_OK, in);
                            finish();
                        } else {
                            clsApp gApp = ((clsApp) getApplication());

                            JSONObject postDataParams;
                            try {
                                // A unique reference number is sent with the request as SendRefID.
                                long lSendRefID = Comm.getUniqueNumber(_me);

                                postDataParams = new JSONObject();
                                Comm.putStandardDataParams(_me, postDataParams);
                                // The current group is sent as the parent. The reply later returns
                                // this same ID as ParentChatAccHdrID.
                                postDataParams.put(JK.JK_ParentChatAccHdrID, _lChatAccHdrID);
                                postDataParams.put(JK.JK_ToUserID, lUser);
                                postDataParams.put(JK.JK_SendRefID, lSendRefID);
                            } catch (JSONException e) {
                                Log.d("------", e.toString());
                                e.printStackTrace();
                                return;
                            }
                            String szLastConnURL = "Chat/AddChatAccDtlForPostChatMember";
                            String szLastConnName = "AddChatAccDtlForPostChatMember";
                            HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(_me, szLastConnName, false, szLastConnURL, postDataParams);
                            if (gApp._httpURLCtrl.run(httpURLItem1) == false) {
                                Toast.makeText(_me, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                                return ;
                            }
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(_me);
        builder.setMessage(_me.getResources().getString(R.string.chat_msg_chat_to_this_user)).setPositiveButton(_me.getResources().getString(R.string.button_yes), dialogClickListener)
                .setNegativeButton(_me.getResources().getString(R.string.button_no), dialogClickListener).show();
    }

    /**
     * Sends the member's user ID and new level for this group. The reply only refreshes the detail
     * rows in the local database, so the screen stays open. No overlay is shown for this request.
     */
    public void changeLevel(ChatAccLevelAdapter.PostChatUserItem postChatUserItem) {

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(_me, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, _me._lChatAccHdrID);
            postDataParams.put(JK.JK_UserID, postChatUserItem._lUserID);
            postDataParams.put(JK.JK_Level, postChatUserItem._lLevel);
        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }
        String szLastConnURL = "Chat/ChatAccDtlChangeLevel";
        String szLastConnName = "ChatAccDtlChangeLevel";

        clsApp gApp = ((clsApp) _me.getApplication());
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(_me, szLastConnName, false, szLastConnURL, postDataParams);
        httpURLItem.setpassingID(postChatUserItem._lUserID);

        if (gApp._httpURLCtrl.run(httpURLItem) == false) {
            Toast.makeText(_me, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return ;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        // Only the low bits of the request code are compared. For example, 41 & 0xFFFF is 41, and
        // it stays 41 as a byte, so it matches the code set when the profile screen was opened.
        byte requestCodeByte = (byte) (requestCode & 0xFFFF);
        if (requestCodeByte == RESULT_FIRST_USER + 40) {
            // A header ID of 0 from the profile screen means no group was created. In that case
            // this screen stays open.
            Long lChatAccHdrID = data.getLongExtra("ChatAccHdrID", 0);
            if (lChatAccHdrID == 0)
                return ;

            clsApp gApp = ((clsApp) getApplication());
            // Clears the shared list of chosen user IDs once the group exists. This list is the
            // one the adapter was built from.
            gApp._longListPassing = null;

            Intent in = new Intent();
            in.putExtra("ChatAccHdrID", lChatAccHdrID);
            setResult(RESULT_OK, in);
            finish();
            overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
        } else {
            super.onActivityResult(requestCodeByte, resultCode, data);
        }
    }

    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        String szRespone = objResponse.toString();

        _pg.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        HttpURLConnectionAync.ErrorRespone errRespone = HttpURLConnectionAync.DoError(this, szRespone);
        // An error response ends handling here, whatever its send reference ID.
        if (errRespone != null) {
            return ;
        }

        JSONArray jsonAry = null;
        JSONObject jsonObj = null;

        try {
            Log.d("------Http", szRespone);
            if (errRespone == null) {
                if (szRespone.startsWith("[")) {
                    jsonAry = new JSONArray(szRespone);
                } else {
                    jsonObj = new JSONObject(szRespone);
                }
            }
            if (httpURLItem._szFunc.equals("SaveOrgGpInfo")) {
                OrgGpListDB db = new OrgGpListDB(this);
                // This branch reads the reply as an array. The branches after it read it as an
                // object.
                db.updateItem(jsonAry);
                setResult(RESULT_OK);
                finish();
            } else if (httpURLItem._szFunc.equals("AddChatAccDtlInfo")) {
                // The first header in the reply gives the group ID for the broadcast, and it is
                // also what gets saved when only one header came back.
                JSONObject jsonObjHdr = jsonObj.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0);
                JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);

                // Insert To User first
                UserDB userDB = new UserDB(this);
                userDB.updateItem(jsonObj.getJSONArray(JK.JK_ListOfUser));

                ChatListDB db = new ChatListDB(this);
                db.updateChatAccDtlItem(jsonAryDtl, false);
                // More than one header is stored through the array overload. A single header is
                // stored as one object.
                if (jsonObj.getJSONArray(JK.JK_ListOfHdr).length() > 1) {
                    db.updateChatAccHdrItem(jsonObj.getJSONArray(JK.JK_ListOfHdr), false, false);
                } else {
                    db.updateChatAccHdrItem(jsonObjHdr, true, false, false);
                }
                db.addChatJSONAry(jsonObj.getJSONArray(JK.JK_ListOfMsg), null);
                JSONArray jsonAryChatMe = jsonObj.getJSONArray(JK.JK_ListOfChatMe);
                if (jsonAryChatMe.length() > 0) {
                    // The same rule applies to the ListOfChatMe entries: many are stored as an
                    // array, one as a single object, and an empty list is skipped.
                    if (jsonAryChatMe.length() > 1) {
                        db.updateChatAccMeHdrItem(jsonAryChatMe);
                    } else {
                        db.updateChatAccMeHdrItem(jsonAryChatMe.getJSONObject(0), true, false);
                    }
                }

                // BCType 7 with the group ID tells listeners elsewhere in the app that this
                // group's chat data has changed.
                Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
                intent.putExtra("BCType", 7);
                intent.putExtra("ChatAccHdrID", jsonObjHdr.getLong(JK.JK_ChatAccHdrID));
                clsApp gApp = ((clsApp) getApplication());
                gApp.getApplicationContext().sendBroadcast(intent);

                setResult(RESULT_OK);
                finish();
            } else if (httpURLItem._szFunc.equals("AddChatAccDtlForPostChatMember")) {
                long lChatAccHdrID = 0;
                // The reply may carry only an existing header ID. If it does not, the new header,
                // details, users, messages and chat-me entry are stored first, and the ID is taken
                // from the stored header.
                if (jsonObj.has(JK.JK_ChatAccHdrID)) {
                    lChatAccHdrID = jsonObj.getLong(JK.JK_ChatAccHdrID);
                } else {
                    JSONObject jsonObjHdr = jsonObj.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0);
                    JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);

                    // Insert To User first
                    UserDB userDB = new UserDB(this);
                    userDB.updateItem(jsonObj.getJSONArray(JK.JK_ListOfUser));

                    ChatListDB db = new ChatListDB(this);
                    db.updateChatAccDtlItem(jsonAryDtl, false);
                    db.updateChatAccHdrItem(jsonObjHdr, true, false, false);
                    db.addChatJSONAry(jsonObj.getJSONArray(JK.JK_ListOfMsg), null);
                    JSONArray jsonAryChatMe = jsonObj.getJSONArray(JK.JK_ListOfChatMe);
                    if (jsonAryChatMe.length() > 0) {
                        db.updateChatAccMeHdrItem(jsonAryChatMe.getJSONObject(0), true, false);
                    }
                    lChatAccHdrID = jsonObjHdr.getLong(JK.JK_ChatAccHdrID);
                }

                // Returns to the caller with the member chosen in doChat, the private chat header
                // and the current group as its parent. Type 58 and ChatType 3 go with them.
                Intent in = new Intent();
                in.putExtra("user", _lUserChat);
                in.putExtra("ChatAccHdrID", lChatAccHdrID);
                in.putExtra("ParentChatAccHdrID", _lChatAccHdrID);
                in.putExtra("type", 58);
                in.putExtra("ChatType", 3);
                setResult(RESULT_OK, in);
                finish();
            } else if (httpURLItem._szFunc.equals("ChatAccDtlChangeLevel")) {
                // A level change only rewrites the stored detail rows. The adapter is not rebuilt
                // here.
                JSONArray jsonAryDtl= jsonObj.getJSONArray(JK.JK_ListOfDtl);

                ChatListDB db = new ChatListDB(this);
                db.updateChatAccDtlItem(jsonAryDtl, false);
            } else if (httpURLItem._szFunc.equals("GetChatAccDtlByHdrID")) {
                JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
                JSONArray ListOfUser = jsonObj.getJSONArray(JK.JK_ListOfUser);

                // Users are stored before the detail rows, in the same order as the other branches
                // that write members.
                UserDB userDB = new UserDB(this);
                userDB.updateItem(ListOfUser);

                ChatListDB chatListDB = new ChatListDB(this);
                chatListDB.updateChatAccDtlItem(jsonAryDtl, false);

                String selectQuery;
                // Re-reads only rows with DeleteTime 0 for this header, ordered by level. The
                // title then shows the count; for example, five rows give the group-member title
                // followed by " (5)".
                selectQuery = "select * from TblChatAccDtl where DeleteTime=0 AND ChatAccHdrID=" + _lChatAccHdrID + " Order by ChatAccDtlLevel";
                _listAccDtlItem = chatListDB.getChatAccDtlList(selectQuery);
                setTitle(getString(R.string.chat_group_member) + " (" + _listAccDtlItem.size() + ")");
                _recyclerView.setAdapter(new ChatAccLevelAdapter(this, _ChatAccType, _EditMode, _lChatAccHdrID, _listAccDtlItem, _lMyLevel));
            } else if (httpURLItem._szFunc.equals("DeleteChatAccDtlList")) {
                JSONArray jsonAryHdr = jsonObj.getJSONArray(JK.JK_ListOfHdr);
                JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
                long lDeleteUser = jsonObj.getLong(JK.JK_DeleteUserID);

                ChatListDB db = new ChatListDB(this);
                // When the deleted user is the current user, the whole chat account is removed
                // locally. Otherwise the detail and header rows from the reply are written.
                if (lDeleteUser == Comm.getMyID(this)) {
                    db.delChatAcc(jsonAryHdr);
                } else {
                    db.updateChatAccDtlItem(jsonAryDtl, true);
                    db.updateChatAccHdrItem(jsonAryHdr, false, false);
                }

                Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
                // BCType 6 tells listeners that chat data changed after a removal.
                intent.putExtra("BCType", 6);
                clsApp gApp = ((clsApp) getApplication());
                gApp.getApplicationContext().sendBroadcast(intent);

                ChatAccLevelAdapter adpt = (ChatAccLevelAdapter) _recyclerView.getAdapter();
                // Removes from the adapter the user ID that was attached with setpassingID in
                // DeleteUser.
                adpt.DeleteUser(httpURLItem._lPassingID);
            }  else if (httpURLItem._szFunc.equals("DeleteChatAccDtlList_QuitGroup")) {
                JSONArray jsonAryHdr = jsonObj.getJSONArray(JK.JK_ListOfHdr);
                JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
                long lDeleteUser = jsonObj.getLong(JK.JK_DeleteUserID);

                ChatListDB db = new ChatListDB(this);
                if (lDeleteUser == Comm.getMyID(this)) {
                    db.delChatAcc(jsonAryHdr);
                } else {
                    db.updateChatAccDtlItem(jsonAryDtl, true);
                    // Same as the removal branch above, except that the last flag passed when
                    // writing headers is true.
                    db.updateChatAccHdrItem(jsonAryHdr, false, true);
                }

                Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
                intent.putExtra("BCType", 6);
                clsApp gApp = ((clsApp) getApplication());
                gApp.getApplicationContext().sendBroadcast(intent);

                Intent intentExit = new Intent();
                // Tells the caller the user has left the group, so the caller can close its own
                // view of it.
                intentExit.putExtra("DeleteQuitGroup", true);
                intentExit.putExtra("type", 57);
                setResult(RESULT_OK, intentExit);
                finish();
            }
        } catch (JSONException e) {
            // A missing key or a badly formed reply is logged and shown as a toast. Database
            // writes made before the failing key are not undone here.
            Comm.AppendLog(this, "onHttpURLCtrlListener", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }
}
