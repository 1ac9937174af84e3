/*
 * Drives the options menu of one chat screen: sharing, copying and deleting the messages selected
 * in the list, and opening the account's related screens (forward, API info, invite, add, members,
 * group info, post chat info). Every menu action starts in onOptionsItemSelected, which reads the
 * selection from the RecyclerView's ChatListAdapter and the chat account rows from ChatListDB,
 * keyed by _lChatAccHdrID. Actions that change data ask first in an AlertDialog and then hand off
 * to do* helpers. Renaming the user's group display name goes from a custom dialog through
 * ChangeGroupDispName to the server via the application's HttpURLCtrl.
 */
package com.dormetro;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.Storage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat message list screen; the header IDs, account type and _chatAccDtlItem must be set before
 * menu items are used, because several cases read them.
 */
public class ChatListActivity extends AppCompatActivity implements
        SensorEventListener {
    /**
     * The current user's detail row in this chat account; the block, group member and group info
     * cases dereference it, so it must be non-null by the time they run.
     */
    private ChatListDB.ChatAccDtlItem _chatAccDtlItem = null;

    /**
     * ID of the chat account header whose messages are shown; passed to most child screens and
     * used to look up mute and block rows.
     */
    public long _lChatAccHdrID;
    /**
     * Parent header ID; when greater than zero ChangeGroupDispName sends it instead of
     * _lChatAccHdrID, and it is forwarded to the member and post chat info screens.
     */
    public long _lParentChatAccHdrID;
    /**
     * Account type, forwarded to the invite, add and member screens.
     */
    public int _ChatAccType;

    /**
     * List of messages; its adapter is cast to ChatListAdapter in every selection-based case, so
     * it must be that type.
     */
    public RecyclerView _recyclerView;

    /**
     * Holds the change-name dialog so the button listener set in onShow can reach its buttons
     * after creation.
     */
    private AlertDialog _dlgDialog;

    /**
     * Dispatches on the menu item ID; every branch returns true, and so does the fallthrough at
     * the end, so the menu event is always marked handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home :
                // The Up arrow simply closes this screen.
                finish();
                return true;
            // Shows a notice built from the feature_disable string whose OK button does nothing.
            case R.id.private_info :
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.feature_disable))
                    .setPositiveButton(getResources().getString(R.string.dialog_msg_ok), dialogClickListener).show();

                return true;
            case R.id.chat_forward:
                // The selection is read but not passed on; the picker result arrives back under
                // request code 48.
                ChatListAdapter chatListAdapter = (ChatListAdapter)_recyclerView.getAdapter();
                chatListAdapter.getSelectItem();

                Intent intent = new Intent(this, ChatAccActivity.class);
                startActivityForResult(intent, 48);
                return true;
            case R.id.chat_share:
                chatListAdapter = (ChatListAdapter)_recyclerView.getAdapter();
                // Sharing works only when exactly one message is selected; with zero or several,
                // nothing happens and the case still returns true.
                List<ChatListAdapter.ChatListItem> listItemShare = chatListAdapter.getSelectItem();
                if(listItemShare.size() == 1){
                    for(int c = 0; c < listItemShare.size(); c++) {
                        // message type 5: document file
                        if(listItemShare.get(c)._nMsgType == 5){
                            String szPackageName = getPackageName();
                            String szFileName;
                            // A document's file name comes from _szCSFileName, falling back to the
                            // message text when that name is empty.
                            if (listItemShare.get(c)._szCSFileName.length() == 0) {
                                szFileName = listItemShare.get(c)._szMsg;
                            } else {
                                szFileName = listItemShare.get(c)._szCSFileName;
                            }
                            // Without an extension no MIME type can be looked up, so the share is
                            // refused with a toast.
                            String szExt = Comm.getFileExtension(szFileName);
                            if (szExt.length() == 0) {
                                Toast.makeText(this, R.string.file_type_not_support, Toast.LENGTH_LONG).show();
                            } else {
                                // The extension is mapped to a MIME type by Android's MimeTypeMap;
                                // unknown extensions yield null and end in the same toast.
                                String szMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(szExt);
                                if (szMimeType != null && szMimeType.length() != 0) {
                                    String szDstDir;
                                    // From KITKAT on the public Documents folder is used; older
                                    // versions build the path by appending "/Documents" to the
                                    // external storage root.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        szDstDir = Environment.getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_DOCUMENTS).toString();
                                    } else {
                                        szDstDir = Environment.getExternalStorageDirectory() +
                                                "/Documents";
                                    }
                                    // The destination keeps the document's own file name, so a
                                    // name holding path parts could reach another folder; the
                                    // check below guards that.
                                    String szDstFile = szDstDir + File.separator + szFileName;

                                    // Example: a name of "../x.pdf" canonicalizes to a path
                                    // outside Documents, isInsideDir returns false, and the share
                                    // stops with a toast before anything is copied.
                                    if (!isInsideDir(szDstDir, szDstFile)) {
                                        Toast.makeText(this, R.string.file_type_not_support, Toast.LENGTH_LONG).show();
                                        return true;
                                    }

                                    // The stored copy is located by the message's file token
                                    // inside the app's document folder and copied out to the
                                    // public destination.
                                    Comm.copyFile(this, Storage.getChatDocDir(this)
                                            + listItemShare.get(c)._szCSFileToken, szDstFile);

                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType(szMimeType);

                                    // The authority is the package name plus ".provider", so a
                                    // FileProvider with exactly that authority must be declared
                                    // for this to resolve; the read grant lets the receiving app
                                    // open the URI.
                                    Uri contentUri = FileProvider.getUriForFile(this,
                                            szPackageName + ".provider", new File(szDstFile));
                                    //Set Flag Grant Permission Read to handle app that you've shared to
                                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    share.putExtra(Intent.EXTRA_STREAM, contentUri);
                                    // Wrapping in a chooser makes the system always show the app
                                    // list for the share.
                                    startActivity(Intent.createChooser(share, "Share File"));
                                } else {
                                    Toast.makeText(this, R.string.file_type_not_support, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        // message type 2: image
                        else if(listItemShare.get(c)._nMsgType == 2){
                            // Images: _szFSFileName is used as the extension itself, with a dot
                            // first; when it is empty ".jpg" is assumed.
                            String szPackageName = getPackageName();
                            String szExt;
                            if (listItemShare.get(c)._szFSFileName.length() == 0) {
                                szExt = ".jpg";
                            } else {
                                szExt = listItemShare.get(c)._szFSFileName;
                            }

                            // substring(1) drops the leading dot, e.g. ".png" becomes "png" and
                            // maps to "image/png"; an empty _szFSFileName never reaches here
                            // because ".jpg" replaced it.
                            String szMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                    szExt.substring(1));
                            if (szMimeType != null && szMimeType.length() != 0) {
                                // A MIME type in the application family is turned into an image
                                // type by replacing that word, so the share intent targets image
                                // handlers.
                                if(szMimeType.startsWith("application"))
                                    szMimeType = szMimeType.replace("application", "image");

                                // Shared images go to the public Pictures folder under a name from
                                // Comm.getUniqueString plus the extension, rather than the
                                // original name.
                                String szDstFile = Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES) + File.separator +
                                        Comm.getUniqueString(this) + szExt;

                                // The source is the token file in the app's image folder; the
                                // copy, not the private file, is exposed through FileProvider.
                                Comm.copyFile(this, Storage.getChatImgDir(this)
                                        + listItemShare.get(c)._szFSFileToken, szDstFile);

                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType(szMimeType);

                                Uri contentUri = FileProvider.getUriForFile(this,
                                        szPackageName + ".provider", new File(szDstFile));
                                //Set Flag Grant Permission Read to handle app that you've shared to
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                share.putExtra(Intent.EXTRA_STREAM, contentUri);
                                startActivity(Intent.createChooser(share, "Share Image"));
                            } else {
                                Toast.makeText(this, R.string.file_type_not_support, Toast.LENGTH_LONG).show();
                            }

                        }
                        // message type 4: video
                        else if(listItemShare.get(c)._nMsgType == 4){
                            // Videos follow the image path with ".mp4" as default extension and
                            // the video family as the MIME rewrite target.
                            String szPackageName = getPackageName();
                            String szExt;
                            if (listItemShare.get(c)._szFSFileName.length() == 0) {
                                szExt = ".mp4";
                            } else {
                                szExt = listItemShare.get(c)._szFSFileName;
                            }

                            String szMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                    szExt.substring(1));
                            if (szMimeType != null && szMimeType.length() != 0) {
                                if(szMimeType.startsWith("application"))
                                    szMimeType = szMimeType.replace("application", "video");

                                // Video copies are written to the public Movies folder with a
                                // unique name.
                                String szDstFile = Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_MOVIES) + File.separator +
                                        Comm.getUniqueString(this) + szExt;

                                Comm.copyFile(this, Storage.getChatVideoDir(this)
                                        + listItemShare.get(c)._szFSFileToken, szDstFile);

                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType(szMimeType);

                                Uri contentUri = FileProvider.getUriForFile(this,
                                        szPackageName + ".provider", new File(szDstFile));
                                //Set Flag Grant Permission Read to handle app that you've shared to
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                share.putExtra(Intent.EXTRA_STREAM, contentUri);
                                startActivity(Intent.createChooser(share, "Share Video"));
                            } else {
                                Toast.makeText(this, R.string.file_type_not_support, Toast.LENGTH_LONG).show();
                            }

                        }
                        // message type 3: audio
                        else if(listItemShare.get(c)._nMsgType == 3){
                            // Audio follows the same path with ".m4a" as default extension, an
                            // audio MIME rewrite, and the voice folder as source.
                            String szPackageName = getPackageName();
                            String szExt;
                            if (listItemShare.get(c)._szFSFileName.length() == 0) {
                                szExt = ".m4a";
                            } else {
                                szExt = listItemShare.get(c)._szFSFileName;
                            }

                            String szMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                    szExt.substring(1));
                            if (szMimeType != null && szMimeType.length() != 0) {
                                if(szMimeType.startsWith("application"))
                                    szMimeType = szMimeType.replace("application", "audio");

                                String szDstFile = Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_MOVIES) + File.separator +
                                        Comm.getUniqueString(this) + szExt;

                                Comm.copyFile(this, Storage.getChatVoiceDir(this)
                                        + listItemShare.get(c)._szFSFileToken, szDstFile);

                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType(szMimeType);

                                Uri contentUri = FileProvider.getUriForFile(this,
                                        szPackageName + ".provider", new File(szDstFile));
                                //Set Flag Grant Permission Read to handle app that you've shared to
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                share.putExtra(Intent.EXTRA_STREAM, contentUri);
                                startActivity(Intent.createChooser(share, "Share Audio"));
                            } else {
                                Toast.makeText(this, R.string.file_type_not_support, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                return true;
            case R.id.chat_copy:
                chatListAdapter = (ChatListAdapter)_recyclerView.getAdapter();
                // Copy puts selected message text on the clipboard; with nothing selected it does
                // nothing.
                List<ChatListAdapter.ChatListItem> listItemCopy = chatListAdapter.getSelectItem();
                if(listItemCopy.size() == 0)
                    return true;
                else if(listItemCopy.size() == 1) {
                    // getSystemService can return null, in which case an error toast replaces the
                    // copy.
                    ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    if(clipboard == null){
                        Toast.makeText(this, R.string.clipboard_error, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    ClipData clip = ClipData.newPlainText("Text",listItemCopy.get(0)._szMsg);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(this, R.string.chat_copy_success, Toast.LENGTH_LONG).show();
                }
                else{
                    // Several messages are joined with a blank line between them, e.g. "a" and "b"
                    // become "a\n\nb".
                    String szCopyText = "";
                    for(int e = 0; e < listItemCopy.size(); e++){
                        if(e > 0)
                            szCopyText += "\n\n";

                        szCopyText += listItemCopy.get(e)._szMsg;
                    }

                    ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    if(clipboard == null){
                        Toast.makeText(this, R.string.clipboard_error, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    ClipData clip = ClipData.newPlainText("Text", szCopyText);
                    clipboard.setPrimaryClip(clip);

                    // After a multi-message copy the selection is cleared and the menu rebuilt so
                    // selection-only items go away; a single copy keeps its selection.
                    chatListAdapter.clearSelection();
                    invalidateOptionsMenu();

                    Toast.makeText(this, R.string.chat_copy_success, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.chat_delete_msg:
                chatListAdapter = (ChatListAdapter)_recyclerView.getAdapter();
                // With nothing selected, delete means clearing the whole chat after a yes/no
                // confirmation; otherwise the user picks how the selected items are deleted.
                List<ChatListAdapter.ChatListItem> listItemDel = chatListAdapter.getSelectItem();
                if(listItemDel.size() == 0) {
                    //Delete All
                    dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    doClearMsg();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.chat_delete_msg))
                        .setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
                }
                else{

                    // Item order matters: index 0 is the chat_item_delete_owner entry and index 1
                    // the chat_item_delete_everyone entry, matched to doDeleteItem's flag below.
                    String szActionTitles[] = {getResources().getString(R.string.chat_item_delete_owner),
                            getResources().getString(R.string.chat_item_delete_everyone)};

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("");
                    alertDialogBuilder.setItems(szActionTitles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 calls doDeleteItem(false) and index 1 calls
                            // doDeleteItem(true); any other index does nothing.
                            if (which == 0) {
                                doDeleteItem(false);
                            }

                            if (which == 1) {
                                doDeleteItem(true);
                            }
                        }
                    });
                    alertDialogBuilder.show();
                }

                return true;
            case R.id.chat_api:
                //Start API Info
                intent = new Intent(this, ChatAPIInfoActivity.class);
                // The API info screen gets the header ID and reports back under request code 51.
                intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
                startActivityForResult(intent, 51);
                return true;
            case R.id.chat_mute:
                ChatListDB chatListDB = new ChatListDB(this);
                // The user's own header row for this chat holds the current mute flag.
                List<ChatListDB.ChatAccMeHdrItem> listChatAccMeHdrItem = chatListDB.getChatAccMeHdrByHdrID(_lChatAccHdrID);
                // More than one row for the header is logged and the action stops; the code then
                // reads the first row as the only one.
                if(listChatAccMeHdrItem.size() > 1) {
                    Log.e("---> R.id.chat_mute", "listChatAccMeHdrItem.size()>1");
                    return true;
                }

                String szMessage = "";
                if(listChatAccMeHdrItem.get(0)._bMuteNotify)
                    szMessage = getResources().getString(R.string.chat_unmute_notify_msg);
                else
                    szMessage = getResources().getString(R.string.chat_mute_notify_msg);

                // The value is fixed when the dialog opens: confirming sets the opposite of the
                // current flag, so muted becomes unmuted and the reverse.
                final boolean bMute = !listChatAccMeHdrItem.get(0)._bMuteNotify;
                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                doMuteUser(bMute);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }
                };

                builder = new AlertDialog.Builder(this);
                builder.setMessage(szMessage)
                    .setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();

                return true;
            case R.id.chat_block_user:
                chatListDB = new ChatListDB(this);
                // Blocking applies only to account type 1; other types return without a dialog.
                ChatListDB.ChatAccHdrItem chatAccHdrItem = chatListDB.getChatAccHdrByID(_lChatAccHdrID);
                // blocking only applies to chat account type 1
                if(chatAccHdrItem._ChatAccType != 1)
                    return true;

                // The other participant's detail row is picked: if the first row is the current
                // user's (_chatAccDtlItem), the second is used, otherwise the first.
                List<ChatListDB.ChatAccDtlItem> listChatAccDtlItem = chatListDB.getChatAccDtlByHdrID(_lChatAccHdrID);
                ChatListDB.ChatAccDtlItem dtlItem;
                if(listChatAccDtlItem.get(0)._lChatAccDtlID == _chatAccDtlItem._lChatAccDtlID)
                    dtlItem = listChatAccDtlItem.get(1);
                else
                    dtlItem = listChatAccDtlItem.get(0);

                szMessage = "";
                // A _lBlockUserID of 0 means nobody is blocked, so the prompt offers to block; any
                // other value offers to unblock, and doBlockUser is called either way.
                if(dtlItem._lBlockUserID == 0)
                    szMessage = getResources().getString(R.string.chat_block_user_msg);
                else
                    szMessage = getResources().getString(R.string.chat_unblock_user_msg);

                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                doBlockUser();

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }
                };

                builder = new AlertDialog.Builder(this);
                builder.setMessage(szMessage)
                    .setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();

                return true;
            case R.id.chat_invite_user:
                //Start Invite
                intent = new Intent(this, ChatInviteUserActivity.class);
                // EditMode 3 is passed to both the invite and the add-contact screens, each with
                // the account type and header ID.
                intent.putExtra("ChatAccType", _ChatAccType);
                intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
                intent.putExtra("EditMode", 3);
                startActivityForResult(intent, 43);
                return true;
            case R.id.chat_add_user:
                //Start Add
                intent = new Intent(this, ContactSelectActivity.class);
                intent.putExtra("ChatAccType", _ChatAccType);
                intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
                intent.putExtra("EditMode", 3);
                startActivityForResult(intent, 38);
                return true;
            case R.id.chat_group_member:
                intent = new Intent(this, ChatAccLevelActivity.class);
                intent.putExtra("EditMode", 2);
                intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
                intent.putExtra("ParentChatAccHdrID", _lParentChatAccHdrID);
                intent.putExtra("ChatAccType", _ChatAccType);
                intent.putExtra("LevelData", "");
                // The member screen gets the user's own level so it can compare it with others;
                // LevelData starts empty.
                intent.putExtra("MyLevel",_chatAccDtlItem._lChatDtlLevel);
                startActivityForResult(intent, 40);
                return true;
            case R.id.chat_group_info:
                //Start Group Info
                intent = new Intent(this, ChatAccHdrProfileActivity.class);
                intent.putExtra("Private", false);
                intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
                // Members for whom IsPostChatMember() returns true open group info read-only; all
                // others may edit.
                if(_chatAccDtlItem.IsPostChatMember())
                    intent.putExtra("ReadOnly", true);
                else
                    intent.putExtra("ReadOnly", false);

                startActivityForResult(intent, 37);
                return true;
            case R.id.chat_post_chat_info:
                //Start Post Chat Info
                intent = new Intent(this, ChatPostChatInfoActivity.class);
                // Both the header and parent header IDs go to the post chat info screen, which
                // reports back under request code 52.
                intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
                intent.putExtra("ChatParentAccHdrID", _lParentChatAccHdrID);
                startActivityForResult(intent, 52);
                return true;
            case R.id.chat_change_my_name:
                //Ask for the new group display name
                final EditText userInput;
                final TextView tvTitle;
                final TextView tvErrMsg;
                final ProgressBar pgWait;

                // The view is kept in the _viewDialog field so the inner click handler can find
                // the progress bar again.
                _viewDialog = LayoutInflater.from(this).inflate(R.layout.dialog_oa_add_hdr, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setView(_viewDialog);

                userInput = (EditText) _viewDialog.findViewById(R.id.editTextDialogUserInput);
                userInput.setInputType(InputType.TYPE_CLASS_TEXT);

                tvTitle = (TextView) _viewDialog.findViewById(R.id.tvTitle);
                tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
                // The error text and progress bar start hidden; the progress bar is shown only
                // once a request has been accepted.
                tvErrMsg.setVisibility(View.GONE);
                pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                pgWait.setVisibility(View.GONE);

                tvTitle.setText(getResources().getString(R.string.official_account_code));
                // Not cancelable, so back or a tap outside cannot close it; only Cancel, which
                // calls cancel(), closes it directly.
                alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.dialog_msg_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                // the click handling is replaced in the setOnShowListener callback
                            }
                        })
                    .setNegativeButton(getResources().getString(R.string.dialog_msg_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
                // The dialog is created, not shown, so its show listener can be set before the
                // buttons exist.
                _dlgDialog = alertDialogBuilder.create();

                // The positive button's listener is replaced once the dialog is shown, because the
                // builder's handler would close the dialog on every click, even on empty or
                // rejected input.
                _dlgDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                clsApp gApp = (clsApp) getApplication();
                                String szCode = userInput.getText().toString().trim();
                                // Empty or whitespace-only input is ignored and the dialog stays
                                // open with no message.
                                if( szCode.length() == 0) {
                                    return;
                                }

                                // ChangeGroupDispName returns "Download" when the request was
                                // started, otherwise an error text.
                                String szRet = ChangeGroupDispName(szCode);
                                // On success the progress bar appears and both buttons are
                                // disabled so the request cannot be sent twice or the dialog
                                // closed meanwhile.
                                if(szRet.equals("Download")){
                                    ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                                    pgWait.setVisibility(View.VISIBLE);

                                    _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                    _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                                }
                                else {
                                    // A non-empty error is shown on the input field; an empty one
                                    // leaves the dialog unchanged.
                                    if(szRet.length() > 0)
                                        userInput.setError(szRet);
                                }
                            }
                        });
                    }
                });

                // show it
                _dlgDialog.show();
                return true;
        }
        // Unhandled item IDs are also reported as consumed.
        return true;
    }

    /**
     * Sends the new group display name to the server and returns "Download" when HttpURLCtrl.run
     * accepts the request, or the controller's _szErr text when it returns false.
     */
    private String ChangeGroupDispName(String szName) {

        // The payload holds the standard params from Comm, the name and one header ID.
        JSONObject postDataParams = null;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatGrpDispName, szName);
            // The parent header is addressed when one exists (ID above zero); otherwise the chat's
            // own header is.
            if(_lParentChatAccHdrID > 0)
                postDataParams.put(JK.JK_ChatAccHdrID, _lParentChatAccHdrID);
            else
                postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
        } catch (JSONException e) {
            // A JSONException is only logged; the request below still goes out with whatever
            // fields were put before the failure.
            Log.d("------", e.toString());
            e.printStackTrace();
        }

        String szLastConnURL = "Chat/ChatAccDtlChangeGroupDispName";
        String szLastConnName = "ChatAccDtlChangeGroupDispName";
        clsApp gApp = (clsApp) getApplication();
        // The connection name and URL path identify this call to HttpURLCtrl; the false flag is
        // passed through unchanged.
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false,
                szLastConnURL, postDataParams);
        // The shared controller on the application object runs the request; its result is not read
        // here, only whether it started.
        boolean bRet = gApp._httpURLCtrl.run(httpURLItem);
        if(!bRet){
            return gApp._httpURLCtrl._szErr;
        }

        return "Download";
    }

    /**
     * Tells whether szFile lies inside szDir after both are resolved to canonical paths, which
     * removes "." and ".." parts and resolves links.
     */
    private static boolean isInsideDir(String szDir, String szFile) {
        try {
            String szBase = new File(szDir).getCanonicalPath();
            String szPath = new File(szFile).getCanonicalPath();
            // The separator is appended before the prefix test so a sibling such as
            // "/x/Documents2/a" does not count as inside "/x/Documents"; the directory itself also
            // fails the test.
            return szPath.startsWith(szBase + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so the caller refuses the
            // share.
            return false;
        }
    }

    /**
     * Inflated custom view of the change-name dialog, replaced each time that dialog is opened.
     */
    private View _viewDialog;
}
