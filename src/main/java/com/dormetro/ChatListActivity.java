/*
 * Opens one chat conversation. It works out which chat header, and which parent header, to show
 * from the launching intent and the local database. It turns away hidden chats, then computes the
 * flow type and title and builds the message list and input bar. The list is anchored to the
 * bottom and pages older items through an endless scroll listener. A broadcast receiver registered
 * in onCreate keeps the block state, membership, list contents, title and send status in step with
 * database updates, reading the same header, parent, user and detail fields that onCreate fills.
 * Text-watcher work is gated by _bStart, which becomes true only as the last step of onCreate.
 */
package com.dormetro;
import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dormetro.ChatListAdapter.ChatListItem;
import com.dormetro.camera.CameraVideoActivity;
import com.dormetro.camera.PreviewVideoActivity;
import com.dormetro.utility.Comm;
import com.dormetro.utility.EncUtil;
import com.dormetro.utility.FileOpen;
import com.dormetro.utility.GPS;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.JSONFile;
import com.dormetro.utility.PhoneContact;
import com.dormetro.utility.SharedPrefManager;
import com.dormetro.utility.Storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Values in milliseconds: 300000 ms is five minutes and 1000 ms is one second.
     */
    public static final int AUDIO_REC_LIMIT_MILLISECOND = 300000;
    public static final int AUDIO_REC_SHORT_MILLISECOND = 1000;
    public long _lLevel = 0L;
    /**
     * Copied from the getFlowType result in onCreate.
     * Picks the title source in doTitle: 1 uses the contact or user, 3 with FlowType 2 appends a
     * member name, anything else uses the header name.
     * Types 1, 2 and 3 each hide their own set of entries; any other value leaves the inflated
     * menu as is, apart from the header-ID checks.
     * Account type, forwarded to the invite, add and member screens.
     * Passed with _FlowType to ChatListDB.getUserRecvReadTime; it only selects how receive and
     * read times are looked up.
     */
    public int _ChatAccType;
    /**
     * Header of the conversation shown. onCreate may replace the id passed in the intent with a
     * child header id or with the single-chat header of the target user.
     * A value above 0 makes onResume mark the conversation read; with _ChatAccType 1, a value of 0
     * makes doTitle read the name and avatar from UserDB.
     * Zero hides mute and post-chat info for every account type, and also private info for type 1;
     * a nonzero value makes the method query ChatListDB with this ID.
     * ID of the chat account header whose messages are shown; passed to most child screens and
     * used to look up mute and block rows.
     * Chat account header that every request in this activity targets.
     * Chat header whose messages are shown and sent. getList only queries the database when this
     * is above 0; otherwise it installs an empty adapter.
     * The header ID open on this screen; DoNotification compares it with the incoming message's
     * header to decide whether the chat is on screen.
     */
    public long _lChatAccHdrID;
    /**
     * Starts at 0, and onCreate reads the intent extras only while it is still 0. On a fresh
     * instance the extras are therefore always read.
     * Recipient user sent as JK_ToUserID and stored with queued voice messages.
     */
    public long _lToUserID = 0;
    /**
     * Filled from the intent, from the single-child lookup, or from the header row's own parent,
     * and finally overwritten by getFlowType's result.
     * Only matters for type 3 chats whose detail item is not a post-chat member.
     * Parent header ID; when greater than zero ChangeGroupDispName sends it instead of
     * _lChatAccHdrID, and it is forwarded to the member and post chat info screens.
     * Sent as the parent header by mute and delete, and as JK_PostChatAccHdrID when a voice
     * message is sent.
     * Parent header. When _FlowType is 3 and this is non-zero, getList also lists this header's
     * messages and passes it to the server fetch. Every sent message carries it as
     * JK_PostChatAccHdrID.
     * Sent as JK_PostChatAccHdrID next to _lChatAccHdrID in every message.
     * A message whose header equals this parent ID also counts as being on screen.
     */
    public long _lParentChatAccHdrID = 0;
    /**
     * Any value above 0 makes onResume send _szAutoSendText as html once, then resets it to 0.
     */
    public int _nAutoSendType;
    public String _szAutoSendText;
    /**
     * onPause stores onSave false and onSaveInstanceState stores onSave true; onPostResume and
     * onDestroy reset it to null.
     */
    public Bundle mBundleRecyclerViewState;
    /**
     * When true, onResume returns right after super, skipping all setup.
     */
    public boolean _bExit = false;
    /**
     * Becomes true 1 second into a recording and marks the clip long enough to send.
     */
    public boolean _nVoiceRecContinue;
    /**
     * True while a too-short clip is being discarded in the background; it blocks both a new start
     * and a second end.
     * When true, doButton shows the text layout even while a recorder exists.
     */
    public boolean _nVoiceRecLock;
    /**
     * While this is null no menu is shown at all.
     * List of messages; its adapter is cast to ChatListAdapter in every selection-based case, so
     * it must be that type.
     * Document and video sends append their new item to this list's ChatListAdapter, so it must
     * have that adapter attached.
     * Public so the static do* handlers can reach the adapter through the instance passed to them.
     */
    public RecyclerView _recyclerView;
    /**
     * Set from getFlowType's result in onCreate.
     * Only the values 1 and 2 change the menu, and only when _ChatAccType is 3.
     * Sent as JK_FlowType and stored with queued voice messages.
     * A value of 3 makes paging query both this header and its parent header, and values 2 and 3
     * change the key used to encode outgoing text.
     * The value 3 makes getList include the parent header's messages. The value is also saved with
     * every sent message.
     * Sent unchanged as JK_FlowType and stored in every queue row.
     * Flow types 2 and 3 link a chat to a parent chat; with 3, the message query returns rows of
     * both _lChatAccHdrID and _lParentChatAccHdrID.
     */
    public int _FlowType = 0;
    /**
     * Set true once a server page request has started; while it is true, loadNextDataFromApi pages
     * only from the local table and starts no further server request.
     * Cleared, together with hiding _pg, once a GetChatMsgList reply for the shown chat has been
     * handled.
     */
    // 是否在 Server 讀資料中
    public boolean _bSvrLoading;
    //文字輸入模式
    public boolean _bTextMode;
    private int _sel_nType;
    private int _sel_nClickType;
    /**
     * The item, click type and type of the last selection, saved so that request code 102 can
     * rerun DoItemSelected with them once permission is granted.
     * Arguments of a document tap, kept when the storage permission request with code 102
     * interrupts it.
     */
    private ChatListAdapter.ChatListItem _sel_item;
    /**
     * While true, DoNotification plays no sound and does not mark the message read, so a
     * notification is queued instead.
     */
    public boolean _bSleep = false;
    RelativeLayout.LayoutParams _layoutParams;
    private static final int SENSOR_SENSITIVITY = 4;

    /**
     * Inflated custom view of the change-name dialog, replaced each time that dialog is opened.
     */
    private View _viewDialog;
    /**
     * Holds the change-name dialog so the button listener set in onShow can reach its buttons
     * after creation.
     */
    private AlertDialog _dlgDialog;
    /**
     * For type 1 a null value hides block user, while the type 3 branch calls a method on it.
     * The current user's detail row in this chat account; the block, group member and group info
     * cases dereference it, so it must be non-null by the time they run.
     * doBlockUser compares the header's detail rows with this item to find the other participant,
     * so it must be non-null before blocking.
     */
    private ChatListDB.ChatAccDtlItem _chatAccDtlItem = null;
    /**
     * Static, so a single reference is shared by every instance of this activity in the process.
     * Static, so it is shared by every instance: onResume creates it and onDestroy of the current
     * activity releases it.
     * A static, volatile field shared by all instances; released whenever playback is torn down.
     * Static, so every instance shares one lock; each acquire and release is guarded by isHeld, so
     * repeated calls are harmless.
     */
    private static volatile PowerManager.WakeLock _wakeLock = null;
    private SensorManager mSensorManager;
    /**
     * Registered only while a voice clip plays, and only when mSensorManager is non-null.
     */
    private Sensor mProximity;

    /**
     * Message item whose playback animation is reset when a recording interrupts playback.
     * Item currently playing; the timer's end step and the completion listeners refresh it and
     * pick the next item from it.
     */
    private ChatListAdapter.ChatListItem _chatItemVoice;
    private ChatListAdapter.ChatListItem _chatItemImage;

    private final String KEY_RECYCLER_STATE = "recycler_state";
    private final String KEY_txtMsg = "KEY_txtMsg";


    private String _szTextShared;
    private String _szFileSharedType;
    private String _szSharedAction;
    private Uri _uriFileSharedInUri;
    private ArrayList<Uri> _aryUriFileSharedInUri;
    private boolean _bFromPrivate;
    /**
     * True once the current press has finished, been cancelled or failed to start; the MOVE and UP
     * handlers check it.
     */
    private boolean _bVoiceExit;

    private LinearLayout _layoutOtherButton;
    private ImageButton _btOtherButton;
    private ImageButton _btVoice;
    private ImageButton _btCamera;
    private EditText _txtMsg;
    private TextView _tvBlockUser, _tvVoiceRecTime, _tvVoiceSlide;
    /**
     * Shown when an updated item is not the newest in the list, and hidden when it is.
     */
    private ImageView _ivVoiceRecAnimation, _ivNewMsg;
    private ImageView _ivGallery, _ivLocation, _ivAttachDoc, _ivOtherButtonClose;
    private RelativeLayout _layoutMsg;
    /**
     * _bSensorProcess drops sensor events while the player is being reloaded. _bSensorPreviousFar
     * is the last proximity state and picks the speaker or earpiece stream.
     */
    boolean _bSensorProcess = false;
    boolean _bSensorPreviousFar = false;

    private DisplayMetrics _displayMetrics;
    /**
     * Margin that DoVoiceBtnExit applies to all four sides of the voice button through
     * _layoutParams.
     * Margin on every side of the dragged button; the code here starts it at 0.
     */
    private float _fVoiceBtnMargin, _fVoiceBtnWidth;
    private ProgressBar _pg;
    /**
     * Set again for each recording by MediaRecorderReady, and read later for duration, queue size
     * and upload.
     */
    private String audioSavePathInDevice;
    /**
     * Non-null only while a recording exists; DoVoiceRecEnd does nothing when it is null.
     * While non-null, PlayVoice refuses to start playback.
     */
    private MediaRecorder mediaRecorder = null;
    /**
     * Non-null while a clip is playing; starting a recording stops and releases it.
     * The only player; null when nothing is playing. onSensorChanged replaces it when switching to
     * the speaker.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Refers to the activity from inside anonymous classes; used to unregister the sensor
     * listener.
     * Kept because inside the anonymous Runnable in loadNextDataFromApi, this refers to the
     * Runnable and not to the activity.
     * Refers to the activity itself so anonymous listeners and runnables can call its methods.
     * Outer-instance reference so anonymous listeners and runnables can pass the activity as a
     * listener or Context.
     */
    private ChatListActivity _me = this;
    /**
     * DoSendMsg reads this right after verifyText. An empty string means no URL, and then LocX and
     * LocY stay 0.
     */
    private String _szTextURL;
    /**
     * Together with _szTextURL this describes a link inside the typed text, and it is sent as
     * locX/locY so the receiver can locate the link.
     * Start of the URL found in the text. DoSendMsg reads it only when _szTextURL is non-empty.
     */
    private int _nURLStartIndex;
    /**
     * Full path of the current clip in the voice folder; onSensorChanged reloads this same file
     * when it switches streams.
     */
    String _szVoiceUrl;

    /**
     * Setting this to null also cancels the pending read report, because its Runnable returns
     * early on null.
     * Three handler and runnable pairs run together: the elapsed-time display, the 5-minute limit,
     * and the 1-second minimum. DoVoiceRecTimer creates and clears them as a set.
     * Progress timer pair, both nulled when the animation ends; the runnable stops reposting once
     * the handler is null.
     */
    private Handler _hSendChatMsgAction = null,
            _handleAudioRecLimitTimer, _handleAudioPlayTimer, _handleAudioRecTimer, _handleAudioRecShortTimer;
    private Runnable _runnableAudioRecLimitTimer, _runnableAudioPlayTimer, _runnableAudioRecTimer, _runnableAudioRecShortTimer;
    private int _nKeyboardAni = 0;

    /**
     * Stays false until the final line of onCreate. This way _txtMsg.setText("") and other
     * setup-time text changes do not run verifyText or doButton through the watcher.
     * True only between onPostResume and the next pause, save or destroy.
     */
    private boolean _bStart = false;
    private EndlessRecyclerViewScrollListener scrollListener;
    private BroadcastReceiver _broadcastReceiverDBUpdate;
    /**
     * Recorded by the message box click listener: true when the last list item was fully visible
     * at the moment of the click.
     */
    private boolean _bRecycleViewLastPos = false;
    long _lPlayVoiceDBID = 0;
    /**
     * The DB id tells a second tap on the playing clip (stop) from a tap on another clip (switch);
     * it is zero after completion. The message id is what gets marked as read.
     */
    long _lPlayVoiceMsgID = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        _chatItemVoice = null;
        _chatItemImage = null;
        // Intent extras are copied into fields only on this path. The auto-send text is read only
        // when the auto-send type is nonzero, so it stays null otherwise.
        if (_lToUserID == 0) {
            Intent in = getIntent();
            _lChatAccHdrID = in.getLongExtra("ChatAccHdrID", 0L);
            _lToUserID = in.getLongExtra("UserID", 0L);
            _lParentChatAccHdrID = in.getLongExtra("ChatAccHdrParentID", 0L);
            _szTextShared = in.getStringExtra("SharedText");
            _bFromPrivate = in.getBooleanExtra("FromPrivate", false);
            _nAutoSendType = in.getIntExtra("AutoSendType", 0);
            if (_nAutoSendType != 0)
                _szAutoSendText = in.getStringExtra("AutoSendText");
            _szFileSharedType = in.getStringExtra("SharedInFileType");
            _szSharedAction = in.getStringExtra("SharedInAction");
            // With no share action, this is a normal open. The parent/child ids are resolved from
            // the database only when no parent id, no private flag and no target user were passed.
            if (_szSharedAction == null) {
                if (_lParentChatAccHdrID == 0 && !_bFromPrivate) {
                    if (_lToUserID == 0) {
                        ChatListDB chatListDB = new ChatListDB(this);
                        long lDtlLevel;
                        // Reads my own level in this header. Only positive levels change the ids;
                        // any other value leaves them as passed.
                        String selectQuery = "select ChatAccDtlLevel from TblChatAccDtl where DeleteTime=0 AND " +
                                "ChatAccHdrID = " + _lChatAccHdrID + " AND UserID=" + Comm.getMyID(this) + ";";
                        lDtlLevel = chatListDB.getQueryLong(selectQuery);
                        if (lDtlLevel > 0) {
                            // Level 4 looks for live child headers of the opened header. With
                            // exactly one child, the opened id becomes the parent and the child is
                            // shown: opening 10 with single child 11 gives parent 10 and shown
                            // header 11. With no child, the ids are unchanged. With more than one,
                            // an error is logged and the activity finishes.
                            if (lDtlLevel == 4) {
                                selectQuery = "select * from TblChatAccHdr where  ChatAccHdrParentID=" + _lChatAccHdrID + " and DeleteTime=0";
                                List<ChatListDB.ChatAccHdrItem> listChatAccHdrItem = chatListDB.getChatAccHdrList(selectQuery);
                                if (listChatAccHdrItem.size() != 0) {
                                    if (listChatAccHdrItem.size() != 1) {
                                        Log.d("-->Error", "Error");
                                        finish();
                                        return;
                                    }
                                    _lParentChatAccHdrID = _lChatAccHdrID;
                                    _lChatAccHdrID = listChatAccHdrItem.get(0)._lChatAccHdrID;
                                }
                            } else if (lDtlLevel == 1 || lDtlLevel == 2) {
                                ChatListDB.ChatAccHdrItem chatHdrItem = chatListDB.getChatAccHdrByID(_lChatAccHdrID);
                                if (chatHdrItem == null) {
                                }
                                else if (_lParentChatAccHdrID != 0) {
                                } else if (chatHdrItem._lChatAccHdrParentID != 0) {
                                    _lParentChatAccHdrID = chatHdrItem._lChatAccHdrParentID;
                                }

                            }
                        }
                    }
                }
            } else if (Intent.ACTION_SEND.equals(_szSharedAction)) {
                if (in.getStringExtra("SharedInFileUri") != null) {
                    _uriFileSharedInUri = Uri.parse((String) in.getStringExtra("SharedInFileUri"));
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(_szSharedAction)) {
                ArrayList<Uri> ary = in.getParcelableArrayListExtra("SharedInFileUri");
                if (ary != null) {
                    _aryUriFileSharedInUri = in.getParcelableArrayListExtra("SharedInFileUri");
                }
            }
        }

        _bSvrLoading = false;

        ChatListDB chatListDB = new ChatListDB(this);
        // Unless opened from the private path, a header whose me-entry carries non-empty private
        // codes shows a toast and finishes. Returning here skips all view setup, receiver
        // registration and pushActivity.
        if (!_bFromPrivate) {
            List<ChatListDB.ChatAccMeHdrItem> listChatAccMeHdrItem = chatListDB.getChatAccMeHdrByHdrID(_lChatAccHdrID);
            if (listChatAccMeHdrItem.size() != 0) {
                if (listChatAccMeHdrItem.get(0)._szPrivateCodes.length() != 0) {
                    Toast.makeText(this, String.format(getResources().getString(R.string.chat_hidden_unaccess_msg)), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
        }

        // With a target user but no header id, the header is looked up by that user, whether or
        // not a parent id is known.
        if (_lToUserID != 0 && _lChatAccHdrID == 0 && _lParentChatAccHdrID == 0) {
            _lChatAccHdrID = chatListDB.getSingleChatAccHdrByUser(_lToUserID);
        } else if (_lToUserID != 0 && _lChatAccHdrID == 0 && _lParentChatAccHdrID != 0) {
            _lChatAccHdrID = chatListDB.getSingleChatAccHdrByUser(_lToUserID);
        }
        // A null result closes the screen before any view, listener or receiver is wired up. Note
        // that _lChatAccHdrID itself is not taken from the result.
        FlowTypeRet flowTypeRet = getFlowType(_lChatAccHdrID, _lParentChatAccHdrID, _lToUserID);
        if (flowTypeRet == null) {
            finish();
            return;
        }
        _ChatAccType = flowTypeRet.ChatAccType;
        _chatAccDtlItem= flowTypeRet.chatAccDtlItem;
        _FlowType= flowTypeRet.FlowType;
        _lToUserID= flowTypeRet.lToUserID;
        _lParentChatAccHdrID= flowTypeRet.lParentChatAccHdrID;
        doTitle(flowTypeRet);

        // Resize mode shrinks the window for the soft keyboard, so the list and input bar stay
        // above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        _recyclerView = findViewById(R.id.list);
        _recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            }
        });
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end anchors content to the bottom, so a short conversation sits just
        // above the input bar.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setAutoMeasureEnabled(false);
        _recyclerView.setLayoutManager(linearLayoutManager);

        _ivNewMsg = findViewById(R.id.ivNewMsg);
        _ivNewMsg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChatListActivity.this.DoClick(v);
            }
        });
        // The new-message indicator starts hidden; setNextButtonVisible, called from the scroll
        // callback, decides when it shows.
        _ivNewMsg.setVisibility(View.GONE);

        // onLoadMore passes the current item count to loadNextDataFromApi for paging. Every scroll
        // also refreshes the new-message indicator.
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, false) {
            @Override
            public void onLoadMore(int page, int totalViewCount, RecyclerView view) {
                loadNextDataFromApi(totalViewCount);
            }

            @Override
            public void onScroll(RecyclerView recyclerView) {
                setNextButtonVisible();

            }

        };
        // Adds the scroll listener to RecyclerView
        _recyclerView.addOnScrollListener(scrollListener);

        _broadcastReceiverDBUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts on this action carry a BCType, and types other than 5 to 9 are
                // ignored.
                int BCType = intent.getIntExtra("BCType", 0);
                // Type 5 acts only when both the header id and the block detail id match this
                // conversation. It then reloads my detail row and shows or hides the input row to
                // match the block state.
                if (BCType == 5) {
                    long lChatAccHdrID = intent.getLongExtra("ChatAccHdrID", 0);
                    if (lChatAccHdrID != _lChatAccHdrID) {
                        return;
                    }
                    long lBlockChatAccDtlID = intent.getLongExtra("BlockChatAccDtlID", 0);
                    if (lBlockChatAccDtlID != _chatAccDtlItem._lChatAccDtlID) {
                        return;
                    }
                    ChatListDB db = new ChatListDB(context);
                    _chatAccDtlItem = db.getMyChatAccDtl(_lChatAccHdrID);
                    if (_chatAccDtlItem._lBlockUserID != 0) {
                        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) _layoutMsg.getLayoutParams();
                        // When the extra-buttons panel is open, the message bar is laid out above
                        // it. Clearing ABOVE and aligning the bar to the parent bottom before
                        // hiding the panel keeps the bar from losing its anchor.
                        if (_layoutOtherButton.getVisibility() == View.VISIBLE) {
                            lp2.addRule(RelativeLayout.ABOVE, 0);
                            lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                            _layoutMsg.setLayoutParams(lp2);
                            _layoutOtherButton.setVisibility(View.GONE);
                        }

                        RelativeLayout layoutMsg = findViewById(R.id.layoutItem);
                        layoutMsg.setVisibility(View.GONE);

                        _tvBlockUser.setVisibility(View.VISIBLE);
                        _tvBlockUser.setText(getResources().getString(R.string.chat_you_have_been_blocked));
                    } else {
                        RelativeLayout layoutMsg = findViewById(R.id.layoutItem);
                        layoutMsg.setVisibility(View.VISIBLE);
                        _tvBlockUser.setVisibility(View.GONE);
                    }
                } else if (BCType == 6) {
                    ChatListDB db = new ChatListDB(context);
                    _chatAccDtlItem = db.getMyChatAccDtl(_lChatAccHdrID);

                    if (_chatAccDtlItem == null || _chatAccDtlItem._lDeleteTime != 0) {
                        onBackPressed();
                    }
                } else if (BCType == 7) {
                    getList(0);
                } else if (BCType == 8) {
                    FlowTypeRet flowTypeRet = getFlowType(_lChatAccHdrID, _lParentChatAccHdrID, _lToUserID);
                    if (flowTypeRet == null) {
                        return;
                    }
                    doTitle(flowTypeRet);
                } else if (BCType == 9) {
                    long lSendRefID = intent.getLongExtra("SendRefID", 0L);
                    if (lSendRefID != 0) {
                        String selectQuery = "Select * from TblChatMsg WHERE SendRefID=" + lSendRefID;
                        ChatListDB db = new ChatListDB(context);
                        List<ChatListAdapter.ChatListItem> chatList = db.getChat(selectQuery);
                        if (chatList == null) {
                            return;
                        } else if (chatList.size() == 0) {
                            return;
                        }
                        ChatListAdapter.ChatListItem item = chatList.get(0);
                        if (item._lChatAccHdrID != 0L && (item._lChatAccHdrID == _lChatAccHdrID || item._lChatAccHdrID == _lParentChatAccHdrID)) {
                            if (_recyclerView.getAdapter() != null)
                                ((ChatListAdapter) _recyclerView.getAdapter()).updateItem(item, true);

                        }
                    }
                }

            }
        };
        // Not exported, so only broadcasts sent from within this app reach the receiver.
        ContextCompat.registerReceiver(this, _broadcastReceiverDBUpdate, new IntentFilter("TOKEN_BROADCAST_UPDATE_DB_CHAT"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        scrollListener._bStop = false;


        _ivVoiceRecAnimation = (ImageView) findViewById(R.id.ivVoiceRecAnimation);
        // INVISIBLE rather than GONE keeps the animation's space in the layout.
        _ivVoiceRecAnimation.setVisibility(View.INVISIBLE);

        _tvBlockUser = (TextView) findViewById(R.id.tvBlockUser);
        _txtMsg = (EditText) findViewById(R.id.txtMsg);
        _txtMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            //EditText輸入文字時
            @Override
            public void afterTextChanged(Editable editable) {
                // Ignored until setup finishes; see _bStart.
                if (!_bStart) {
                    return;
                }
                verifyText(editable.toString());
                // Posted so it runs after the next layout pass. If the last visible position
                // equals the final index (for example 19 with 20 items), the list is re-pinned to
                // that item so growing input does not hide the newest message.
                _recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        int completelyVisibleItemPosition = ((LinearLayoutManager) _recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                        int totalItemCount = ((LinearLayoutManager) _recyclerView.getLayoutManager()).getItemCount() - 1;
                        if (completelyVisibleItemPosition == totalItemCount) {
                            ((LinearLayoutManager) _recyclerView.getLayoutManager()).
                                    scrollToPositionWithOffset(completelyVisibleItemPosition, 0);
                        }
                    }
                });
                // The click listener is installed again on each text change. Any exception while
                // reading the layout manager is swallowed, and the previous flag value is left as
                // it was.
                _txtMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            int lastVisible = ((LinearLayoutManager) _recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                            int totalItemCount = ((LinearLayoutManager) _recyclerView.getLayoutManager()).getItemCount() - 1;
                            _bRecycleViewLastPos = lastVisible == totalItemCount;
                        } catch (Exception e) {

                        }
                    }
                });
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (!_bStart) {
                    return;
                }
                // Button state follows the text on every change once setup is done.
                doButton();
            }
        });

        _tvVoiceRecTime = (TextView) findViewById(R.id.tvVoiceRecTime);
        _tvVoiceSlide = (TextView) findViewById(R.id.tvVoiceSlide);

        _btVoice = (ImageButton) findViewById(R.id.btVoice);

        _ivGallery = (ImageView) findViewById(R.id.ivGallery);
        _ivGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _ivLocation = (ImageView) findViewById(R.id.ivLocation);
        _ivLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _ivAttachDoc = (ImageView) findViewById(R.id.ivAttachDoc);
        _ivAttachDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _ivOtherButtonClose = (ImageView) findViewById(R.id.ivOtherButtonClose);
        _ivOtherButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btOtherButton = (ImageButton) findViewById(R.id.btOtherButton);
        _btOtherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _layoutOtherButton = (LinearLayout) findViewById(R.id.layoutOtherButton);
        _layoutOtherButton.setVisibility(View.GONE);
        _layoutMsg = (RelativeLayout) findViewById(R.id.layoutMsg);
        _btCamera = (ImageButton) findViewById(R.id.btCamera);
        _btCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        // Runs while _bStart is still false, so the watcher returns early and the list is not
        // scrolled.
        _txtMsg.setText("");
        _displayMetrics = new DisplayMetrics();
        ChatListActivity.this.getWindowManager().getDefaultDisplay().getMetrics(_displayMetrics);
        // Margin and width of the voice button, converted from 5 dp and 36 dp into pixels for this
        // display.
        _fVoiceBtnMargin = Comm.convertDpToPixels(5, this);
        _fVoiceBtnWidth = Comm.convertDpToPixels(36, this);
        _pg = (ProgressBar) findViewById(R.id.pbProgress);
        _pg.setVisibility(View.GONE);

        // Called directly, because the watcher skipped the setup-time text change.
        doButton();

        // A blocked or read-only membership hides the input row and shows the reason instead. When
        // both apply, the read-only text wins. A null detail row leaves the input visible.
        if (_chatAccDtlItem != null && (_chatAccDtlItem._lBlockUserID != 0 || _chatAccDtlItem._bReadOnly)) {
            RelativeLayout layoutMsg = (RelativeLayout) findViewById(R.id.layoutItem);
            layoutMsg.setVisibility(View.GONE);
            _tvBlockUser.setVisibility(View.VISIBLE);
            if (_chatAccDtlItem._bReadOnly) {
                _tvBlockUser.setText(getResources().getString(R.string.chat_read_only));
            } else {
                _tvBlockUser.setText(getResources().getString(R.string.chat_you_have_been_blocked));
            }
        } else {
            RelativeLayout layoutMsg = (RelativeLayout) findViewById(R.id.layoutItem);
            layoutMsg.setVisibility(View.VISIBLE);
            _tvBlockUser.setVisibility(View.GONE);
        }

        // Registered with the application only when every early return above was passed.
        clsApp gApp = (clsApp) getApplication();
        gApp.pushActivity(this);
        // Set last so the text watcher becomes active only once every view it touches exists.
        _bStart = true;
    }

    /**
     * Result bundle of getFlowType. onCreate copies the type, detail row, flow, user and parent id
     * into fields, and doTitle receives the whole object, including the header and sibling detail
     * items.
     * Results doTitle reads: chatAccSiblingDtlItem for one-to-one chats that have a header but no
     * contact name, chatAccHdrItem for the other types.
     * Holds the result of getFlowType; DoSend_Msg reads lParentChatAccHdrID, lToUserID and
     * FlowType from it when it builds the forwarded message.
     * Groups a flow type with its parent chat ID, header and detail items, chat type and target
     * user, so they can be passed as one value.
     */
    private class FlowTypeRet {
        int ChatAccType;
        int FlowType;
        ChatListDB.ChatAccDtlItem chatAccDtlItem;
        ChatListDB.ChatAccHdrItem chatAccHdrItem;
        ChatListDB.ChatAccDtlItem chatAccSiblingDtlItem;
        long lParentChatAccHdrID;
        long lToUserID;
    }

    /*
     * Shows one chat conversation in a list anchored to its last item and sends content shared into
     * it. onResume drives the work: it registers this activity with the application, sets up the
     * proximity sensor and screen-off wake lock, marks unread messages read, builds the list, and
     * after a short delay sends any pending shared files or auto-send text through sendShared. onPause
     * and onSaveInstanceState record scroll and focus state in mBundleRecyclerViewState, which
     * onResume reads and onPostResume clears. onDestroy cancels the read report, leaves the
     * application's activity stack and frees the wake lock only when this instance is the current
     * activity.
     */

	private void setRecyclerView() {
		// The early return keeps this idempotent, so repeated onResume calls add only one scroll
		// listener.
		if (_recyclerView != null) {
			return;
		}
		_recyclerView = findViewById(R.id.list);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this); 
		linearLayoutManager.setStackFromEnd(true);
		linearLayoutManager.setAutoMeasureEnabled(false);
		_recyclerView.setLayoutManager(linearLayoutManager); 

		// Paging passes the current view count to loadNextDataFromApi, and every scroll refreshes
		// the next button.
		scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager,false) {
			@Override
			public void onLoadMore(int page, int totalViewCount, RecyclerView view) {
				loadNextDataFromApi(totalViewCount);
			}
			@Override
			public void onScroll(RecyclerView view) {
				setNextButtonVisible();
			}
		};
		_recyclerView.addOnScrollListener(scrollListener);
	}

	private void doTitle(FlowTypeRet flowRet) {
		ActionBar bar = getSupportActionBar();

		String szTNFile;
		if (_ChatAccType == 1) {
			String szDispName =
				PhoneContact.getContactNameByUserID(this, _lToUserID);
			// A contact name wins over the stored user name, but the avatar token still comes from
			// UserDB.
			if (szDispName.length() > 0) {
				setTitle(szDispName);
				UserDB db = new UserDB(this);
				szTNFile = db.getTNFileToken(_lToUserID);
			} else {
				if (_lChatAccHdrID == 0) {
					UserDB db = new UserDB(this);
					String szUserName = db.getUserName(_lToUserID);
					szTNFile = db.getTNFileToken(_lToUserID);
					setTitle(szUserName);
				} else {
					szTNFile = flowRet.chatAccSiblingDtlItem.getTNFileToken(this);
					setTitle(flowRet.chatAccSiblingDtlItem.getUserName(this));
				}
			}
		} else if (_ChatAccType == 3) {
			// FlowType 2 titles as "header name - member name" and uses the member's avatar.
			if (flowRet.FlowType == 2) {
				ChatListDB db1 = new ChatListDB(this);
				ChatListDB.ChatAccDtlItem item = db1.getPostChatMemberDtl(_lChatAccHdrID);
				if (item == null) {
					szTNFile = flowRet.chatAccHdrItem._szTNFileToken;
					setTitle(flowRet.chatAccHdrItem._szChatAccHdrName);
				} else {
					szTNFile = item.getTNFileToken(this);
					setTitle(flowRet.chatAccHdrItem._szChatAccHdrName + " - " + item.getUserName(this));
				}
			} else {
				szTNFile = flowRet.chatAccHdrItem._szTNFileToken;
				setTitle(flowRet.chatAccHdrItem._szChatAccHdrName);
			}
		} else {
			szTNFile = flowRet.chatAccHdrItem._szTNFileToken;
			setTitle(flowRet.chatAccHdrItem._szChatAccHdrName);
		}

		// The title is set even without an action bar; only the icon needs one.
		if (bar == null)
			return;

		String szPath;
		File file;
		// The profile directory is searched before the chat thumbnail directory. An empty token, a
		// missing file or a failed decode all fall back to ic_no_user.
		if (szTNFile.length() > 0) {
			szPath = Storage.getProfileDir(this) + szTNFile;
			file = new File(szPath);
			if (!file.exists()) {
				szPath = Storage.getChatTNDir(this) + szTNFile;
				file = new File(szPath);
			}
			if (file.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(szPath);
				if (bm != null) {
					// Scaled to 42dp in pixels, then cropped round.
					bm = Comm.resizeBitmap(bm,(int)Comm.convertDpToPixels(42,this));
					bm = Comm.getRoundBitmap(bm);
					Drawable d = new BitmapDrawable(getResources(), bm);
					bar.setIcon(d);
				} else {
					bar.setIcon(R.drawable.ic_no_user);
				}
			} else {
				bar.setIcon(R.drawable.ic_no_user);
			}
		} else {
			bar.setIcon(R.drawable.ic_no_user);
		}
	}
	/**
	 * Converts density-independent pixels to pixels, e.g. 42dp at density 2.0 gives 84px.
	 */
	public static float dpToPx(Context context, float valueInDp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
	}
	// remembers the first URL found in the text and its position
	private void verifyText(String s) {
		// Reset first, so text without a URL leaves an empty string and index 0.
		_szTextURL = "";
		_nURLStartIndex = 0;
		Pattern p1 = Pattern.compile(
				"(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		String[] arrayURL = s.split("\\s+");
		for (String item : arrayURL) {
			Matcher m1 = p1.matcher(item);
			if (m1.matches()) {
				System.out.println("String contains URL: " + item);
				_szTextURL = item;
				_nURLStartIndex = s.toString().indexOf(item);
				return;
			} else {
				System.out.print(item + " ");
			}
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A saved state means the screen is no longer resumed.
		_bStart = false;
		Log.d("--->",  "onSaveInstanceState ");
		if (_recyclerView != null) { 
			mBundleRecyclerViewState = new Bundle();
			// If the last item is fully visible, the user is at the bottom. The visible span is
			// then stored, e.g. first 40 and last 49 gives nTotalSize 9 with IsLastViewPos 1;
			// otherwise the full item count is stored with 0.
			int nTotalIndex=((LinearLayoutManager) _recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
			int nLast=((LinearLayoutManager) _recyclerView.getLayoutManager()).getItemCount()-1;

			if(nTotalIndex==nLast){
				mBundleRecyclerViewState.putInt("nTotalSize", ((LinearLayoutManager) _recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition()-((LinearLayoutManager) _recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
				mBundleRecyclerViewState.putInt("IsLastViewPos", 1);
			}else{
				int nTotalSize = _recyclerView.getLayoutManager().getItemCount();
				mBundleRecyclerViewState.putInt("nTotalSize", nTotalSize);
				mBundleRecyclerViewState.putInt("IsLastViewPos", 0);
			}
			Parcelable listState = _recyclerView.getLayoutManager().onSaveInstanceState();
			mBundleRecyclerViewState.putParcelable("recycler_state", listState);
			LinearLayoutManager layoutManager = (LinearLayoutManager) _recyclerView.getLayoutManager();
				
			// Keeps the editor's own state and whether it held focus (CurrentFocus 1 or 0).
			mBundleRecyclerViewState.putParcelable("KEY_txtMsg", _txtMsg.onSaveInstanceState());
			View currntFocus = getCurrentFocus();

			if(currntFocus!=null&&currntFocus.equals(_txtMsg)){
				Log.e("--->", "_txtMsg");
				mBundleRecyclerViewState.putInt("CurrentFocus",1);
			}else {
				Log.e("--->", "XX_txtMsg");
				mBundleRecyclerViewState.putInt("CurrentFocus",0);
			}

			// onSave true tells onResume not to rebuild the list.
			mBundleRecyclerViewState.putBoolean("onSave",true);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onPause() {
		super.onPause();
		this._bStart=false;
		// The animation is stopped before the player is released, and the proximity listener goes
		// with playback.
		if(mediaPlayer!=null){
			DoVoicePlayAnimation(_chatItemVoice,true);
			mediaPlayer.stop();
			mediaPlayer.release();
			if(mSensorManager != null){
				mSensorManager.unregisterListener(this);
			}
			if(_wakeLock != null && _wakeLock.isHeld()){
				_wakeLock.release();
			}
			mediaPlayer=null;
		}
		// A recording still in progress is discarded on pause.
		if(mediaRecorder!=null){
			DoVoiceCancel(true);
		}

		// Records only focus, with onSave false; a later onSaveInstanceState replaces this bundle.
		mBundleRecyclerViewState = new Bundle();
		View currntFcous = getCurrentFocus();
		if(currntFcous==null){
			mBundleRecyclerViewState.putInt("CurrentFocus",0);
		}else if(currntFcous.equals(_txtMsg)){
			mBundleRecyclerViewState.putInt("CurrentFocus",1);
		}else {
			mBundleRecyclerViewState.putInt("CurrentFocus",0);
		}
		mBundleRecyclerViewState.putBoolean("onSave",false);
		this._bSleep=true;
	}

	@Override
	public void onDestroy() {
		clsApp app = (clsApp) getApplication();
		// The receiver is unregistered for every instance, even one that is not current.
		if(_broadcastReceiverDBUpdate!=null){
			unregisterReceiver(_broadcastReceiverDBUpdate);
		}

		Activity ac = ((clsApp) getApplication()).getCurrentActivity();
		// The cleanup is skipped when another instance has become current, so that instance's
		// handler, stack entry and wake lock stay intact.
		if (ac != null && this.equals(ac)) {
			_bStart = false;
			if(_hSendChatMsgAction!=null){
				_hSendChatMsgAction.removeCallbacksAndMessages(null);
				_hSendChatMsgAction = null;
			}

			((clsApp) getApplication()).popActivity(this);
			((clsApp) getApplication()).clearCurrentActivity(this,false);
			mBundleRecyclerViewState = null;
            if(_wakeLock!=null){
                if (_wakeLock.isHeld()) {
                    _wakeLock.release();
                    _wakeLock = null;
                }
            }
		}
		super.onDestroy();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs after onResume has read the bundle, so a later resume without a pause or save sees
		// null.
		mBundleRecyclerViewState = null; 
		this._bStart=true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(_bExit)
			return;
		clsApp gApp = (clsApp) getApplication();
		gApp.setCurrentActivity(this);

		boolean bOnSave=false;
		if(mBundleRecyclerViewState!=null) {
			bOnSave = mBundleRecyclerViewState.getBoolean("onSave");
		}
		// proximity sensor and its screen-off wake lock
		if (Build.VERSION.SDK_INT >= 21) {
			mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if(mProximity==null){
				Comm.AppendLog(_me, "mSensorManager", "Sensor not support;");
				mSensorManager=null;
			}else {
				PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				boolean bProximitySensor = true;
				bProximitySensor = mPowerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
				if (bProximitySensor) {
					_wakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, this.getLocalClassName());
				} else {
					_wakeLock=null;
				}
			}
		}else{
			mSensorManager = null;
			_wakeLock=null;
		}

		if(_lChatAccHdrID>0){
			ChatListDB db = new ChatListDB(_me);
			ChatListDB.ChatAccHdrItem hdrMy = db.getChatAccHdrByID(_lChatAccHdrID);
			ChatListDB.ChatAccHdrItem hdrPpar=null;
			if(_lParentChatAccHdrID>0){
				hdrPpar = db.getChatAccHdrByID(_lParentChatAccHdrID);
			}

			// Dismisses any notification shown for this conversation.
			SignalRService.noticeCancel(getApplicationContext(),_lChatAccHdrID, 14);
			// unread messages: mark them read locally, notify listeners and tell the server
			if(hdrMy._nUnRead>0||(hdrPpar!=null&&hdrPpar._nUnRead>0)){
				db.updateDummyMyReadTime(_lChatAccHdrID);
				if(_lParentChatAccHdrID>0)
					db.updateDummyMyReadTime(_lParentChatAccHdrID);
				db.addChatAccMsgInfo(_lChatAccHdrID,0);
				Intent i = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
				i.putExtra("BCType",3);
				i.putExtra("ChatAccHdrID",_lChatAccHdrID);
				((clsApp) getApplication()).getApplicationContext().sendBroadcast(i);

				// The server report runs 500 ms later and at most once; onDestroy removes the
				// callback and nulls the handler.
				_hSendChatMsgAction = new Handler();
				_hSendChatMsgAction.postDelayed(new Runnable() {
					public void run() {
						if(_hSendChatMsgAction==null)
							return;
						clsApp app = (clsApp) getApplication();
						app.SendChatMsgActionForce(_lChatAccHdrID, _lParentChatAccHdrID, 2L);
						_hSendChatMsgAction=null;
					}
				}, 500);
			}
		}

		Bundle bundleState = mBundleRecyclerViewState;
		// A bundle from onSaveInstanceState keeps the existing list. Every other case, including
		// no bundle, sets up the view and loads page 0.
		if(bundleState!=null&&bOnSave){
			int nTotalSize = bundleState.getInt("nTotalSize");

		}else{
			if (bundleState != null) {
				setRecyclerView();
				getList(0);
			} else if(bundleState == null) {
				Log.d("--->ChatListActivity", "10");
				setRecyclerView();
				getList(0);
			}
		}
		// Shared content is sent 100 ms after resume. SEND uses the single URI, and SEND_MULTIPLE
		// points _uriFileSharedInUri at each list entry in turn.
		if((_szFileSharedType!=null && _szFileSharedType.length() > 0)||_nAutoSendType>0) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if ((_szFileSharedType != null && _szFileSharedType.length() > 0)) {
						if (Intent.ACTION_SEND.equals(_szSharedAction)) { // android.intent.action.SEND
							sendShared();

						} else if (Intent.ACTION_SEND_MULTIPLE.equals(_szSharedAction)) { // android.intent.action.SEND_MULTIPLE

							for (int i = 0; i < _aryUriFileSharedInUri.size(); i++) {
								_uriFileSharedInUri = _aryUriFileSharedInUri.get(i);
								sendShared();
							}
						}
						// Cleared so the next resume does not send the same content again.
						_uriFileSharedInUri = null;
						_szFileSharedType = "";
					}
					if (_nAutoSendType > 0) {
						// Auto-send reuses the shared path by forcing type "html".
						_szTextShared = _szAutoSendText;
						_szFileSharedType = "html";
						sendShared();
						_uriFileSharedInUri = null;
						_szFileSharedType = "";
						_nAutoSendType = 0;
					}
				}
			}, 100);

		}
		gApp.getSvrNotificaton();
		_bSleep = false;
		Log.d("--->ChatListActivity", "---------onResume------------------");
	}
	private void sendShared() {
		String szSharedInMIME = "";
		if (_szFileSharedType.startsWith("*/")) {
			szSharedInMIME = Comm.getFileMIME(ChatListActivity.this, _uriFileSharedInUri);
			if (szSharedInMIME.length() == 0)
				szSharedInMIME = _szFileSharedType;
		} else {
			szSharedInMIME = _szFileSharedType;
		}
		if (szSharedInMIME.startsWith("image/")) {
			DoSendImage("", "", _uriFileSharedInUri, false);
		} else if (szSharedInMIME.startsWith("video/")) {
			DoSendVideo("", "", _uriFileSharedInUri);
		} else if (szSharedInMIME.startsWith("text/")) {
			DoSendMsg(_szTextShared);
		} else if (szSharedInMIME.startsWith("audio/")) {
			DoSendAudio(szSharedInMIME, _uriFileSharedInUri);
		} else if (szSharedInMIME.startsWith("html")) {
			DoSendHtml(_szTextShared);
		} else if (szSharedInMIME.startsWith("*/")) {
			DoSendDoc(szSharedInMIME, _uriFileSharedInUri, false);
		} else {
			DoSendDoc(szSharedInMIME, _uriFileSharedInUri, false);
		}
	}
	@Override
	public void onBackPressed() {
		// With items selected, back only clears the selection and refreshes the menu. Otherwise it
		// clears the app's current activity before finishing.
		ChatListAdapter adapter = (ChatListAdapter) _recyclerView.getAdapter();
		List<ChatListAdapter.ChatListItem> ary = adapter.getSelectItem();
		if (ary.size() > 0) {
			adapter.clearSelection();
			invalidateOptionsMenu();
			return;
		}
		clsApp gApp = (clsApp) getApplication();
		gApp.setCurrentActivity(null);

		super.onBackPressed();  
	}

    /*
     * Builds the activity's options menu from two states: whether any messages are selected in the
     * RecyclerView's ChatListAdapter, and, when none are, the fields _ChatAccType, _FlowType,
     * _lChatAccHdrID, _lParentChatAccHdrID and _chatAccDtlItem. With nothing selected it inflates
     * chat_msg, hides entries by account type and flow, and queries ChatListDB to title the block and
     * mute entries. With a selection it inflates chat_msg_item_sel and hides copy and share by the
     * selected message types. The method only reads these fields, so they need to hold the current
     * chat's values before the menu is created or invalidated.
     */
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false tells Android not to display the menu, so no menu appears until the list
        // exists.
        if (_recyclerView == null) {
            return false;
        }

        // Clearing first keeps a rebuild after an invalidate from inflating a second copy of each
        // entry on top of the old ones.
        menu.clear();

        List<ChatListAdapter.ChatListItem> chatItemList = null;
        ChatListAdapter chatRecyclerViewAdapter = (ChatListAdapter) _recyclerView.getAdapter();
        if (chatRecyclerViewAdapter != null) {
            chatItemList = chatRecyclerViewAdapter.getSelectItem();
        }

        ChatListDB db = new ChatListDB(this);

        if ( (chatItemList == null) || (chatItemList.size() == 0) ) {
            // No item selected
            getMenuInflater().inflate(R.menu.chat_msg, menu);
            
            if (_ChatAccType == 1) {
                MenuItem chatGroupInfoItem  = menu.findItem(R.id.chat_group_info);
                chatGroupInfoItem.setVisible(false);
                MenuItem chatGroupMemberItem = menu.findItem(R.id.chat_group_member);
                chatGroupMemberItem.setVisible(false);
                MenuItem chatAddUserItem = menu.findItem(R.id.chat_add_user);
                chatAddUserItem.setVisible(false);
                MenuItem chatInviteUserItem = menu.findItem(R.id.chat_invite_user);
                chatInviteUserItem.setVisible(false);
                MenuItem chatPostChatInfoItem = menu.findItem(R.id.chat_post_chat_info);
                chatPostChatInfoItem.setVisible(false);
                MenuItem chatChangeMyNameItem = menu.findItem(R.id.chat_change_my_name);
                chatChangeMyNameItem.setVisible(false);
                if (_lChatAccHdrID == 0) {
                    MenuItem PrivateInfoItem = menu.findItem(R.id.private_info);
                    PrivateInfoItem.setVisible(false);
                }

                MenuItem blockUser = menu.findItem(R.id.chat_block_user);
                if (_chatAccDtlItem == null) {
                    blockUser.setVisible(false);
                }
                else {
                    // Take the entry that is not _chatAccDtlItem.
                    ChatListDB.ChatAccDtlItem ItemOfMyself;
                    // Relies on the header having at least two detail rows: row 0 is compared with
                    // _chatAccDtlItem by detail ID, and whichever of rows 0 and 1 differs is taken
                    // as the user's own row; e.g. if row 0 matches, row 1 is used.
                    List<ChatListDB.ChatAccDtlItem> listAccDtlItem = db.getChatAccDtlByHdrID(_lChatAccHdrID);
                    if (listAccDtlItem.get(0)._lChatAccDtlID == _chatAccDtlItem._lChatAccDtlID) {
                        ItemOfMyself = listAccDtlItem.get(1);
                    } else {
                        ItemOfMyself = listAccDtlItem.get(0);
                    }
                    // A zero _lBlockUserID on the user's own row offers blocking; any other value
                    // offers unblocking.
                    if (ItemOfMyself._lBlockUserID == 0) {
                        blockUser.setTitle(getResources().getString(R.string.chat_block_user));
                    } else {
                        blockUser.setTitle(getResources().getString(R.string.chat_unblock_user));
                    }
                    blockUser.setVisible(true);
                }
            } else if (_ChatAccType == 2) {
                MenuItem blockUser = menu.findItem(R.id.chat_block_user);
                blockUser.setVisible(false);
                MenuItem chatPostChatInfo = menu.findItem(R.id.chat_post_chat_info);
                chatPostChatInfo.setVisible(false);
            } else if (_ChatAccType == 3) {
                // Flow 1 hides post-chat info; flow 2 hides invite user as well; any other flow
                // hides neither here.
                if (_FlowType == 1) {
                    MenuItem chatInviteUserItem = menu.findItem(R.id.chat_post_chat_info);
                    chatInviteUserItem.setVisible(false);
                } else if (_FlowType == 2) {
                    MenuItem chatInviteUserItem = menu.findItem(R.id.chat_invite_user);
                    chatInviteUserItem.setVisible(false);

                    MenuItem chatPostChatInfo = menu.findItem(R.id.chat_post_chat_info);
                    chatPostChatInfo.setVisible(false);

                }

                // Post-chat membership is checked before the parent header: a member loses invite,
                // group info, members, add user and API, while a non-member with a nonzero parent
                // loses group info, members, add user, private info and API instead.
                if (_chatAccDtlItem.IsPostChatMember()) {
                    MenuItem chatInviteUserItem = menu.findItem(R.id.chat_invite_user);
                    chatInviteUserItem.setVisible(false);

                    MenuItem chatGroupInfoItem = menu.findItem(R.id.chat_group_info);
                    chatGroupInfoItem.setVisible(false);

                    MenuItem chatGroupMemberItem = menu.findItem(R.id.chat_group_member);
                    chatGroupMemberItem.setVisible(false);

                    MenuItem chatAddUserItem = menu.findItem(R.id.chat_add_user);
                    chatAddUserItem.setVisible(false);

                    // findItem returns null when the id is absent from the inflated menu, so
                    // chat_api is guarded while the other ids are treated as present.
                    MenuItem chatAPI = menu.findItem(R.id.chat_api);
                    if (chatAPI != null) {
                        chatAPI.setVisible(false);
                    }
                }
                else if (_lParentChatAccHdrID != 0) {
                    MenuItem chatGroupInfoItem = menu.findItem(R.id.chat_group_info);
                    chatGroupInfoItem.setVisible(false);

                    MenuItem chatGroupMemberItem = menu.findItem(R.id.chat_group_member);
                    chatGroupMemberItem.setVisible(false);

                    MenuItem chatAddUserItem = menu.findItem(R.id.chat_add_user);
                    chatAddUserItem.setVisible(false);

                    MenuItem PrivateInfoItem = menu.findItem(R.id.private_info);
                    PrivateInfoItem.setVisible(false);

                    MenuItem chatAPI = menu.findItem(R.id.chat_api);
                    if (chatAPI != null) {
                        chatAPI.setVisible(false);
                    }
                }
                // Hidden for every type 3 chat, whichever branch ran above.
                MenuItem blockUser = menu.findItem(R.id.chat_block_user);
                blockUser.setVisible(false);

            }

            // Runs after the type-specific hiding, so it applies to every account type.
            if (_lChatAccHdrID == 0) {
                MenuItem muteItem =  menu.findItem(R.id.chat_mute);
                muteItem.setVisible(false);
                MenuItem chatPostChatInfoItem = menu.findItem(R.id.chat_post_chat_info);
                chatPostChatInfoItem.setVisible(false);
            }
            else {
                // Set the correct title;
                MenuItem chatMutItem = menu.findItem(R.id.chat_mute);
                // One row is expected for this header; its _bMuteNotify flag decides whether the
                // entry reads unmute or mute.
                List<ChatListDB.ChatAccMeHdrItem> listChatAccMeHdrItem = db.getChatAccMeHdrByHdrID(_lChatAccHdrID);
                // With more than one row the error goes to the app log, logcat and a toast, and
                // the early return still shows the menu, with the mute entry keeping its inflated
                // title.
                if (listChatAccMeHdrItem.size() > 1) {
                    Comm.AppendLog(this, "ERROR", "listChatAccMeHdrItem.size()>1");
                    Log.e("---> DoNotification", "NTF_TYPE_CHAT_RECV_MSG -> listChatAccMeHdrItem.size()>1");
                    Toast.makeText(this, "ERROR:listChatAccMeHdrItem.size()>1", Toast.LENGTH_LONG).show();
                    return true;
                }
                if (listChatAccMeHdrItem.get(0)._bMuteNotify) {
                    chatMutItem.setTitle(getResources().getString(R.string.chat_unmute));
                }
                else {
                    chatMutItem.setTitle(getResources().getString(R.string.chat_mute));
                }
            }
        } else {
            // Copy only when every selected item is of type 1; share only a single item not of type 1, 6 or 7.
            getMenuInflater().inflate(R.menu.chat_msg_item_sel, menu);
            // Both flags start true and can only turn false in the loop, so one disqualifying item
            // settles the result for the whole selection.
            boolean bCopy = true;
            boolean bShare = true;
            for (int i = 0; i < chatItemList.size(); i++) {
                // Example: types 1,1 keep bCopy true; types 1,3 turn it false at the second item.
                if ((bCopy == true) && (chatItemList.get(i)._nMsgType == 1)) {
                    bCopy = true;
                }
                else {
                    bCopy = false;
                }
                // Once bShare is false these checks are skipped. Example: a single type 3 item
                // keeps share visible; a single type 7 item hides it.
                if ( (bShare == true) && (chatItemList.get(i)._nMsgType == 6) ) {
                    bShare = false;
                }
                else if ( (bShare == true) && (chatItemList.get(i)._nMsgType == 1) ) {
                    bShare = false;
                }
                else if ( (bShare == true) && (chatItemList.get(i)._nMsgType == 7) ) {
                    bShare = false;
                }
            }
            if (bCopy == false) {
                MenuItem chatCopy = menu.findItem(R.id.chat_copy);
                chatCopy.setVisible(false);
            }
            // Any multi-selection hides share even when every item passed the type test, e.g. two
            // type 3 items.
            if ( (bShare == false) || (chatItemList.size() > 1) ){
                MenuItem chatShare = menu.findItem(R.id.chat_share);
                chatShare.setVisible(false);
            }
        }

        // True lets Android display whichever menu was inflated.
        return true;
    }

    /*
     * Drives the options menu of one chat screen: sharing, copying and deleting the messages selected
     * in the list, and opening the account's related screens (forward, API info, invite, add, members,
     * group info, post chat info). Every menu action starts in onOptionsItemSelected, which reads the
     * selection from the RecyclerView's ChatListAdapter and the chat account rows from ChatListDB,
     * keyed by _lChatAccHdrID. Actions that change data ask first in an AlertDialog and then hand off
     * to do* helpers. Renaming the user's group display name goes from a custom dialog through
     * ChangeGroupDispName to the server via the application's HttpURLCtrl.
     */
    /*
     * Chat message list screen; the header IDs, account type and _chatAccDtlItem must be set before
     * menu items are used, because several cases read them.
     */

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
                // The selected messages are sent to the chat picked there, when its result arrives
                // under request code 48.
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

    /*
     * Handles the chat screen's account actions and its voice messages. Block, mute, delete and clear
     * each check their preconditions, build a JSON object seeded by Comm.putStandardDataParams, wrap
     * it in an HttpURLItem with a connection name and URL path, and pass it to the application's
     * shared _httpURLCtrl; if run returns false, its _szErr is shown in a toast. The voice part takes
     * a MediaRecorder through start, timed on-screen updates and end. On end the finished file is
     * measured with a MediaPlayer, queued in ChatListDB, uploaded through Common/SaveFile and added to
     * the list adapter. Two flags, _nVoiceRecContinue and _nVoiceRecLock, decide whether an end
     * request stops at once or discards the clip after a delay.
     */
    /*
     * The activity itself is the SensorEventListener that the playback cleanup removes from
     * mSensorManager through _me.
     */

    /**
     * Returns false only when there is no network or the request cannot be started. It returns
     * true otherwise, including when the header is not type 1 and nothing is sent.
     */
    private boolean doBlockUser() {

        if (! Comm.isDeviceNetworkAvailable(this)) {
            Toast.makeText(this, this.getResources().getString(R.string.internet_error_try_later), Toast.LENGTH_LONG).show();
            return false;
        }

        ChatListDB db = new ChatListDB(this);
        ChatListDB.ChatAccHdrItem chatAccHdrItem = db.getChatAccHdrByID(_lChatAccHdrID);
        if (chatAccHdrItem._ChatAccType != 1) {
            // blocking only applies to chat account type 1
            return true;
        }

        String szLastConnName;
        String szLastConnURL;
        JSONObject postDataParams;

        // At least two detail rows are expected, and the row that is not the current one is
        // chosen. For example, with rows 7 and 9 and a current row of 7, row 9 is blocked or
        // unblocked.
        List<ChatListDB.ChatAccDtlItem> listChatAccDtlItem = db.getChatAccDtlByHdrID(_lChatAccHdrID);

        ChatListDB.ChatAccDtlItem chatAccDtlItem;
        if (listChatAccDtlItem.get(0)._lChatAccDtlID == _chatAccDtlItem._lChatAccDtlID) {
            chatAccDtlItem = listChatAccDtlItem.get(1);
        } else {
            chatAccDtlItem = listChatAccDtlItem.get(0);
        }

        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_BlockChatAccDtlID, chatAccDtlItem._lChatAccDtlID);
            // Toggles the block. If the other row's _lBlockUserID is 0, 1 is sent to block; any
            // other value sends 0 to unblock.
            postDataParams.put(JK.JK_Block, (chatAccDtlItem._lBlockUserID == 0) ? 1 : 0);
        } catch (JSONException e) {
            Comm.AppendLog(this, "onOptionsItemSelected", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return true;
        }

        // The connection name and URL path together identify this request to HttpURLCtrl.
        szLastConnURL  = "Chat/BlockUser";
        szLastConnName = "BlockUser";

        clsApp gApp;
        gApp = (clsApp) getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
        // Attaches the header ID to the request item.
        httpURLItem.setpassingID(_lChatAccHdrID);
        if (! ((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Sends the mute flag as a JSON boolean together with both header IDs; returns false if there
     * is no network, the JSON cannot be built, or the request cannot start.
     */
    private boolean doMuteUser(boolean bMuteNotify) {

        String szLastConnName;
        String szLastConnURL;
        JSONObject postDataParams;

        if (! Comm.isDeviceNetworkAvailable(this)) {
            Toast.makeText(this, this.getResources().getString(R.string.internet_error_try_later), Toast.LENGTH_LONG).show();
            return false;
        }

        clsApp gApp;
        gApp = (clsApp) getApplication();

        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_ParentChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_MuteNotify, bMuteNotify);
        } catch (JSONException e) {
            Comm.AppendLog(this, "onOptionsItemSelected", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }

        szLastConnURL  = "Chat/ChatAccMuteNotification";
        szLastConnName = "ChatAccMuteNotification";

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
        if (!gApp._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Deletes the adapter's selected messages. Items with no server ID are removed locally; the
     * rest are sent in one request whose connection name follows bDeleteAll.
     */
    private boolean doDeleteItem(boolean bDeleteAll) {

        String szLastConnName;
        String szLastConnURL;
        JSONObject postDataParams;

        ChatListAdapter chatListAdapter = (ChatListAdapter) _recyclerView.getAdapter();

        StringBuilder str = new StringBuilder();

        List<ChatListAdapter.ChatListItem> listItemSelected = chatListAdapter.getSelectItem();
        for (int i = 0; i < listItemSelected.size(); i++) {
            ChatListAdapter.ChatListItem chatListItem = listItemSelected.get(i);
            // delete by local
            if (chatListItem._lChatMsgID == Long.MAX_VALUE) {
                ChatListDB chatListDB = new ChatListDB(this);
                chatListDB.removeChatMsgDBid(chatListItem._dbid);
                chatListAdapter.removeItem(chatListItem);
            } else {
                // A comma is added only between entries, so server IDs 12 and 15 become "12,15".
                if (str.length() > 0) {
                    str.append(",");
                }
                str.append(chatListItem._lChatMsgID);
            }
        }

        // When every selected item was local the string stays empty, and no request is made.
        if (str.length() > 0) {

            try {
                postDataParams = new JSONObject();
                Comm.putStandardDataParams(this, postDataParams);
                postDataParams.put(JK.JK_ChatMsgID, str.toString());
                postDataParams.put(JK.JK_DeleteAll, (bDeleteAll) ? 1 : 0);
                postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
                postDataParams.put(JK.JK_ParentChatAccHdrID, _lParentChatAccHdrID);
            } catch (JSONException e) {
                Comm.AppendLog(this, "doDeleteItem", e);
                Log.d("------", e.toString());
                e.printStackTrace();
                return true;
            }

            szLastConnURL = "Chat/DeleteChatMsg";
            // Both modes use the same URL; only the connection name and the JK_DeleteAll value (1
            // or 0) differ.
            if (bDeleteAll) {
                szLastConnName = "DeleteChatMsgAll";
            } else {
                szLastConnName = "DeleteChatMsgOwner";
            }

            clsApp gApp;
            gApp = (clsApp) getApplication();

            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
            httpURLItem.setpassingID(_lChatAccHdrID);
            if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // Clearing the selection and invalidating the menu refreshes any selection-dependent
        // options once the deletion has been handled.
        chatListAdapter.clearSelection();
        invalidateOptionsMenu();

        return true;
    }

    /**
     * Asks the server to clear the header's messages, passing message ID 0. Unlike block and mute,
     * it does not check the network first.
     */
    private boolean doClearMsg() {

        String szLastConnName;
        String szLastConnURL;
        JSONObject postDataParams;

        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatMsgID, 0);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
        } catch (JSONException e) {
            Comm.AppendLog(this, "doClearMsg", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return true;
        }

        szLastConnURL = "Chat/ClearChatMsg";
        szLastConnName = "ClearChatMsg";

        clsApp gApp;
        gApp = (clsApp) getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
        httpURLItem.setpassingID(_lChatAccHdrID);
        if (! ((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    //******************************** VOICE *************************************

    /**
     * Below API 23, permissions are granted at install time, so the check always passes there.
     */
    private boolean hasPermissionsGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 101 identifies this request in the permission result callback.
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 101);
        }
    }

    /**
     * Refuses to start while a recording is past its first second or still being discarded. Any
     * playback is stopped first so the recorder and the player never run together.
     */
    private boolean DoVoiceRecStart() {

        if (_nVoiceRecContinue) {
            return false;
        }
        if (_nVoiceRecLock) {
            return false;
        }

        Log.d("------>", "DoVoiceRecStart");

        if (mediaPlayer != null) {
            DoVoicePlayAnimation(_chatItemVoice, true);
            mediaPlayer.stop();
            mediaPlayer.release();
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(_me);
            }
            // The wake lock is released only if it is held, then cleared so later checks see no
            // lock.
            if (_wakeLock != null && _wakeLock.isHeld()) {
                _wakeLock.release();
                _wakeLock = null;
            }
            mediaPlayer = null;
        }
        MediaRecorderReady();
        // If prepare or start fails, the recorder is dropped and false is returned before any
        // timers start.
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IllegalStateException e) {
            Comm.AppendLog(this, "DoVoiceRecStart", e);
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            Toast.makeText(this, R.string.voice_record_fail, Toast.LENGTH_LONG).show();
            return false;
        } catch (IOException e) {
            Comm.AppendLog(this, "DoVoiceRecStart", e);
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            Toast.makeText(this, R.string.voice_record_fail, Toast.LENGTH_LONG).show();
            return false;
        }

        // Timers start only after the recorder has actually started.
        DoVoiceRecTimer(false);

        return true;
    }

    /**
     * Three outcomes. A clip shorter than 1 second is discarded after a short delay. With
     * bTerminate, a longer clip is stopped without sending. Otherwise the clip is measured,
     * queued, uploaded and shown.
     */
    private void DoVoiceRecEnd(boolean bTerminate) {

        if (mediaRecorder == null) {
            return;
        }

        // Short-clip path. The lock is set, the recorder is stopped on a Timer thread 500 ms
        // later, the timers and button are reset right away, and nothing is sent. The flags are
        // cleared only once the delayed stop has run.
        if (! _nVoiceRecContinue) {
            if (_nVoiceRecLock) {
                return;
            }
            _nVoiceRecLock = true;
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    mediaRecorder.stop();
                    mediaRecorder.release();
                    mediaRecorder = null;
                    _nVoiceRecContinue = false;
                    _nVoiceRecLock = false;
                }
            };
            timer.schedule(timerTask, 500);
            DoVoiceRecTimer(true);
            doButton();

            return;
        }

        mediaRecorder.stop();

        mediaRecorder.release();
        mediaRecorder = null;

        DoVoiceRecTimer(true);

        // Terminate path: the recorder is stopped and the flags are reset, but the recorded file
        // is not used.
        if (bTerminate) {
            _nVoiceRecContinue = false;
            _nVoiceRecLock = false;
            return;
        }

        // The player is used only to read the clip's duration in milliseconds, then released
        // straight away.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioSavePathInDevice);
            mediaPlayer.prepare();
        } catch (IOException e) {
            Comm.AppendLog(this, "DoVoiceRecEnd", e);
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            _nVoiceRecContinue = false;
            _nVoiceRecLock = false;
            return;
        }

        int nDuration = mediaPlayer.getDuration();

        mediaPlayer.stop();
        mediaPlayer.release();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(_me);
        }
        if (_wakeLock != null && _wakeLock.isHeld()) {
            _wakeLock.release();
        }
        mediaPlayer = null;

        // When there is no header ID and no network, the message is neither queued nor uploaded.
        if ((_lChatAccHdrID == 0L) && (! Comm.isNetworkAvailable(this))) {
            Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
            return;
        }

        ChatListDB db = new ChatListDB(this);

        // One unique number links the queued row, the message parameters and the upload item.
        long lSendRefID = Comm.getUniqueNumber(this);

        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<JSONFile.JSONFileItem>();
        // A single file entry for the recorded path; the check below therefore always passes.
        jsonFileList.add(JSONFile.CreateJSONFileItem(1, 0, "", audioSavePathInDevice, ""));

        String szJSONFileItem="";
        if (jsonFileList.size() > 0 ) {
            szJSONFileItem = JSONFile.JSONFileItemToString(this, jsonFileList);
        }

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            postDataParams.put(JK.JK_ToUserID, _lToUserID);
            postDataParams.put(JK.JK_FlowType, _FlowType);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            // Message type 3 carries only a duration. Location, text, image size and burn time are
            // sent as zero or empty, and the file name holds only the extension.
            postDataParams.put(JK.JK_MsgType, 3);
            postDataParams.put(JK.JK_LocX, 0);
            postDataParams.put(JK.JK_LocY, 0);
            postDataParams.put(JK.JK_TextMsg, "");
            postDataParams.put(JK.JK_ImgWidth, 0);
            postDataParams.put(JK.JK_ImgHeight, 0);
            postDataParams.put(JK.JK_Duration, nDuration);
            postDataParams.put(JK.JK_BurnTime, 0L);
            postDataParams.put(JK.JK_FSFileName, ".m4a");
            postDataParams.put(JK.JK_CSFileName, "");
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoVoiceRecEnd", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        ChatListAdapter.ChatListItem chatItem;
        // Stores the message parameters and the file list in the send queue and returns the list
        // item to display.
        chatItem = db.addSendChatQueueAudio(_lChatAccHdrID, SharedPrefManager.getUserID(this), _lToUserID, _FlowType,
                lSendRefID, postDataParams.toString(), szJSONFileItem, audioSavePathInDevice, ".m4a", new File(audioSavePathInDevice).length(), nDuration, 0L);

        // The upload gets its own parameters: just the send reference and the file count.
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoVoiceRecEnd", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        String szLastConnURL = "Common/SaveFile";
        String szLastConnName = "SendChatMsg_File";
        clsApp gApp;
        gApp = (clsApp) getApplication();
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams, jsonFileList);
        // The upload is keyed by lSendRefID so it can be matched to the queued message.
        httpURLItem.setKey(lSendRefID);
        // If the upload cannot start, only a toast is shown. The queued item is still displayed
        // and the flags are still reset.
        if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }

        Log.d("--> DoVoiceRecEnd", String.valueOf(lSendRefID));

        // Clearing both flags lets the next recording start.
        _nVoiceRecContinue = false;
        _nVoiceRecLock = false;

        if (gApp._DEBUG) {
            File file = new File(audioSavePathInDevice);
            Toast.makeText(this, "File Size: " + Long.toString(file.length()), Toast.LENGTH_SHORT).show();
        }

        ChatListAdapter chatListAdapter = (ChatListAdapter) _recyclerView.getAdapter();
        chatListAdapter.addItemNoRefresh(chatItem);
        // The scroll is posted so it runs after the adapter change has been laid out; it targets
        // the end of the list.
        _recyclerView.post(new Runnable() {
            @Override
            public void run() {
                _recyclerView.smoothScrollToPosition(_recyclerView.getLayoutManager().getItemCount());
            }
        });
        // 200 ms later a TOKEN_BROADCAST_UPDATE_DB_CHAT broadcast is sent with BCType 4 and this
        // header ID.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clsApp gApp = (clsApp) getApplication();
                final Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
                intent.putExtra("BCType", 4);
                intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
                gApp.getApplicationContext().sendBroadcast(intent);
            }

        }, 200);
    }

    /**
     * With bEnd it cancels and clears all three timers. The null check makes repeated end calls
     * harmless. Without bEnd it shows the indicator and starts all three timers.
     */
    private void DoVoiceRecTimer(boolean bEnd) {

        if (bEnd) {
            if (_handleAudioRecTimer == null) {
                return;
            }
            _handleAudioRecTimer.removeCallbacks(_runnableAudioRecTimer);
            _handleAudioRecLimitTimer.removeCallbacks(_runnableAudioRecLimitTimer);
            _handleAudioRecShortTimer.removeCallbacks(_runnableAudioRecShortTimer);
            _handleAudioRecTimer = null;
            _runnableAudioRecTimer = null;
            _handleAudioRecLimitTimer = null;
            _runnableAudioRecLimitTimer = null;
            _handleAudioRecShortTimer = null;
            _runnableAudioRecShortTimer = null;
            return;
        }

        _ivVoiceRecAnimation.setVisibility(View.VISIBLE);
        _tvVoiceRecTime.setText(Integer.toString(0));

        _handleAudioRecTimer = new Handler();
        _runnableAudioRecTimer = new Runnable() {

            private int nDuration = 0;

            @Override
            public void run() {
                // The display ticks every 500 ms and blinks once per second. At 500 ms it shows 0
                // and is visible; at 1000 ms it shows 1 and is hidden.
                nDuration += 500;
                _tvVoiceRecTime.setText(Integer.toString(nDuration/1000));
                Log.d("------", Integer.toString(nDuration));
                _ivVoiceRecAnimation.setVisibility((nDuration % 1000 ==0) ? View.INVISIBLE : View.VISIBLE);
                _handleAudioRecTimer.postDelayed(this, 500);
            }
        };
        _handleAudioRecTimer.postDelayed(_runnableAudioRecTimer, 500);

        _handleAudioRecLimitTimer = new Handler();
        _runnableAudioRecLimitTimer = new Runnable() {
            @Override
            public void run() {
                DoVoiceRecEnd(false);
                DoVoiceBtnExit();
            }
        };
        // 5 × 60 × 1000 = 300000 ms. When the limit is reached, the clip is ended and sent, and
        // the button is restored.
        _handleAudioRecLimitTimer.postDelayed(_runnableAudioRecLimitTimer, (5 * 60 * 1000));

        // Reset at each start, so a clip ended within its first second is treated as too short.
        _nVoiceRecContinue = false;
        _handleAudioRecShortTimer = new Handler();
        _runnableAudioRecShortTimer = new Runnable() {
            @Override
            public void run() {
                _nVoiceRecContinue = true;
            }
        };
        _runnableAudioRecShortTimer = new Runnable() {
            @Override
            public void run() {
                _nVoiceRecContinue = true;
            }
        };
        // After 1000 ms the clip counts as long enough to send.
        _handleAudioRecShortTimer.postDelayed(_runnableAudioRecShortTimer, (1 * 1000));
    }

    /**
     * Returns the voice button to its resting margins and round background, then refreshes the
     * buttons; the background change applies only on API 21 and later.
     */
    private void DoVoiceBtnExit() {
        _layoutParams.setMargins((int)_fVoiceBtnMargin, (int)_fVoiceBtnMargin, (int)_fVoiceBtnMargin, (int)_fVoiceBtnMargin);
        _btVoice.setLayoutParams(_layoutParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _btVoice.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_round_camera));
        }
        doButton();
    }

    /**
     * Configures a recorder for a new temporary .m4a path: mono, 22050 Hz, 24000 bps AAC in an
     * MPEG-4 container. The audio source must be set before the output format, and the format
     * before the encoder; the caller then calls prepare and start.
     */
    public void MediaRecorderReady(){
        audioSavePathInDevice = Comm.getTmpFilePath(this) + ".m4a";
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioChannels(1);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setAudioSamplingRate(22050);
        mediaRecorder.setAudioEncodingBitRate(24000);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(audioSavePathInDevice);
    }

    //******************************** VOICE *************************************

    /*
     * Runs one chat conversation screen: it sends typed text, pages older messages in from the local
     * ChatListDB as the user scrolls up, and asks the server for more when local history runs thin.
     * Attachment buttons start the camera, gallery, document picker or map screen with their own
     * request codes, and a denied-then-granted permission replays the action that asked for it. The
     * conversation identity fields (_lChatAccHdrID, _lParentChatAccHdrID, _lToUserID, _FlowType,
     * _ChatAccType) feed every SQL query and request body. Outgoing text is written to a local send
     * queue before the HTTP request, so the item exists locally even when the request fails to start.
     */
    /*
     * The screen's view fields and conversation identifiers are kept as members so that DoClick, the
     * delayed Runnables and the permission callback can all reach them; _lChatAccHdrID and
     * _lParentChatAccHdrID must be set before loading, sending or read-time lookups.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each request code matches the action that asked for permission, so a grant can rerun
        // that action without another tap.
        switch (requestCode) {
            case 101:
                // For audio (101), a grant does nothing here; only a denial shows a message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, String.format(getResources().getString(R.string.permission_voice_record)), Toast.LENGTH_LONG).show();
                }
                break;

            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DoItemSelected(_sel_item, _sel_nClickType, _sel_nType);
                }
                break;

            case 103: { //GPS
                // The result is handed to the GPS helper first so that its own permission state is
                // updated before DoClick asks it again.
                GPS gps = GPS.sharedInstance(this);
                gps.onRequestPermissionsResult(requestCode,permissions,grantResults);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant re-enters the location branch of DoClick, which now passes the
                    // permission check and goes on to the enabled check.
                    DoClick(_ivLocation);
                    return;
                } else {
                    Toast.makeText(this, String.format(getResources().getString(R.string.permission_location)), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            case 104 : //CAMERA
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a camera grant, DoClick for the camera button is rerun one second later
                    // rather than at once.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DoClick(_btCamera);
                        }
                    }, 1000);
                } else {
                    Toast.makeText(this, String.format(getResources().getString(R.string.permission_camera)), Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }

    public boolean checkPermissionRecordAudio() {
        boolean flag =true;
        // Below API 23 audio permission is granted at install time, so flag stays true; the inner
        // check repeats the same version test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= 23) {
                int result = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                if (result != PackageManager.PERMISSION_GRANTED)
                    flag = false;
            }
        }
        return flag;
    }

    /**
     * The offset argument is not used; the current first adapter item acts as the cursor, and the
     * work runs 100 ms later on the RecyclerView's queue.
     */
    public void loadNextDataFromApi(int offset) {
        _recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {

                ChatListAdapter adapter = (ChatListAdapter) _recyclerView.getAdapter();
                ChatListAdapter.ChatListItem   chatItem   = adapter.getFirstItem();

                // Stops paging when the list is empty or its first item has message type 21, 22 or
                // 25; these types act as the start of the history, and _bStop is cleared so the
                // listener can fire again.
                if ((chatItem==null)||
                        (chatItem._nMsgType== 21)||
                        (chatItem._nMsgType== 22) ||
                        (chatItem._nMsgType== 25)){
                    scrollListener._bStop=false;
                    return;
                }

                ChatListDB db = new ChatListDB(_me);
                String szSQL;
                long lMsgID =0;

                long ChatAccHdr1=0;
                long ChatAccHdr2=0;
                // With flow type 3 the parent header's messages are mixed in, so both the count
                // and the page queries match either header ID.
                if (_FlowType==3){
                    szSQL  =  "SELECT  count(*) FROM TblChatMsg WHERE (ChatAccHdrID="+_lChatAccHdrID+" OR ChatAccHdrID="+_lParentChatAccHdrID+")";
                    ChatAccHdr1=_lChatAccHdrID;
                    ChatAccHdr2=_lParentChatAccHdrID;
                }else{
                    szSQL  =  "SELECT  count(*) FROM TblChatMsg WHERE ChatAccHdrID="+_lChatAccHdrID;
                    ChatAccHdr1=_lChatAccHdrID;
                }
                // Only rows older than the first shown message are counted; that count decides the
                // page size below.
                szSQL+=" and ChatMsgID < " +chatItem._lChatMsgID +";";
                int nCount = db.getQueryInt(szSQL);


                if (_FlowType==3){
                    szSQL  = "SELECT  * FROM TblChatMsg WHERE (ChatAccHdrID="+_lChatAccHdrID+" OR ChatAccHdrID="+_lParentChatAccHdrID+")";
                    ChatAccHdr1=_lChatAccHdrID;
                    ChatAccHdr2=_lParentChatAccHdrID;
                }else{
                    szSQL  = "SELECT  * FROM TblChatMsg WHERE ChatAccHdrID="+_lChatAccHdrID;
                    ChatAccHdr1=_lChatAccHdrID;
                }


                //-------------------------------------------------------------------------------------------
                // page size: all remaining rows when fewer than 200, else 100
                if (nCount<200) lMsgID=nCount; else lMsgID=100;
                // Rows are taken newest-first below the cursor. For example, with 150 older rows
                // the limit is 150, and with 500 it is 100.
                szSQL+=" and ChatMsgID < " +chatItem._lChatMsgID +" order by ChatMsgID desc,dbid desc limit "+lMsgID+";";
                List<ChatListAdapter.ChatListItem>chatListItem = db.getChat( szSQL );
                // A server request starts only when nothing is loading and the limit is 0 or above
                // 100. With 150 local rows (limit 150) it starts, with 0 it starts, and with 50 or
                // with 500 (limit 50 or 100) it does not.
                if ((!_bSvrLoading)&&((lMsgID>100)||(lMsgID==0))) {
                    if (chatListItem.size() >0) {
                        int nIndex;
                        // Because the list is in descending order, its last element is the oldest
                        // loaded message, and that element becomes the server cursor.
                        nIndex = chatListItem.size()-1;
                        // No server request is made when the oldest loaded row is one of the
                        // history-start types 21, 22 or 25.
                        if (chatListItem.get(nIndex)._nMsgType == 21 ||
                            chatListItem.get(nIndex)._nMsgType == 22 ||
                            chatListItem.get(nIndex)._nMsgType == 25) {

                        }else{
                            GetlistFromSvr(chatListItem.get(nIndex)._lChatMsgID, ChatAccHdr1, ChatAccHdr2);
                        }
                    } else {
                        // When no local rows remain, the server is asked for messages older than
                        // the current first item.
                        GetlistFromSvr(chatItem._lChatMsgID, ChatAccHdr1, ChatAccHdr2);
                    }
                }
                //-------------------------------------------------------------------------------------------

                if (chatListItem.size()>0) {
                    LinearLayoutManager llm = (LinearLayoutManager) _recyclerView.getLayoutManager();
                    // The first visible position is read before inserting, so the list can be
                    // shifted by the number of added rows and the user's view stays in place.
                    int rvFirstVisiblePosition = llm.findFirstVisibleItemPosition();
                    adapter.addItem(chatListItem,true);
                    llm.scrollToPositionWithOffset(chatListItem.size()+rvFirstVisiblePosition, _recyclerView.computeVerticalScrollOffset());
                }
                // Cleared on this exit path as well as the early return, so the scroll listener is
                // never left blocked.
                scrollListener._bStop=false;
            }
        }, 100);
    }

    /**
     * Requests up to 200 messages older than lChatMsgID for both headers from Chat/GetChatMsgList,
     * tagged with the current header ID. It returns false on a JSON error or when the controller
     * refuses the item. The caller ignores the result.
     */
    private boolean GetlistFromSvr(long lChatMsgID, long ChatAccHdrID1,long ChatAccHdrID2) {
        JSONObject postDataParams ;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID,   ChatAccHdrID1);
            postDataParams.put(JK.JK_ChatAccParentHdrID,    ChatAccHdrID2);
            postDataParams.put(JK.JK_ChatMsgID,      lChatMsgID);
            postDataParams.put(JK.JK_ItemPerPage,    200);
        } catch (JSONException e) {
            Comm.AppendLog(this,"GetlistFromSvr",e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }
        String szLastConnURL ;
        String szLastConnName;
        szLastConnURL = "Chat/GetChatMsgList";
        szLastConnName = "GetChatMsgList";
        clsApp gApp = (clsApp) getApplication();
        HttpURLCtrl.HttpURLItem httpURLItem     = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName,false, szLastConnURL, postDataParams);
        httpURLItem.setpassingID(_lChatAccHdrID);
        // If the request does not start, the controller's _szErr is shown, and neither
        // _bSvrLoading nor the progress bar is set.
        if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        _bSvrLoading =true;
        _pg.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Records a pending action in the app-wide list, unless an entry with the same header ID and
     * action type already exists. The parent ID is stored but not compared, so (5, parent 9, type
     * 1) after (5, parent 0, type 1) is dropped.
     */
    public static void DoChatMsgAction(Context context, clsApp gApp,long ActionType, long lChatAccHdrID,long lParentChatAccHdrID){
        boolean bExist=false;
        clsApp.ChatMsgActionItem chatMsgActionItem =new clsApp.ChatMsgActionItem(lChatAccHdrID,lParentChatAccHdrID,ActionType);
        for (int i=0; i < gApp._listChatMsgActionItem.size();i++){
            if ((gApp._listChatMsgActionItem.get(i)._lChatAccHdrID == lChatAccHdrID)&&
                    (gApp._listChatMsgActionItem.get(i)._lActionType==ActionType)){
                bExist=true;
                break;
            }
        }
        if (!bExist)
            gApp._listChatMsgActionItem.add(chatMsgActionItem);
    }

    public void updateChatAction(long lChatAccHdrID){
        // Reacts only to changes on this conversation's header or its parent. It returns quietly
        // when the RecyclerView or its adapter is absent, then hands both times to the adapter.
        if ((lChatAccHdrID==_lChatAccHdrID)||(lChatAccHdrID==_lParentChatAccHdrID)) {
            if (_recyclerView==null) return;
            ChatListAdapter adapter = (ChatListAdapter) _recyclerView.getAdapter();
            if (adapter==null) return;
            adapter.updateChatAction(getRecvTime(),getReadTime());
        }
    }

    public long getRecvTime() {
        ChatListDB db = new ChatListDB(this);
        // Passing true asks for the receive time; getReadTime makes the same call with false.
        long lUserRecvTime =db.getUserRecvReadTime(_lChatAccHdrID, true,_ChatAccType,_FlowType);
        return lUserRecvTime;
    }

    public long getReadTime() {
        ChatListDB  db = new ChatListDB(this);
        long    lUserReadTime =db.getUserRecvReadTime(_lChatAccHdrID, false,_ChatAccType,_FlowType);
        return lUserReadTime;
    }

    /**
     * Queues a copy of an existing message for another chat and returns the queued item, or null
     * when the flow type cannot be resolved or the JSON cannot be built. Unlike DoClick, it starts
     * no HTTP request.
     */
    public ChatListAdapter.ChatListItem DoSend_Msg(ChatListAdapter.ChatListItem chatListItemFrom, long lChatAccHdrID, long lParentChatAccHdrID, long lToUserID) {
        // A direct message to a user with no known header looks up that user's single-chat header
        // first, so the encoding key and request both use the resolved ID.
        if ((lToUserID != 0) && (lChatAccHdrID == 0)) {
            ChatListDB db = new ChatListDB(this);
            lChatAccHdrID= db.getSingleChatAccHdrByUser(lToUserID);
        }
        FlowTypeRet flowTypeRet =getFlowType(lChatAccHdrID, lParentChatAccHdrID, lToUserID);
        if (flowTypeRet==null) return null;
        ChatListDB db = new ChatListDB(this);
        long lSendRefID = Comm.getUniqueNumber(this);
        Log.d("---XX----->",String.valueOf(lSendRefID));

        String szTextMsg ;
        // The text is encoded with the resolved header ID, and that encoded form goes into both
        // the request JSON and the queue row.
        szTextMsg = EncUtil.encodeMsg(chatListItemFrom._szMsg,lChatAccHdrID);

        JSONObject postDataParams ;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID,   lChatAccHdrID);
            postDataParams.put(JK.JK_PostChatAccHdrID, flowTypeRet.lParentChatAccHdrID);
            postDataParams.put(JK.JK_FromUserID,     SharedPrefManager.getUserID(this));
            postDataParams.put(JK.JK_ToUserID,       flowTypeRet.lToUserID);
            postDataParams.put(JK.JK_SendRefID,      lSendRefID);
            postDataParams.put(JK.JK_FlowType,       flowTypeRet.FlowType);
            postDataParams.put(JK.JK_MsgType,        chatListItemFrom._nMsgType);
            postDataParams.put(JK.JK_LocX,           chatListItemFrom._locX);
            postDataParams.put(JK.JK_LocY,           chatListItemFrom._locY);
            postDataParams.put(JK.JK_TextMsg,       szTextMsg);
            postDataParams.put(JK.JK_ImgWidth,      chatListItemFrom._lImgWidth);
            postDataParams.put(JK.JK_ImgHeight,     chatListItemFrom._lImgHeight);
            postDataParams.put(JK.JK_Duration,      chatListItemFrom._lDuration);
            postDataParams.put(JK.JK_BurnTime,      chatListItemFrom._lBurnTime);
            postDataParams.put(JK.JK_FSFileName,    chatListItemFrom._szFSFileName);
            postDataParams.put(JK.JK_CSFileName,    chatListItemFrom._szCSFileName);
            // Keeps the first author across repeated forwards. If the source item already has an
            // origin user, that ID is kept; otherwise the source item's sender becomes the origin.
            if (chatListItemFrom._lOriginUserID >0)
                postDataParams.put(JK.JK_OriginUserID,    chatListItemFrom._lOriginUserID);
            else
                postDataParams.put(JK.JK_OriginUserID,    chatListItemFrom._lFromUserID);
            postDataParams.put(JK.JK_ForwardFromChatMsgID,    chatListItemFrom._lChatMsgID);
        } catch (JSONException e) {
            Comm.AppendLog(this,"DoSend_Msg",e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return null;
        }
        // The whole request JSON is stored with the row, and the final false differs from DoClick,
        // which passes true for text it sends at once.
        ChatListAdapter.ChatListItem chatItem = db.addSendChatQueue(
                lChatAccHdrID,
                SharedPrefManager.getUserID(this),
                flowTypeRet.lToUserID,
                flowTypeRet.FlowType,
                lSendRefID, chatListItemFrom._nMsgType,
                postDataParams.toString(),"",
                szTextMsg, chatListItemFrom._locX, chatListItemFrom._locY,
                "", "", "", 0, 0, 0, chatListItemFrom._szFSFileName, chatListItemFrom._szCSFileName,
                chatListItemFrom._lImgWidth, chatListItemFrom._lImgHeight, chatListItemFrom._lDuration,
                chatListItemFrom._lOriginUserID,
                false);
        return chatItem;
    }

    /**
     * Handles clicks by comparing the view against the stored widgets; the _btVoice branch sends
     * the typed text.
     */
    public void DoClick(View v) {
        if (v == _btVoice) {
            String szLower;
            String szTextMsg = _txtMsg.getText().toString().trim();
            // Text that is empty after trimming is ignored, and the input field is left as it is.
            if (szTextMsg.length() == 0) return;
            szLower = szTextMsg.toLowerCase();
            int nFlowType;
            double locX,locY;
            locX=0;locY=0;
            // Text wrapped in html tags is marked with locX 1 and locY 0. Otherwise a detected
            // link gives locX as its start index and locY as its length; for example, a
            // 20-character link starting at index 6 gives 6 and 20. _szTextURL must not be null
            // here.
            if (szLower.startsWith("<html>") &&
                    szLower.endsWith("</html>")) {
                locX=1;locY=0;
            } else {
                if (_szTextURL.length() > 0) {
                    locX = _nURLStartIndex;
                    locY = _szTextURL.length();
                }
            }
            nFlowType = _FlowType;
            // In flow types 2 and 3 with no parent header the text is encoded with key 0; every
            // other case uses the current header ID.
            if ((nFlowType==3)||(nFlowType==2)){
                if (_lParentChatAccHdrID==0)
                    szTextMsg = EncUtil.encodeMsg(szTextMsg,0);
                else
                    szTextMsg = EncUtil.encodeMsg(szTextMsg,_lChatAccHdrID);

            }else {
                szTextMsg = EncUtil.encodeMsg(szTextMsg,_lChatAccHdrID);
            }

            ChatListDB db = new ChatListDB(this);
            // The same lSendRefID goes into the queue row, the JSON and the HTTP item's key, so
            // the queued message and its request can be matched.
            long lSendRefID = Comm.getUniqueNumber(this);
            JSONObject postDataParams ;
            try {
                postDataParams = new JSONObject();
                Comm.putStandardDataParams(this, postDataParams);
                postDataParams.put(JK.JK_ChatAccHdrID,   _lChatAccHdrID);
                postDataParams.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
                postDataParams.put(JK.JK_FromUserID,     SharedPrefManager.getUserID(this));
                postDataParams.put(JK.JK_ToUserID,       _lToUserID);
                postDataParams.put(JK.JK_SendRefID,      lSendRefID);
                postDataParams.put(JK.JK_FlowType,       _FlowType);
                // Message type 1 is plain text, and all media fields are zero or empty.
                postDataParams.put(JK.JK_MsgType,        1);
                postDataParams.put(JK.JK_LocX,           locX);
                postDataParams.put(JK.JK_LocY,           locY);

                postDataParams.put(JK.JK_TextMsg,       szTextMsg);
                postDataParams.put(JK.JK_ImgWidth,      0);
                postDataParams.put(JK.JK_ImgHeight,     0);
                postDataParams.put(JK.JK_Duration,      0);
                postDataParams.put(JK.JK_BurnTime,      0);
                postDataParams.put(JK.JK_FSFileName,    "");
                postDataParams.put(JK.JK_CSFileName,    "");
                postDataParams.put(JK.JK_OriginUserID,    0);

            } catch (JSONException e) {
                Comm.AppendLog(this,"DoClick",e);
                Log.d("------", e.toString());
                e.printStackTrace();
                return;
            }

            String szLastConnURL ;
            String szLastConnName;
            szLastConnURL = "Chat/SendChatMsg";
            szLastConnName = "SendChatMsg";

            // The message is queued locally before the request is started, so it stays stored even
            // when run fails below.
            ChatListAdapter.ChatListItem chatItem = db.addSendChatQueue(
                    _lChatAccHdrID,
                    SharedPrefManager.getUserID(this),
                    _lToUserID,
                    _FlowType,
                    lSendRefID, 1,
                    postDataParams.toString(),"",
                    szTextMsg, locX, locY,
                    "", "","",0, 0 ,0, "", "",0, 0, 0, 0, true);
            clsApp gApp = (clsApp) getApplication();
            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName,false, szLastConnURL, postDataParams);
            httpURLItem.setKey(lSendRefID);
            // A request that fails to start only shows the error; the input is still cleared and
            // the queued item is still shown.
            if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            }
            _txtMsg.setText("");
            // If the list is missing, a short error code is shown and the new item is not added,
            // although it is already queued.
            if (_recyclerView==null){
                Toast.makeText(this, "Error=1", Toast.LENGTH_LONG).show();
                return;
            }else if (_recyclerView.getAdapter()==null){
                Toast.makeText(this, "Error=2", Toast.LENGTH_LONG).show();
                return;
            }
            ((ChatListAdapter) _recyclerView.getAdapter()).addItemNoRefresh(chatItem);
            ((LinearLayoutManager) _recyclerView.getLayoutManager()).scrollToPositionWithOffset(_recyclerView.getLayoutManager().getItemCount()-1, 0);
            final Handler handler = new Handler();
            // Three seconds later a database-update broadcast with BCType 4 and this header ID is
            // sent through the application context.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clsApp gApp = (clsApp) getApplication();
                    Intent intent = new Intent( "TOKEN_BROADCAST_UPDATE_DB_CHAT" );
                    intent.putExtra( "BCType",           4 );
                    intent.putExtra( "ChatAccHdrID", _lChatAccHdrID);
                    gApp.getApplicationContext().sendBroadcast( intent );
                }
            }, 3000);
        } else if (
                (v==_btOtherButton)||
                        (v==_ivOtherButtonClose)
        ) {
            // Toggles the extra-buttons panel: when visible, it is hidden and the message bar is
            // pinned to the parent bottom; otherwise it is shown and the bar is placed above it. A
            // rule value of 0 removes that rule.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _layoutMsg.getLayoutParams();
            if (_layoutOtherButton.getVisibility() == LinearLayout.VISIBLE) {
                params.addRule(RelativeLayout.ABOVE, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                _layoutMsg.setLayoutParams(params);
                _layoutOtherButton.setVisibility(View.GONE);
            } else {
                _layoutOtherButton.setVisibility(View.VISIBLE);
                params.addRule(RelativeLayout.ABOVE, R.id.layoutOtherButton);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                _layoutMsg.setLayoutParams(params);
            }
            // If the last item was fully visible before the layout change, the list scrolls so the
            // bottom stays in view.
            int nV = ((LinearLayoutManager) _recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            int nC = ((LinearLayoutManager) _recyclerView.getLayoutManager()).getItemCount()-1;
            if (nV==nC){
                _recyclerView.smoothScrollToPosition(_recyclerView.getLayoutManager().getItemCount());
            }
        } else if (v==_btCamera) {

            // From API 23 a missing camera permission is requested with code 104 and the click
            // ends; the grant handler reruns this branch.
            if (Build.VERSION.SDK_INT >= 23) {
                if (!hasPermissionsGranted(Manifest.permission.CAMERA)) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 104);
                    return;
                }
            }

            Intent intent = new Intent(this, CameraVideoActivity.class);
            intent.putExtra("NeedRetry", true);
            intent.putExtra("PictureOnly", false);
            intent.putExtra("MaxPictureCount", 0);
            intent.putExtra("StartCamFrontBack", 1);
            intent.putExtra("NeedMsg", true);
            // Results return to the caller with request code 19; the gallery uses 45, the map 47
            // and documents 44.
            startActivityForResult(intent, 19);
        } else if (v==_ivGallery){
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Complete action using"), 45);

        } else if (v==_ivNewMsg){
            // The scroll is posted so it runs after pending layout, reaching the item count at
            // that time.
            _recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    _recyclerView.scrollToPosition(_recyclerView.getLayoutManager().getItemCount()-1);
                }
            });
        } else if (v==_ivLocation){
            GPS gps =  GPS.sharedInstance(this);
            // Missing location permission triggers the GPS helper's request, and disabled location
            // shows its settings alert; the map opens only when both checks pass.
            if (!gps.isPermissionEnabled()) {
                gps.requestLocationPermission();
                return;
            }else if(!gps.canGetLocation()) {
                gps.showSettingsAlert();
                return;
            }
            Intent  intent = new Intent( this, ChatSendMapActivity.class);
            startActivityForResult(intent, 47);
        } else if (v==_ivAttachDoc) {
            // ACTION_OPEN_DOCUMENT exists from API 19, so older devices get a message instead.
            if (Build.VERSION.SDK_INT >= 19) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, 44);
            }else{
                Toast.makeText(this, R.string.android_version_too_low,Toast.LENGTH_LONG).show();
            }
        }
    }

    /*
     * Runs a chat screen. It loads the messages for the current chat header from a local ChatListDB
     * into a RecyclerView adapter, and asks the server for older messages when the local page comes
     * back short. The bottom bar swaps between two buttons depending on whether the text box is empty:
     * a microphone that records while held and cancels when dragged toward the middle, and a send
     * button that hands clicks to DoClick. Images and locations are sent the same way: temporary files
     * are prepared, the message is described in a JSON object, queued in ChatListDB and uploaded
     * through the application's HttpURLCtrl under a unique send reference. The queued item is then
     * appended to the adapter, the list scrolls to the end and a database-update broadcast goes out.
     * The send methods and setNextButtonVisible cast the RecyclerView's adapter and layout manager, so
     * getList must have set an adapter first.
     */

    /**
     * Hides the new-message indicator when one of the last two rows is visible. With 40 items, a
     * last visible position of 38 gives 41 > 40, so the indicator is hidden; position 37 gives 40,
     * which is not above 40, so it is shown.
     */
    public void setNextButtonVisible() {
        ChatListAdapter mAdapter = (ChatListAdapter) _recyclerView.getAdapter();
        LinearLayoutManager manager = (LinearLayoutManager) _recyclerView.getLayoutManager();
        if (manager.findLastVisibleItemPosition() + 3 > mAdapter.getItemCount()) {
            _ivNewMsg.setVisibility(View.GONE);
        } else {
            _ivNewMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lays out the input bar from the recording state and the text box. The text box is shown when
     * no recorder exists or the recording is locked. Empty text brings back the camera and other
     * buttons with the microphone; any text hides them and turns the microphone into a send
     * button. During an unlocked recording only the timer and slide hint show, and the other
     * controls become INVISIBLE, which keeps their space in the layout.
     */
    public void doButton() {
        if (mediaRecorder == null || _nVoiceRecLock == true) {
            _tvVoiceRecTime.setVisibility(View.INVISIBLE);
            _tvVoiceSlide.setVisibility(View.INVISIBLE);
            if (_txtMsg.getText().toString().length() == 0) {
                _bTextMode = false;
                _txtMsg.setVisibility(View.VISIBLE);
                _btCamera.setVisibility(View.VISIBLE);
                _btOtherButton.setVisibility(View.VISIBLE);
                DoSetVoiceButton(true);
            } else {
                _bTextMode = true;
                _txtMsg.setVisibility(View.VISIBLE);
                _btCamera.setVisibility(View.GONE);
                _btOtherButton.setVisibility(View.GONE);
                DoSetVoiceButton(false);
            }
        } else {
            _tvVoiceRecTime.setVisibility(View.VISIBLE);
            _tvVoiceSlide.setVisibility(View.VISIBLE);
            _btCamera.setVisibility(View.INVISIBLE);
            _btOtherButton.setVisibility(View.INVISIBLE);
            _txtMsg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Installs exactly one handler: a touch listener in microphone mode, a click listener in send
     * mode. Each branch clears the other listener so a stale handler never fires.
     */
    private void DoSetVoiceButton(boolean bVoice) {
        if (bVoice == true) {
            _btVoice.setImageResource(R.drawable.ic_menu_mic);
            _btVoice.setOnClickListener(null);
            _btVoice.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Without record permission the press only requests it and returns, so
                            // recording starts on a later press.
                            if (checkPermissionRecordAudio() == false) {
                                requestPermission();
                                return false;
                            }
                            // Clearing _bVoiceExit lets the MOVE and UP events of this press act.
                            // If the start fails, the flag is set back to true so the rest of the
                            // gesture is ignored.
                            _bVoiceExit = false;
                            if (DoVoiceRecStart() == true) {
                                // getDrawable on a Context and the highlighted background are used
                                // only on API 21 and above; older devices keep the current
                                // background.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    _btVoice.setBackground(getDrawable(R.drawable.button_round_unread));
                                }
                                _layoutParams = new RelativeLayout.LayoutParams(_btVoice.getLayoutParams());
                                _layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                _layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                _layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                                // doButton switches to the recording layout only if mediaRecorder
                                // is non-null at this point.
                                doButton();
                            } else {
                                _bVoiceExit = true;
                            }
                        }
                        break;
                        case MotionEvent.ACTION_MOVE: {
                            if (_bVoiceExit == true) {
                                return false;
                            }
                            // the button follows the finger; sliding it past the middle cancels the recording
                            float x = event.getRawX();
                            float y = event.getRawY();
                            float btSize = Comm.convertDpToPixels(36f, _me);

                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) btSize, (int) btSize);
                            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                            // The right margin is derived from the raw finger x. On a 1080-pixel
                            // screen with the finger at 700, a width of 100 and a margin of 10, it
                            // is 1080 - 700 - 50 - 10 = 320.
                            layoutParams.setMargins((int) _fVoiceBtnMargin, (int) _fVoiceBtnMargin, (int) _displayMetrics.widthPixels - (int) x - (int) _fVoiceBtnWidth / 2 - (int) _fVoiceBtnMargin, (int) _fVoiceBtnMargin);
                            v.setLayoutParams(layoutParams);
                            // The cancel threshold is half the screen width plus half the button
                            // width. With 1080 and 100 that is 590, so a finger at x 590 or less
                            // ends the recording with bTerminate true.
                            if (x <= _displayMetrics.widthPixels / 2 + _fVoiceBtnWidth / 2) {
                                DoVoiceCancel(true);
                            }
                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            // A press that only asked for permission never started recording, so
                            // its release is ignored.
                            if (checkPermissionRecordAudio() == false) {
                                return false;
                            }
                            if (_bVoiceExit == true) {
                                return false;
                            }
                            // Releasing without sliding past the threshold ends the recording
                            // normally, with bTerminate false.
                            DoVoiceCancel(false);
                        }
                        break;
                        default:
                            break;
                    }
                    // Every path returns false, so this listener never reports the event as
                    // consumed.
                    return false;
                }
            });
        } else {
            _btVoice.setImageResource(R.drawable.ic_send_gray_36px);
            _btVoice.setOnTouchListener(null);
            _btVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send mode forwards the click to the activity's DoClick with the button as
                    // the view.
                    _me.DoClick(v);
                }
            });
        }
    }

    /**
     * Returns at once when no recorder exists. Otherwise it sets _bVoiceExit before anything else
     * so later touch events of the gesture do nothing. It then hides the animation, passes
     * bTerminate on to DoVoiceRecEnd and restores the button through DoVoiceBtnExit.
     */
    private void DoVoiceCancel(boolean bTerminate) {
        if (mediaRecorder == null) {
            return;
        }
        _bVoiceExit = true;
        _ivVoiceRecAnimation.setVisibility(View.INVISIBLE);
        DoVoiceRecEnd(bTerminate);
        DoVoiceBtnExit();
    }

    /**
     * With nTotalSize 0 it loads the newest 30 messages and scrolls to the last row. A positive
     * nTotalSize reloads that many rows without scrolling. Rows come newest first, ordered by
     * ChatMsgID and then dbid, and messages marked DeleteUser are skipped.
     */
    public void getList(int nTotalSize) {
        if (_lChatAccHdrID > 0) {
            String selectQuery = "";
            List<ChatListAdapter.ChatListItem> chatItem = null;
            ChatListDB db = new ChatListDB(this);

            long lBChatAccHdrID = _lChatAccHdrID;
            long lEChatAccHdrID = 0;
            // Only flow type 3 with a parent header queries both headers. Only that case sets
            // lEChatAccHdrID, which is forwarded to GetlistFromSvr.
            if (_FlowType == 3) {
                if (_lParentChatAccHdrID == 0) {
                    selectQuery = "SELECT  * FROM TblChatMsg WHERE DeleteUser=0 AND (ChatAccHdrID=" + Long.toString(_lChatAccHdrID) + ")";
                } else {
                    lEChatAccHdrID = _lParentChatAccHdrID;
                    selectQuery = "SELECT  * FROM TblChatMsg WHERE DeleteUser=0 AND(ChatAccHdrID=" + Long.toString(_lChatAccHdrID) + " OR ChatAccHdrID=" + Long.toString(_lParentChatAccHdrID) + ")";
                }
            } else {
                selectQuery = "SELECT  * FROM TblChatMsg WHERE DeleteUser=0 AND ChatAccHdrID=" + Long.toString(_lChatAccHdrID);
            }
            int nLimitSize = 30;
            if (nTotalSize > 0) {
                nLimitSize = nTotalSize;
            }
            // With nTotalSize 0 the query ends "order by ChatMsgID desc,dbid desc limit 30;".
            selectQuery = selectQuery + " order by ChatMsgID desc,dbid desc limit " + Integer.toString(nLimitSize) + ";";
            chatItem = db.getChat(selectQuery);

            // too few local messages: load older ones from the server, unless the last one is of type 21, 22 or 25
            if (chatItem.size() == 0) {
                // No local rows, so the server fetch starts from message ID 0.
                GetlistFromSvr(0, lBChatAccHdrID, lEChatAccHdrID);
            } else if (chatItem.size() < nLimitSize) {
                // In descending order the last row is the oldest loaded. With 12 rows against a
                // limit of 30, the server fetch starts from the twelfth row's ChatMsgID.
                int nIndex = chatItem.size() - 1;
                if (chatItem.get(nIndex)._nMsgType != 21 && chatItem.get(nIndex)._nMsgType != 22 && chatItem.get(nIndex)._nMsgType != 25) {
                    GetlistFromSvr(chatItem.get(nIndex)._lChatMsgID, lBChatAccHdrID, lEChatAccHdrID);
                }
            }

            // The adapter gets the loaded rows, the header ID and the receive and read times from
            // getRecvTime and getReadTime.
            _recyclerView.setAdapter(new ChatListAdapter(chatItem, this, lBChatAccHdrID != 0 ? lBChatAccHdrID : lEChatAccHdrID, getRecvTime(), getReadTime()));
            // Only the first load (nTotalSize 0) jumps to the last row; reloads keep the current
            // scroll position.
            if (chatItem.size() > 0 && nTotalSize == 0) {
                _recyclerView.scrollToPosition(chatItem.size() - 1);
            }
        } else {
            // Without a header the list is an empty adapter built from a null list and zero IDs
            // and times.
            _recyclerView.setAdapter(new ChatListAdapter(null, this, 0, 0, 0));
        }
    }

    /**
     * A non-empty szFileName means the source is a local path; otherwise uri is read. The uri's
     * extension is kept for the optional full-size copy, and the path case uses ".jpg".
     * resizeBitmapTN fills rect with the image size, which is sent as JK_ImgWidth and
     * JK_ImgHeight. A thumbnail failure from a path shows an error and stops.
     */
    private void DoSendImage(String szFileName, String szMsg, Uri uri, boolean bFullSize) {
        Rect rect = new Rect();
        String szExt;
        if (uri != null) {
            String szTmp = Comm.getFileExtension(this, uri);
            if (szTmp.length() == 0) {
                Toast.makeText(this, R.string.chat_image_error, Toast.LENGTH_LONG).show();
                return;
            }
            szExt = "." + szTmp;
        } else {
            szExt = ".jpg";
        }
        //thumbnail
        String szFileNameTN = Comm.getTmpFilePath(this) + ".jpg";
        // Thumbnail and full-screen files always get a ".jpg" temporary name whatever the source
        // type.
        if (szFileName.length() > 0) {
            if (Comm.resizeBitmapTN(szFileName, szFileNameTN, rect) == false) {
                Toast.makeText(this, R.string.chat_image_error, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (Comm.resizeBitmapTN(this, uri, szFileNameTN, rect) == false) {
            // not readable as an image: send it as a document
            DoSendDoc("", uri, true);
            return;
        }
        File f = new File(szFileNameTN);
        f.length();
        //full screen
        String szFileNameFS = Comm.getTmpFilePath(this) + ".jpg";
        if (szFileName.length() > 0) {
            Comm.resizeBitmapFS(szFileName, szFileNameFS, 0);
        } else {
            Comm.resizeBitmapFS(this, uri, szFileNameFS, 0);
        }
        //original size, only when asked for
        String szFileNameCS = "";
        if (bFullSize == true) {
            szFileNameCS = Comm.getTmpFilePath(this) + szExt;
            if (szFileName.length() > 0) {
                Comm.copyFile(this, szFileName, szFileNameCS);
            } else {
                Comm.copyFile(this, uri, szFileNameCS);
            }
        }
        Toast.makeText(this, String.valueOf(new File(szFileNameTN).length()), Toast.LENGTH_LONG).show();
        ChatListDB db = new ChatListDB(this);
        // One unique number links the database queue row, the JSON payload and the upload item's
        // key.
        long lSendRefID = Comm.getUniqueNumber(this);
        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<>();
        jsonFileList.add(JSONFile.CreateJSONFileItem(1, 0, szFileNameTN, szFileNameFS, szFileNameCS));
        String szJSONFileItem = "";
        if (jsonFileList.size() > 0) {
            szJSONFileItem = JSONFile.JSONFileItemToString(_me, jsonFileList);
        }
        // An empty message stays empty; any other text is passed through EncUtil.encodeMsg with
        // -1L before it is saved.
        String szSaveMsg = szMsg.length() == 0 ? "" : EncUtil.encodeMsg(szMsg, -1L);
        JSONObject jSavedata = null;
        String szLogTag = "------";
        try {
            jSavedata = new JSONObject();
            Comm.putStandardDataParams(_me, jSavedata);
            jSavedata.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            jSavedata.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            jSavedata.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            jSavedata.put(JK.JK_ToUserID, _lToUserID);
            jSavedata.put(JK.JK_FlowType, _FlowType);
            jSavedata.put(JK.JK_SendRefID, lSendRefID);
            // Images are saved with message type 2 at location 0,0; DoSendLocation uses type 6.
            jSavedata.put(JK.JK_MsgType, 2);
            jSavedata.put(JK.JK_LocX, 0);
            jSavedata.put(JK.JK_LocY, 0);
            jSavedata.put(JK.JK_TextMsg, szSaveMsg);
            jSavedata.put(JK.JK_ImgWidth, rect.width());
            jSavedata.put(JK.JK_ImgHeight, rect.height());
            jSavedata.put(JK.JK_Duration, 0);
            jSavedata.put(JK.JK_BurnTime, 0L);
            jSavedata.put(JK.JK_FSFileName, ".jpg");
            // The original-size extension is sent only when a full-size copy was made.
            jSavedata.put(JK.JK_CSFileName, szFileNameCS.length() == 0 ? "" : szExt);
        } catch (JSONException e) {
            Comm.AppendLog(_me, "DoSendImage", e);
            Log.d(szLogTag, e.toString());
            e.printStackTrace();
            return;
        }
        // The message is queued in the database before the upload starts, with file sizes read
        // from the temporary files at this point.
        ChatListAdapter.ChatListItem chatItem = db.addSendChatQueueImg(_lChatAccHdrID, SharedPrefManager.getUserID(this), _lToUserID, _FlowType, lSendRefID, jSavedata.toString(), szJSONFileItem, szSaveMsg,
                szFileNameTN, szFileNameFS, szFileNameCS, ".jpg", szFileNameCS.length() == 0 ? "" : szExt, new File(szFileNameTN).length(),
                new File(szFileNameFS).length(), 0L, rect.width(), rect.height(), 0L);
        JSONObject jFileData = null;
        try {
            jFileData = new JSONObject();
            Comm.putStandardDataParams(_me, jFileData);
            jFileData.put(JK.JK_SendRefID, lSendRefID);
            jFileData.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        } catch (JSONException e) {
            Comm.AppendLog(_me, "DoSendImage", e);
            Log.d(szLogTag, e.toString());
            e.printStackTrace();
            return;
        }
        {
            String szLastConnURL = "Common/SaveFile";
            String szLastConnName = "SendChatMsg_File";
            {
                clsApp app = (clsApp) getApplication();
                // The upload goes to "Common/SaveFile" with the file list. If run returns false
                // its error text is shown, but the queued item is still added to the list below.
                HttpURLCtrl.HttpURLItem item = new HttpURLCtrl.HttpURLItem(app, szLastConnName, false, szLastConnURL, jFileData, jsonFileList);
                item.setKey(lSendRefID);
                if (((clsApp) getApplication())._httpURLCtrl.run(item) == false) {
                    Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                }
            }
        }

        // The cast assumes getList has already installed a ChatListAdapter.
        ChatListAdapter mAdapter = (ChatListAdapter) _recyclerView.getAdapter();
        mAdapter.addItem(chatItem);
        // Posting delays the scroll until the view has taken in the new row. The target is the
        // item count, one past the last index.
        _recyclerView.post(new Runnable() {
            @Override
            public void run() {
                _recyclerView.smoothScrollToPosition(_recyclerView.getLayoutManager().getItemCount());
            }
        });

        // Other receivers are told, with BCType 4 and the header ID, that this chat's stored
        // messages changed.
        Intent xIntent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
        xIntent.putExtra("BCType", 4);
        xIntent.putExtra("ChatAccHdrID", _lChatAccHdrID);
        {
            clsApp app = (clsApp) getApplication();
            app.getApplicationContext().sendBroadcast(xIntent);
        }
    }

    /**
     * Sends a map thumbnail together with the coordinates x and y as JK_LocX and JK_LocY. If
     * szFileTN does not exist it shows "File Error" and sends nothing.
     */
    private void DoSendLocation(Double x, Double y, final String szFileTN, Rect rect) {
        { //image
            File f = new File(szFileTN);
            if (!f.exists()) {
                Toast.makeText(this, "File Error", Toast.LENGTH_LONG).show();
                return;
            } else {
                Toast.makeText(this, String.valueOf(f.length()), Toast.LENGTH_LONG).show();
            }
        }
        ChatListDB db = new ChatListDB(this);
        long lSendRefID = Comm.getUniqueNumber(this);
        JSONObject jSavedata = null;
        String szLogTag = "------";
        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<>();
        // Only the thumbnail is listed; the full-screen and original-size names stay empty, as do
        // JK_FSFileName and JK_CSFileName below.
        jsonFileList.add(JSONFile.CreateJSONFileItem(1, 0, szFileTN, "", ""));
        String szJSONFileItem = "";
        if (jsonFileList.size() > 0) {
            szJSONFileItem = JSONFile.JSONFileItemToString(_me, jsonFileList);
        }
        try {
            jSavedata = new JSONObject();
            Comm.putStandardDataParams(_me, jSavedata);
            jSavedata.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            jSavedata.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            jSavedata.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            jSavedata.put(JK.JK_ToUserID, _lToUserID);
            jSavedata.put(JK.JK_FlowType, _FlowType);
            jSavedata.put(JK.JK_SendRefID, lSendRefID);
            jSavedata.put(JK.JK_MsgType, 6);
            jSavedata.put(JK.JK_LocX, x);
            jSavedata.put(JK.JK_LocY, y);
            jSavedata.put(JK.JK_TextMsg, "");
            jSavedata.put(JK.JK_ImgWidth, rect.width());
            jSavedata.put(JK.JK_ImgHeight, rect.height());
            jSavedata.put(JK.JK_Duration, 0);
            jSavedata.put(JK.JK_BurnTime, 0L);
            jSavedata.put(JK.JK_FSFileName, "");
            jSavedata.put(JK.JK_CSFileName, "");
        } catch (JSONException e) {
            Comm.AppendLog(_me, "DoSendLocation", e);
            Log.d(szLogTag, e.toString());
            e.printStackTrace();
            return;
        }
        // Like an image, the location is queued before upload, with the thumbnail size and the
        // rect size stored alongside the coordinates.
        ChatListAdapter.ChatListItem chatItem = db.addSendChatQueueLocation(_lChatAccHdrID, SharedPrefManager.getUserID(this), _lToUserID, _FlowType, lSendRefID, jSavedata.toString(), szJSONFileItem, x, y,
                szFileTN, new File(szFileTN).length(), rect.width(), rect.height(), 0L);
        JSONObject jFileData = null;
        try {
            jFileData = new JSONObject();
            Comm.putStandardDataParams(_me, jFileData);
            jFileData.put(JK.JK_SendRefID, lSendRefID);
            jFileData.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        } catch (JSONException e) {
            Comm.AppendLog(_me, "addSendChatQueueLocation", e);
            Log.d(szLogTag, e.toString());
            e.printStackTrace();
            return;
        }
        {
            String szLastConnURL = "Common/SaveFile";
            String szLastConnName = "SendChatMsg_File";
            {
                clsApp app = (clsApp) getApplication();
                // Same upload path and key as DoSendImage, so the server matches the file to this
                // send reference.
                HttpURLCtrl.HttpURLItem item = new HttpURLCtrl.HttpURLItem(app, szLastConnName, false, szLastConnURL, jFileData, jsonFileList);
                item.setKey(lSendRefID);
                if (((clsApp) getApplication())._httpURLCtrl.run(item) == false) {
                    Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                }
            }
        }

        ChatListAdapter mAdapter = (ChatListAdapter) _recyclerView.getAdapter();
        mAdapter.addItem(chatItem);
        _recyclerView.post(new Runnable() {
            @Override
            public void run() {
                _recyclerView.smoothScrollToPosition(_recyclerView.getLayoutManager().getItemCount());
            }
        });

        Intent xIntent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
        xIntent.putExtra("BCType", 4);
        xIntent.putExtra("ChatAccHdrID", _lChatAccHdrID);
        {
            clsApp app = (clsApp) getApplication();
            app.getApplicationContext().sendBroadcast(xIntent);
        }
    }

    /*
     * Builds and sends outgoing chat messages of four kinds (plain text, HTML, document file and
     * video) for one chat, identified by the activity's header and user id fields. Each send creates a
     * fresh SendRefID, writes a queue row through ChatListDB, and hands a request to the application's
     * shared HttpURLCtrl. It then broadcasts TOKEN_BROADCAST_UPDATE_DB_CHAT so other screens refresh
     * the chat header. Files go in two steps: the send methods upload the files to Common/SaveFile
     * with only the SendRefID and file count. SaveFileRet then posts the stored message JSON to
     * Chat/SendChatMsg when that upload returns.
     */
    /*
     * The send methods read the public id and flow fields below, so those must be set before any of
     * them runs.
     */

    /**
     * Sends a file as a document unless bForceDoc is false and the file resolves to an image, in
     * which case DoSendImage handles it instead. With bForceDoc true the MIME is never checked, so
     * images are sent as plain documents too.
     */
    private void DoSendDoc(String szMIME, Uri uri, boolean bForceDoc) {
        if (!bForceDoc) {
            // An empty szMIME means the caller didn't know the type, so it is looked up from the
            // uri.
            if (szMIME.length() == 0) {
                szMIME = Comm.getFileMIME(this, uri);
            }

            // A null lookup result aborts the send with a toast, and nothing is queued.
            if (szMIME == null) {
                Toast.makeText(this, R.string.chat_unable_to_send_unknow_file_type, Toast.LENGTH_LONG).show();
                return;
            }

            if (szMIME.startsWith("image/")) {
                DoSendImage("", "", uri, false);
                return;
            }
        }

        String szFileName = Comm.getFileName(this, uri);
        String szFileExtension = Comm.getFileExtension(this, uri);
        String szTmpFileName;

        // The temp copy keeps the file's extension. If Comm gives none, the extension is taken
        // from the name: "report.pdf" has its last dot at 6, giving ".pdf". "report" (-1) and
        // ".profile" (0) both get no extension.
        if (szFileExtension.length() == 0) {
            int iPos = szFileName.lastIndexOf(".");
            if (iPos == -1 || iPos == 0) {
                szTmpFileName = Comm.getTmpFilePath(this);
            } else {
                String szExt = szFileName.substring(iPos, szFileName.length());
                szTmpFileName = Comm.getTmpFilePath(this) + szExt;
            }
        } else {
            szTmpFileName = Comm.getTmpFilePath(this) + "." + szFileExtension;
        }

        // The upload reads the temp copy rather than the uri. A failed copy stops before any DB
        // row or request exists.
        if (!Comm.copyFile(this, uri, szTmpFileName)) {
            Toast.makeText(this, R.string.open_file_error, Toast.LENGTH_LONG).show();
            return;
        }

        File tmpFile = new File(szTmpFileName);
        // Shows the copied file's size in bytes.
        Toast.makeText(this, String.valueOf(tmpFile.length()), Toast.LENGTH_LONG).show();

        ChatListDB db = new ChatListDB(this);

        // This id links the queue row, both JSON payloads and the HTTP item's key. SaveFileRet
        // later finds the stored message by it.
        long lSendRefID = Comm.getUniqueNumber(this);
        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<>();

        // Only the temp path is filled here. The video send puts its paths in the other string
        // slots.
        jsonFileList.add(JSONFile.CreateJSONFileItem(1, 0, "", "", szTmpFileName));

        String szJSONFileItem = "";
        if (jsonFileList.size() > 0) {
            szJSONFileItem = JSONFile.JSONFileItemToString(this, jsonFileList);
        }

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);

            // Full message body for the later Chat/SendChatMsg post, with MsgType 5 and CSFileName
            // holding the original display name. It is stored in the queue row, not sent now.
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            postDataParams.put(JK.JK_ToUserID, _lToUserID);
            postDataParams.put(JK.JK_FlowType, _FlowType);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_MsgType, 5);
            postDataParams.put(JK.JK_LocX, 0);
            postDataParams.put(JK.JK_LocY, 0);
            postDataParams.put(JK.JK_TextMsg, "");
            postDataParams.put(JK.JK_ImgWidth, 0);
            postDataParams.put(JK.JK_ImgHeight, 0);
            postDataParams.put(JK.JK_Duration, 0);
            postDataParams.put(JK.JK_BurnTime, 0L);
            postDataParams.put(JK.JK_FSFileName, "");
            postDataParams.put(JK.JK_CSFileName, szFileName);
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoSendDoc", e);

            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        // The row stores the temp path and its current length. By any later return in this method
        // the row already exists.
        ChatListAdapter.ChatListItem chatItem = db.addSendChatQueueDoc(_lChatAccHdrID,
                SharedPrefManager.getUserID(this),
                _lToUserID,
                _FlowType,
                lSendRefID,
                postDataParams.toString(),
                szJSONFileItem,
                szFileName,
                szTmpFileName,
                new File(szTmpFileName).length(),
                0L
        );

        // Small body for the upload itself: only the standard params, the SendRefID and how many
        // files follow.
        JSONObject postDataParams1;
        try {
            postDataParams1 = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams1);
            postDataParams1.put(JK.JK_SendRefID, lSendRefID);
            postDataParams1.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoSendDoc", e);

            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        String szLastConnURL = "Common/SaveFile";
        String szLastConnName = "SendChatMsg_File";

        clsApp gApp = (clsApp) getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams1, jsonFileList);
        httpURLItem.setKey(lSendRefID);
        // A false return only shows the controller's error text. The item is still added to the
        // list and the broadcast still goes out.
        if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }

        // Add sent message to list
        RecyclerView recyclerView = _recyclerView;
        ((ChatListAdapter) recyclerView.getAdapter()).addItem(chatItem);
        // Posted so the scroll runs after the RecyclerView has handled the new item, and it lands
        // at the end of the list.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                _recyclerView.smoothScrollToPosition(_recyclerView.getLayoutManager().getItemCount());
            }
        });

        // Broadcast: Update chat hdr in db
        Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
        // BCType 4 with the chat header id. The document and text sends carry no message db id,
        // unlike the video send.
        intent.putExtra("BCType", 4);
        intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
        gApp.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Sends a text message with MsgType 1. The text is encoded with EncUtil using the chat header
     * id, and that same encoded form is stored in the queue row.
     */
    private void DoSendMsg(String szText) {
        ChatListDB db = new ChatListDB(this);

        long lSendRefID = Comm.getUniqueNumber(this);

        // Must run before the URL fields are read below, since the branch after it depends on
        // _szTextURL and _nURLStartIndex.
        verifyText(szText);

        // URL position within the text is sent as LocX/LocY
        double dURLStartIndex = 0;
        double dURLLength = 0;

        // For example, a URL starting at index 6 that is 20 characters long gives LocX 6.0 and
        // LocY 20.0. Both are stored as doubles in the queue row too.
        if (_szTextURL.length() > 0) {
            dURLStartIndex = (double) _nURLStartIndex;
            dURLLength = (double) _szTextURL.length();
        }

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);

            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            postDataParams.put(JK.JK_ToUserID, _lToUserID);
            postDataParams.put(JK.JK_FlowType, _FlowType);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_MsgType, 1);
            postDataParams.put(JK.JK_LocX, dURLStartIndex);
            postDataParams.put(JK.JK_LocY, dURLLength);
            postDataParams.put(JK.JK_TextMsg, EncUtil.encodeMsg(szText, _lChatAccHdrID));
            postDataParams.put(JK.JK_ImgWidth, 0);
            postDataParams.put(JK.JK_ImgHeight, 0);
            postDataParams.put(JK.JK_Duration, 0);
            postDataParams.put(JK.JK_BurnTime, 0L);
            postDataParams.put(JK.JK_FSFileName, "");
            postDataParams.put(JK.JK_CSFileName, "");
            postDataParams.put(JK.JK_OriginUserID, 0);

        } catch (JSONException e) {
            Comm.AppendLog(this, "DoSendDoc", e);

            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        // Text has no file, so the file, thumbnail and size arguments are empty or 0. The row
        // carries MsgType 1 and the same LocX/LocY values sent in the JSON.
        db.addSendChatQueue(
                _lChatAccHdrID,
                SharedPrefManager.getUserID(this),
                _lToUserID,
                _FlowType,
                lSendRefID,
                1,
                postDataParams.toString(),
                "",
                EncUtil.encodeMsg(szText, _lChatAccHdrID),
                dURLStartIndex,
                dURLLength,
                "",
                "",
                "",
                0L,
                0L,
                0L,
                "",
                "",
                0L,
                0L,
                0L,
                0L,
                true
        );

        String szLastConnURL = "Chat/SendChatMsg";
        String szLastConnName = "SendChatMsg";
        clsApp gApp = (clsApp) getApplication();

        // Unlike the file sends, text goes straight to Chat/SendChatMsg with the full body. No
        // upload step happens, and SaveFileRet is not involved.
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
        httpURLItem.setKey(lSendRefID);

        if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }

        // Broadcast: Update chat hdr in db
        Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
        intent.putExtra("BCType", 4);
        intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
        gApp.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Same path as DoSendMsg but with MsgType 7 and no URL detection, so LocX and LocY are always
     * 0. Nothing is added to the RecyclerView here either.
     */
    private void DoSendHtml(String szText) {
        ChatListDB db = new ChatListDB(this);

        long lSendRefID = Comm.getUniqueNumber(this);

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);

            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            postDataParams.put(JK.JK_ToUserID, _lToUserID);
            postDataParams.put(JK.JK_FlowType, _FlowType);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_MsgType, 7);
            postDataParams.put(JK.JK_LocX, 0);
            postDataParams.put(JK.JK_LocY, 0);
            postDataParams.put(JK.JK_TextMsg, EncUtil.encodeMsg(szText, _lChatAccHdrID));
            postDataParams.put(JK.JK_ImgWidth, 0);
            postDataParams.put(JK.JK_ImgHeight, 0);
            postDataParams.put(JK.JK_Duration, 0);
            postDataParams.put(JK.JK_BurnTime, 0L);
            postDataParams.put(JK.JK_FSFileName, "");
            postDataParams.put(JK.JK_CSFileName, "");
            postDataParams.put(JK.JK_OriginUserID, 0);

        } catch (JSONException e) {
            Comm.AppendLog(this, "DoSendHtml", e);

            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        // MsgType 7 is passed both in the JSON and as the row's type argument, and the two must
        // agree.
        db.addSendChatQueue(
                _lChatAccHdrID,
                SharedPrefManager.getUserID(this),
                _lToUserID,
                _FlowType,
                lSendRefID,
                7,
                postDataParams.toString(),
                "",
                EncUtil.encodeMsg(szText, _lChatAccHdrID),
                0.0,
                0.0,
                "",
                "",
                "",
                0L,
                0L,
                0L,
                "",
                "",
                0L,
                0L,
                0L,
                0L,
                true
        );

        String szLastConnURL = "Chat/SendChatMsg";
        String szLastConnName = "SendChatMsg";
        clsApp gApp = (clsApp) getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
        httpURLItem.setKey(lSendRefID);

        if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }

        // Broadcast: Update chat hdr in db
        Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
        intent.putExtra("BCType", 4);
        intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
        gApp.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Static so it can run from the HTTP response path without an activity. It takes the
     * Common/SaveFile response, reads its SendRefID, fetches the message JSON the DB holds for
     * that id, and posts it to Chat/SendChatMsg under the same key.
     */
    public static void SaveFileRet(clsApp gApp, StringBuffer objResponse, String szLastConnNameRef) {
        try {
            JSONObject jsonObj = new JSONObject(objResponse.toString());

            ChatListDB db = new ChatListDB(gApp);
            // The lookup is keyed only by SendRefID, so the response must echo the value the
            // upload sent.
            String szJsonSendData = db.getUpdateSendFileChatMsgBySendRefID(jsonObj.getLong(JK.JK_SendRefID));
            long lSendRefID = jsonObj.getLong(JK.JK_SendRefID);
            JSONObject objJson = new JSONObject(szJsonSendData);

            // An empty stored string means nothing is left to send for this id, and the method
            // stops without a request.
            if (szJsonSendData.length() == 0) {
                return;
            }

            String szLastConnURL = "Chat/SendChatMsg", szLastConnName;

            // An empty name falls back to "SendChatMsg"; otherwise the caller's connection name is
            // passed through.
            if (szLastConnNameRef.length() == 0) {
                szLastConnName = "SendChatMsg";
            } else {
                szLastConnName = szLastConnNameRef;
            }

            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, objJson);
            httpURLItem.setKey(lSendRefID);

            if (!gApp._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(gApp, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            // Parse failures of either the response or the stored JSON end up here, are logged,
            // and send nothing.
            Comm.AppendLog(gApp, "SaveFileRet", e);

            Log.d("------", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sends a video with MsgType 4. A non-null uri is first copied to a temp file that keeps its
     * extension, and szFileName is then replaced by that path. A null uri means szFileName is
     * already a readable local path and szExt stays empty.
     */
    private void DoSendVideo(String szFileName, String szMsg, Uri uri) {
        String szExt = "";

        if (uri != null) {
            String szTmp = Comm.getFileExtension(this, uri);
            // Without an extension the video is rejected before any copy is made.
            if (szTmp.length() == 0) {
                Toast.makeText(this, R.string.chat_video_error, Toast.LENGTH_LONG).show();
                return;
            }

            szExt = "." + szTmp;
            szFileName = Comm.getTmpFilePath(this) + szExt;
            Comm.copyFile(this, uri, szFileName);
        }

        // Duration and thumbnail come from the local file. A null result stops the send before any
        // row or request exists.
        Comm.VideoInfo vi = Comm.getVideoInfo(this, szFileName);

        if (vi == null) {
            Toast.makeText(this, R.string.chat_video_error, Toast.LENGTH_LONG).show();
            return;
        }

        ChatListDB db = new ChatListDB(this);

        long lSendRefID = Comm.getUniqueNumber(this);
        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<>();

        // The thumbnail path and the video path go in the middle slots here, and the last slot is
        // empty.
        jsonFileList.add(JSONFile.CreateJSONFileItem(1, 0, vi._szTNFileName, szFileName, ""));

        String szJSONFileItem = "";
        if (jsonFileList.size() > 0) {
            szJSONFileItem = JSONFile.JSONFileItemToString(this, jsonFileList);
        }

        String szSaveMsg;
        // An empty caption is stored and sent as an empty string, not passed to the encoder.
        if (szMsg.length() == 0) {
            szSaveMsg = "";
        } else {
            szSaveMsg = EncUtil.encodeMsg(szMsg, _lChatAccHdrID);
        }

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);

            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            postDataParams.put(JK.JK_ToUserID, _lToUserID);
            postDataParams.put(JK.JK_FlowType, _FlowType);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_MsgType, 4);
            postDataParams.put(JK.JK_LocX, 0);
            postDataParams.put(JK.JK_LocY, 0);
            postDataParams.put(JK.JK_TextMsg, szSaveMsg);
            // A missing thumbnail rectangle sends width and height 0 instead of failing.
            postDataParams.put(JK.JK_ImgWidth, vi._rectTN == null ? 0 : vi._rectTN.width());
            postDataParams.put(JK.JK_ImgHeight, vi._rectTN == null ? 0 : vi._rectTN.height());
            postDataParams.put(JK.JK_Duration, vi._lDuration);
            postDataParams.put(JK.JK_BurnTime, 0L);
            // FSFileName carries the dotted extension, such as ".mp4". It is empty when no uri was
            // given.
            postDataParams.put(JK.JK_FSFileName, szExt);
            postDataParams.put(JK.JK_CSFileName, "");
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoSendVideo", e);

            Log.e("------", e.toString());
            e.printStackTrace();
            return;
        }

        // Sizes are read from disk now: the video file, and the thumbnail only when it has a path,
        // else 0. The row gets the same width, height and duration as the JSON.
        ChatListAdapter.ChatListItem chatItem = db.addSendChatQueueVideo(
                _lChatAccHdrID,
                SharedPrefManager.getUserID(this),
                _lToUserID,
                _FlowType,
                lSendRefID,
                postDataParams.toString(),
                szJSONFileItem,
                szSaveMsg,
                szFileName,
                szExt,
                new File(szFileName).length(),
                vi._szTNFileName,
                vi._szTNFileName.length() == 0 ? 0L : new File(vi._szTNFileName).length(),
                vi._rectTN == null ? 0L : vi._rectTN.width(),
                vi._rectTN == null ? 0L : vi._rectTN.height(),
                vi._lDuration,
                0L
        );

        // As in DoSendDoc, the upload body holds only the SendRefID and file count, and the
        // message body waits in the queue row for SaveFileRet.
        JSONObject postDataParams1;
        try {
            postDataParams1 = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams1);
            postDataParams1.put(JK.JK_SendRefID, lSendRefID);
            postDataParams1.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoSendVideo", e);

            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        String szLastConnURL = "Common/SaveFile";
        String szLastConnName = "SendChatMsg_File";

        clsApp gApp = (clsApp) getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false,
                szLastConnURL, postDataParams1, jsonFileList);
        httpURLItem.setKey(lSendRefID);

        if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }

        // Add sent message to list
        RecyclerView recyclerView = _recyclerView;
        ((ChatListAdapter) recyclerView.getAdapter()).addItem(chatItem);
        // Deferred through post so the new item is laid out before scrolling to the end.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                _recyclerView.smoothScrollToPosition(_recyclerView.getLayoutManager().getItemCount());
            }
        });

        // Broadcast: Update chat hdr in db
        Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
        intent.putExtra("BCType", 4);
        intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
        // Unlike the other sends, this broadcast also names the new row through the db id returned
        // by addSendChatQueueVideo.
        intent.putExtra("MsgDBid", chatItem._dbid);
        gApp.getApplicationContext().sendBroadcast(intent);
    }

    /*
     * Handles taps and server pushes for one chat conversation. DoItemSelected picks an action from
     * the message type: it opens images, video, web content or a map, copies documents to Downloads
     * and opens them, or plays voice clips. Voice playback goes through PlayVoice, which owns the
     * single MediaPlayer, starts a progress timer through DoVoicePlayAnimation, and holds the
     * proximity sensor and wake lock while a clip plays. onSensorChanged reloads the clip on the
     * earpiece or speaker stream at the same position. The static do* methods apply JSON pushes to
     * ChatListDB first, then to the adapter of the activity passed in, if there is one.
     */

    /**
     * nClickType 1 only refreshes the menu. Otherwise the action follows _nMsgType: 2 image, 3
     * voice, 4 video, 5 document, 6 location, 7 HTML; other types do nothing. For voice, nType is
     * the start offset in ms.
     */
    public void DoItemSelected(ChatListItem item, int nClickType, int nType)
    {
		if(nClickType == 1)
			invalidateOptionsMenu();
		else if(item._nMsgType == 2) {             // image
			// An empty full-size token is treated as a deleted file: a toast is shown and nothing
			// opens.
			if(item._szFSFileToken.length() == 0) {

				String szErrMsg = String.format(getResources().getString(R.string.error_url_file_already_deleted));
				Toast.makeText(this, szErrMsg, Toast.LENGTH_LONG).show();
				return;
			}
			Intent myIntent = new Intent(this, TouchImgViewActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("szImgUrlTN", item._szTNFileToken);
			bundle.putString("szImgUrlFS", item._szFSFileToken);
			bundle.putString("szImgUrlCS", item._szCSFileToken);

			bundle.putString("Folder", Storage.getChatImgDir(this));
			_chatItemImage = item;
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 49);
			Log.d("--->", "startActivity");
		}
		else if(item._nMsgType == 3) {             // voice
			// Type 0 always calls PlayVoice, so a tap on the playing clip stops it and a tap on
			// another clip switches to it.
			if(nClickType == 0){
                // Play voice
				PlayVoice(item, nType, false);

			}else if(nClickType == 2){
				// Acts only while some clip is playing; bPlay true restarts the tapped clip even
				// when it is the one already playing.
				if(mediaPlayer != null) {
					PlayVoice(item, nType, true);
				}

			}else if(nClickType == 3){

				// Acts only while some clip is playing; with bPlay false, the clip that is playing
				// stops and any other clip replaces it.
				if(mediaPlayer != null) {
					PlayVoice(item, nType, false);
				}
			}

		}else if(item._nMsgType == 4) { /*************************** Video play *****************/
			// Video preview is given the file token and size, with an empty file name.
			Intent intent = new Intent(this, PreviewVideoActivity.class);
			intent.putExtra("FileToken", item._szFSFileToken);
			intent.putExtra("FileSize", item._lSizeFS);

			intent.putExtra("FolderName", Storage.getChatVideoDir(this));
			intent.putExtra("FileName", "");

			intent.putExtra("PictureVideo", CameraVideoActivity.PREVIEW_FULL_VIDEO);
			intent.putExtra("Rotation", 0);
			intent.putExtra("NeedMsg", false);

			startActivity(intent);

		}else if(item._nMsgType == 5) { /*************************** Document play *****************/
			// Reads the downloaded copy under its CS token; nothing happens if it is not on disk
			// yet.
			File myFile = new File(Storage.getChatDocDir(this), item._szCSFileToken);
			if(!myFile.exists())
				return;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The runtime check applies only from Android M; below that the copy goes ahead
				// directly.
				if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
					_sel_item = item;
					_sel_nClickType = nClickType;
					_sel_nType = nType;
					requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 102);
					return;
				}
			}
			File file = null;
			try {
				String szFileName;
				// The Downloads name is the stored file name, or the message text when that is
				// empty.
				if (item._szCSFileName.length() > 0)
					szFileName = item._szCSFileName;
				else
					szFileName = item._szMsg;

				File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				file = new File(downloadDir, szFileName);
				// The canonical comparison rejects names that resolve outside Downloads, such as
				// "../x". The trailing separator also stops a sibling folder whose name only
				// begins with the Downloads name from passing.
				if(!file.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator))
					throw new IOException("Invalid file name: " + szFileName);
				// An older file of the same name is replaced.
				if(file.exists())
					file.delete();

				Comm.copyFile(myFile, file);

			} catch (Exception e) {
				Comm.AppendLog(this, "DoItemSelected", e);
				e.printStackTrace();

				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				return;
			}
			// Opening is tried separately, so a failure here shows open_file_error rather than the
			// exception text.
			try {
				FileOpen.openFile(this, file);

			} catch (Exception e) {
				Toast.makeText(this, R.string.open_file_error, Toast.LENGTH_LONG).show();
				Comm.AppendLog(this, "DoItemSelected", e);
				e.printStackTrace();
			}
		}else if(item._nMsgType == 6){             // location
			// Sends _locX then _locY as the destination pair in a maps ACTION_VIEW intent.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?daddr="+
							String.valueOf(item._locX)+","+String.valueOf(item._locY)));
			startActivity(intent);

		}else if(item._nMsgType == 7){             // html
        	// HTML is sent with the message body itself, the message id and an empty URL.
        	Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("html", item._szMsg);
        	intent.putExtra("lChatMsgID", item._lChatMsgID);
			intent.putExtra("URL", "");

			startActivity(intent);
		}
    }

	/**
	 * With bEnd false, a timer fires first after 500 ms, then every 200 ms, refreshing the item
	 * with state 2 and the player position. With bEnd true, it cancels the timer and refreshes
	 * _chatItemVoice with state 1 and position 0, ignoring the item argument.
	 */
	private void DoVoicePlayAnimation(final ChatListItem item, boolean bEnd)
	{
		final RecyclerView recyclerView = _recyclerView;
		if(bEnd) {

			// Must run before the fields are nulled; nulling the handler also makes a run already
			// in flight skip its refresh and repost.
			_handleAudioPlayTimer.removeCallbacks(_runnableAudioPlayTimer);
			final ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();
			chatListAdapter.refreshAudioItem(_chatItemVoice, 1, 0);

			_handleAudioPlayTimer = null;
			_runnableAudioPlayTimer = null;
			_chatItemVoice = null;

		}else {
			final ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();
			_handleAudioPlayTimer = new Handler();
			_runnableAudioPlayTimer = new Runnable() {
				private int nFrame = 0;

				@Override
				public void run() {
					nFrame++;
					if (_handleAudioPlayTimer != null) {
						chatListAdapter.refreshAudioItem(item, 2, mediaPlayer.getCurrentPosition());

					}
					if (_handleAudioPlayTimer != null)
						_handleAudioPlayTimer.postDelayed(this, 200);
				}
			};
			_handleAudioPlayTimer.postDelayed(_runnableAudioPlayTimer, 500);
		}
	}

	/**
	 * nPosition is the start offset in ms; bPlay true forces playback even when this clip is
	 * already playing.
	 */
	private void PlayVoice(final ChatListItem item, int nPosition, boolean bPlay)
	{
		_szVoiceUrl = Storage.getChatVoiceDir(this) + "/" + item._szFSFileToken;
		File f = new File(_szVoiceUrl);
		if(!f.exists())
			return;
		
		// A recording in progress turns this call into a no-op.
		if(mediaRecorder != null)
			return;
		
		// Any current clip is fully torn down (timer, player, sensor, lock) before a new one
		// starts. For the same DB id with bPlay false, this teardown is the whole effect, so a
		// second tap stops the clip.
		if(mediaPlayer != null) {
			DoVoicePlayAnimation(item, true);

			mediaPlayer.stop();
			mediaPlayer.release();
            
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(_me);
            }
            if(_wakeLock != null) {
            	if(_wakeLock.isHeld()) {
            		_wakeLock.release();
            	}
            }
			mediaPlayer = null;
			if(_lPlayVoiceDBID == item._dbid && !bPlay) {
				return;
			}
		}
		mediaPlayer = new MediaPlayer();
		// On completion it releases the sensor and lock and ends the animation. Only when the clip
		// came from another user does it then play the adapter's next voice item from 0 with bPlay
		// true.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp)
			{
				Log.d("------", "onCompletion");
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(_me);
                }
                if(_wakeLock != null) {
                	if(_wakeLock.isHeld()) {
                		_wakeLock.release();
                	}
                }
				// Captured first because DoVoicePlayAnimation clears _chatItemVoice.
				ChatListItem oldChatListItem = _chatItemVoice;
				DoVoicePlayAnimation(_chatItemVoice, true);

				_lPlayVoiceDBID = 0;
				mediaPlayer.release();
				mediaPlayer = null;

				if(oldChatListItem._lFromUserID != SharedPrefManager.getUserID(_me)) {
					RecyclerView recyclerView = _recyclerView;
					ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();

					_chatItemVoice = chatListAdapter.getNextPlayVoiceItem(oldChatListItem);
					if(_chatItemVoice != null)
						PlayVoice(_chatItemVoice, 0, true);
				}
				else {
					_chatItemVoice = null;
				}
			}
		});
		try {
			// Far (the state left by earlier sensor readings) uses the speaker music stream; near
			// uses the voice-call stream.
			if(_bSensorPreviousFar)
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			else
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

			final ChatListAdapter adapter = (ChatListAdapter) _recyclerView.getAdapter();
			mediaPlayer.setDataSource(_szVoiceUrl);
			mediaPlayer.prepare();

			// Starts over when under 200 ms would remain. Example: duration 1000 and offset 900
			// gives 1000 < 1100, so it seeks to 0; offset 500 seeks to 500.
			if(item._lDuration < nPosition + 200)	// Avoid small voice(duration is so small)
				mediaPlayer.seekTo(0);
			else
				mediaPlayer.seekTo(nPosition);

			mediaPlayer.start();
			// Both flags reset, so the first near reading is ignored and the first far reading
			// switches to the speaker.
			_bSensorProcess = false;
			_bSensorPreviousFar = false;
			
            if (mSensorManager != null) {
                mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if(_wakeLock != null)
            	if(!_wakeLock.isHeld()) {
            		_wakeLock.acquire();
            	}
		} catch (IOException e) {
			mediaPlayer.release();
			mediaPlayer = null;

			Comm.AppendLog(this, "PlayVoice", e);
			Log.e("-----IOException-", e.getMessage());
			e.printStackTrace();

			return;
		}
		// Recorded only after a successful start.
		_chatItemVoice = item;
		_lPlayVoiceDBID = item._dbid;
		_lPlayVoiceMsgID = item._lChatMsgID;
		DoVoicePlayAnimation(_chatItemVoice, false);

		// 100 ms later, marks the clip read locally. If the DB returns unsaved voice-read IDs, it
		// updates the adapter and posts them to Chat/DeleteVoiceReadRec through the app's
		// HttpURLCtrl. _lPlayVoiceMsgID is read when this runs, not when it is scheduled.
		Handler h1 = new Handler();
		h1.postDelayed(new Runnable() {
			@Override
			public void run() {
				ChatListDB chatListDB = new ChatListDB(_me);
				
				chatListDB.markVoiceMyRead(_lPlayVoiceMsgID);
				String szlistChatMsgID = chatListDB.getVoiceUnSaveID();
				if(szlistChatMsgID.length() == 0)       // nothing left to report to the server
					return;
				
		        RecyclerView recyclerView = _recyclerView;
				ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();
				chatListAdapter.setReadMyVoice(_lPlayVoiceMsgID);
		        
				JSONObject postDataParams = null;
				try {
					postDataParams = new JSONObject();
					Comm.putStandardDataParams(_me, postDataParams);
					postDataParams.put(JK.JK_ChatMsgID, 	szlistChatMsgID);

				} catch (JSONException e) {
					
					Comm.AppendLog(_me, "PlayVoice", e);
					Log.d("------", e.toString());
					e.printStackTrace();
					
					return;
				}
				
				String szLastConnURL = "Chat/DeleteVoiceReadRec";
				String szLastConnName = "DeleteVoiceReadRec";
				
		        clsApp gApp = (clsApp)_me.getApplication();
				HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
				((clsApp)_me.getApplication())._httpURLCtrl.run(httpURLItem);
				
			}
		}, 100);
		
	}
	
    @Override
	public void onSensorChanged(SensorEvent event) {
		do
		{
			if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
				break;
			}
			if (_bSensorProcess)
				break;

			_bSensorProcess = true;

			// Readings from -4 to 4 count as near. Example: 0 is near, 5 is far.
			if (event.values[0] >= -4 && event.values[0] <= 4)
			{
				// near
				if (!_bSensorPreviousFar) {
					_bSensorProcess = false;
					break;
				}

				_bSensorPreviousFar = false;
				try {
					Log.d("---> ", "near 2");
					int nPosition;

					// Near keeps the same player: it reloads it on the voice-call stream at the
					// saved position and drops keep-screen-on.
					nPosition = mediaPlayer.getCurrentPosition();
					mediaPlayer.stop();
					mediaPlayer.reset();

					getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					mediaPlayer.setDataSource(_szVoiceUrl);
					mediaPlayer.prepare();
					mediaPlayer.seekTo(nPosition);

					mediaPlayer.start();

				} catch (IOException e) {
					Comm.AppendLog(this, "onSensorChanged", e);
					Log.e("-----IOException-", e.getMessage());
					e.printStackTrace();
				}
			} else {
				// far
				if (_bSensorPreviousFar) {
					_bSensorProcess = false;
					break;
				}

				_bSensorPreviousFar = true;
				try {
					int nPosition = mediaPlayer.getCurrentPosition();
					mediaPlayer.stop();
					// Far replaces the player, so it sets keep-screen-on and attaches a completion
					// listener that matches PlayVoice's.
					mediaPlayer.release();

					getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							Log.d("------", "onCompletion");
							ChatListItem oldChatListItem = _chatItemVoice;

							if (mSensorManager != null) {
								mSensorManager.unregisterListener(_me);
							}
							if (_wakeLock != null) {
								if (_wakeLock.isHeld()) {
									_wakeLock.release();
								}
							}
							DoVoicePlayAnimation(_chatItemVoice, true);

							_lPlayVoiceDBID = 0;
							mediaPlayer.release();
							mediaPlayer = null;
							
				            if(oldChatListItem._lFromUserID != SharedPrefManager.getUserID(_me)) {
				                RecyclerView recyclerView = _recyclerView;
				                ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();

								_chatItemVoice = chatListAdapter.getNextPlayVoiceItem(oldChatListItem);
								if(_chatItemVoice != null)
				                    PlayVoice(_chatItemVoice, 0, true);
							}else {
								_chatItemVoice = null;
							}
						}
					});
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setDataSource(_szVoiceUrl);
					mediaPlayer.prepare();
					mediaPlayer.seekTo(nPosition);

					mediaPlayer.start();

				} catch (IOException e) {
					Comm.AppendLog(this, "onSensorChanged", e);
					Log.e("-----IOException-", e.getMessage());
					e.printStackTrace();
				}
			}
			// Reached after either branch, including after a caught IOException, so the guard
			// always clears.
			_bSensorProcess = false;
		} while (false);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * JK_AllRead 1 marks all as read, otherwise only my read. A parse failure logs, shows a toast
	 * and changes nothing. The DB is updated even without an activity.
	 */
	public static void doVoiceRead(Context me, ChatListActivity _me, JSONObject jsonObj)
	{
		String szChatMsgID;
		
		boolean bAllRead;
	
	    try {
			szChatMsgID = jsonObj.getString(JK.JK_ChatMsgID);
			bAllRead = jsonObj.getInt(JK.JK_AllRead) == 1;

	    } catch (JSONException e) {
	    	Comm.AppendLog(me, "doVoiceRead", e);
			Toast.makeText(me, e.toString(), Toast.LENGTH_LONG).show();
	        Log.e("------JSONException", e.toString());

	        return;
	    }

	    ChatListDB db = new ChatListDB(me);
		if(bAllRead)
			db.updateVoiceAllRead(szChatMsgID);
		else
			db.updateVoiceMyRead(szChatMsgID);
	       
		if(_me == null)
			return;
		
	    RecyclerView recyclerView = _me._recyclerView;
   		if(recyclerView.getAdapter() == null)
   			return;

		// the ID list is put into SQL as is, so it may only hold numbers
		if(!szChatMsgID.matches("[0-9,\\s]*"))
			return;
   			    
		// The rows reread after the update are given to setReadVoice to redraw them.
		String selectQuery = "Select * from TblChatMsg WHERE ChatMsgID IN (" + szChatMsgID +") ";

		List<ChatListItem> listChatItem = db.getChat(selectQuery);
		Comm.AppendLog(me, "doVoiceRead", "size: " + String.valueOf(listChatItem.size()));

		ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();

		chatListAdapter.setReadVoice(listChatItem);
	}

	/**
	 * Deletes the comma-separated IDs in the DB in one call, then updates the list one ID at a
	 * time. Empty pieces are skipped, so "12,,15" handles 12 and 15. With a null activity, only
	 * the DB changes.
	 */
	public static void doDeleteChatMsgAll(Context me, ChatListActivity _me, JSONObject jsonObj)
	{
		String szChatMsgID;
		long lDelUserID;

	    try {
			szChatMsgID = jsonObj.getString(JK.JK_ChatMsgID);
			lDelUserID = jsonObj.getLong(JK.JK_DelUserID);

	    } catch (JSONException e) {
	    	Comm.AppendLog(me, "doDeleteChatMsgAll", e);
			Toast.makeText(me, e.toString(), Toast.LENGTH_LONG).show();
	        Log.e("------JSONException", e.toString());

	        return;
	    }

		long nChatMsgID;
		ChatListDB db = new ChatListDB(me);

		db.deleteMesssage(szChatMsgID, lDelUserID);
		String[] aryID = szChatMsgID.split(",");
		for(int i=0; i<aryID.length; i++) {

			if (aryID[i].length() > 0) {
				// trim accepts spaced lists such as "12, 15".
				nChatMsgID = Long.valueOf(aryID[i].trim());

			}else
				continue;

			if(_me == null)
				continue;

		    List<ChatListItem> chatList;
		    chatList = db.getChat("select * from TblChatMsg where ChatMsgID=" + nChatMsgID);

		    RecyclerView recyclerView = _me._recyclerView;
			ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();

			// A row still found after deleteMesssage goes to setDelete to be redrawn; a row no
			// longer found is removed from the list by ID.
			if(chatList.size() > 0)
				chatListAdapter.setDelete(chatList);
			else
				chatListAdapter.removeItem(nChatMsgID);

			_me.invalidateOptionsMenu();
		}
	}
	
	/**
	 * Both IDs must parse as longs, or nothing changes. The DB call returns an item that
	 * clearAllItem uses for the list; the DB is cleared even without an activity.
	 */
	public static void doClearChatMsg(Context me, ChatListActivity _me, JSONObject jsonObj)
	{
		Long lChatMsgID;
		Long lChatAccHdrID;

	    try {
			lChatMsgID = jsonObj.getLong(JK.JK_ChatMsgID);
			lChatAccHdrID = jsonObj.getLong(JK.JK_ChatAccHdrID);

	    } catch (JSONException e) {
	    	Comm.AppendLog(me, "doClearChatMsg", e);
			Toast.makeText(me, e.toString(), Toast.LENGTH_LONG).show();
	        Log.e("------JSONException", e.toString());

	        return;
	    }

		ChatListDB db = new ChatListDB(me);
		ChatListItem chatListItem = db.deleteAndClearChatMsg(lChatAccHdrID, lChatMsgID);

		if(_me == null)
			return;

		RecyclerView recyclerView = _me._recyclerView;
		ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();
		chatListAdapter.clearAllItem(chatListItem);
		_me.invalidateOptionsMenu();
	}

    /*
     * Processes one received chat message: it loads the message row and its chat header from
     * ChatListDB, may queue a download of a missing voice file, and then takes one of two paths. If an
     * awake ChatListActivity is showing that header, it updates the list, plays a sound, records the
     * read time and broadcasts a refresh. Otherwise it queues a SignalRService.NotifyItem on the
     * shared clsApp list. The public fields of the activity instance are the shared state:
     * DoNotification reads them to decide which path to take.
     */

    /**
     * Returns true when it exits early or after marking the message read on screen, and false
     * after queueing a notification or when the payload cannot be parsed; a null me always means
     * the chat is not on screen.
     */
    public static boolean DoNotification(Context contxt, clsApp gApp, long lChatAccHdrID, long lChatMsgID, ChatListActivity me, JSONObject jsonObj) {
        boolean bAtChatScreen;
        if (me == null) {
            bAtChatScreen = false;
        } else {
            bAtChatScreen = me._lChatAccHdrID == lChatAccHdrID || me._lParentChatAccHdrID == lChatAccHdrID;
        }

        ChatListDB cDB = new ChatListDB(contxt);

        String szQuery = "Select * from TblChatMsg WHERE ChatMsgID=" + lChatMsgID + " ";
        // Takes the first row of the query, so the message must already be stored under
        // lChatMsgID.
        ChatListAdapter.ChatListItem _chatListItem = (ChatListAdapter.ChatListItem) cDB.getChat(szQuery).get(0);

        ChatListDB.ChatAccHdrItem ii = cDB.getChatAccHdrByID(lChatAccHdrID);
        // Messages for an unknown header stop here, with no download and no notification.
        if (ii == null) {
            return true;
        }

        // Message type 3 is a voice message
        if (_chatListItem._nMsgType == 3
                && _chatListItem._lChatMsgID != Long.MAX_VALUE
        ) {
            // The local voice file is the message's file token inside the voice directory, so an
            // existing file is never downloaded again.
            File voiceFile = new File(Storage.getChatVoiceDir(contxt) + "/" + _chatListItem._szFSFileToken);
            if (!voiceFile.exists()) { // file not exist, do download
                ChatListDB.ChatAccHdrItem hi = cDB.getChatAccHdrByID(lChatAccHdrID);
                // Only headers of type 1, or headers with at most 6 detail rows, get an automatic
                // download; for example, a header with _nTotalDtl 7 and another type is skipped.
                if (hi._ChatAccType == 1 || hi._nTotalDtl <= 6) {
                    // When the chat is on screen, this download is skipped; the call passes the
                    // voice directory as the target and null for the remaining arguments.
                    if (!bAtChatScreen && gApp._downloadImgCtl != null && _chatListItem != null && _chatListItem._szFSFileToken != null) {
                        String szLocalFileName = Storage.getChatVoiceDir(contxt);
                        gApp._downloadImgCtl.addDownload(_chatListItem._szFSFileToken,
                                szLocalFileName,
                                null,
                                null,
                                null,
                                null,
                                null);
                    }
                }
            }
        }

        if (bAtChatScreen) {

            RecyclerView recyclerView = me._recyclerView;
            ChatListAdapter adapter;
            if (recyclerView == null) {
                return true;
            } else {
                adapter = (ChatListAdapter) recyclerView.getAdapter();
                if (adapter == null) {
                    return true;
                }

                // updateItem reports whether the updated item is now the newest, which decides
                // whether to auto-scroll or show the new-message indicator.
                boolean bLatestMsg = adapter.updateItem(_chatListItem, true);

                if (bLatestMsg) {
                    me._ivNewMsg.setVisibility(View.GONE);
                    // Posting defers the scroll until the RecyclerView has processed the update,
                    // so the item count already includes the new row.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.smoothScrollToPosition(recyclerView.getLayoutManager().getItemCount());
                        }
                    });
                } else {
                    me._ivNewMsg.setVisibility(View.VISIBLE);
                }

                // Play the receive sound only while the screen is awake
                if (!me._bSleep) {
                   Comm.playResourceSound(me, R.raw.chat_recv_msg);
                }
            }
        }
        // When the chat is open and awake, mark the message as read instead of notifying
        if (bAtChatScreen && !me._bSleep) {

            // Entered only when the chat is on screen and awake; a sleeping open chat falls
            // through and gets a notification instead.
            JSONObject jj = jsonObj;

            long lSvrCreateTime = 0;
            JSONArray jjListOfMsg;
            try {
                jjListOfMsg = jj.getJSONArray(JK.JK_ListOfMsg);
                JSONObject jjMsg = jjListOfMsg.getJSONObject(0);
                // The read time is the server creation time of the first entry in ListOfMsg; a
                // missing key or array returns false before anything is marked read.
                lSvrCreateTime = jjMsg.getLong(JK.JK_SvrCreateTime);
            } catch (JSONException e) {
                return false;
            }

            cDB.updateMyReadTime(lChatAccHdrID, 0L, lSvrCreateTime);

            DoChatMsgAction(contxt, gApp, 3L, lChatAccHdrID,  0L);

            // BCType 1 with header ID 0 tells any listener for this action to refresh its chat
            // data.
            Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
            intent.putExtra("BCType", 1);
            intent.putExtra("ChatAccHdrID", 0L);
            gApp.getApplicationContext().sendBroadcast(intent);
            return true;
        }

        // Reached when no awake screen shows this chat; the action code differs from the on-screen
        // path.
        DoChatMsgAction(contxt, gApp, 1L, lChatAccHdrID,  0L);

        String szMsg = ChatAccAdapter.getMsgDisp(contxt, _chatListItem);

        String szChatAccHdrID = String.valueOf(lChatAccHdrID);

        boolean bMyOnlyChat;

        // Checking whether is Own Chat or not
        List<ChatListDB.ChatAccMeHdrItem> listChatAccMeHdrItem = cDB.getChatAccMeHdrByHdrID(lChatAccHdrID);
        // Exactly one ChatAccMe row is required: zero or several rows end here without a
        // notification, and only the log tags differ.
        if (listChatAccMeHdrItem.size() == 0) {
            Comm.AppendLog(gApp, "DoNotification", "ChatListActivity 22");
            Log.e("---> DoNotification", "NTF_TYPE_CHAT_RECV_MSG -> listChatAccMeHdrItem.size()==1");
            return true;
        }
        else if(listChatAccMeHdrItem.size()>1){
            Comm.AppendLog(gApp, "DoNotification", "ChatListActivity 23");
            Log.e("---> DoNotification", "NTF_TYPE_CHAT_RECV_MSG -> listChatAccMeHdrItem.size()>1");
            return true;
        }else{
            if (listChatAccMeHdrItem.get(0)._bMuteNotify) {
                Comm.AppendLog(gApp, "DoNotification", "ChatListActivity 24");
                return true;
            }

            // A non-empty private code marks the chat as private, which switches the notification
            // to the alias title and a fixed body.
            if (listChatAccMeHdrItem.get(0)._szPrivateCodes.length() == 0) {
                bMyOnlyChat = false;
            } else {
                bMyOnlyChat = true;
            }
        }

        if (!bMyOnlyChat){
            ChatListDB lDB = new ChatListDB(contxt);
            // The query filters on one header ID, so listItem holds at most that header, excluding
            // deleted ones.
            String szHdrQuery = "select * from TblChatAccHdr where  ChatAccHdrID =" + szChatAccHdrID + " AND DeleteTime=0 order by LastMsgSvrTime desc;";
            List<ChatListDB.ChatAccHdrItem> listItem = lDB.getChatAccHdrList(szHdrQuery);
            List<ChatListDB.PostChatMemberDtl> listPostChatMemberDtl = lDB.getPostChatMemberDtlList(szChatAccHdrID);
            List<ChatListDB.PostChatMemberDtl> listPostChatChat = lDB.getSiblingChatAccDtlByHdrID(szChatAccHdrID);

            for (int i = 0; i < listItem.size(); i++) {
                // Child headers get the member's user name appended, for example "A" becomes "A -
                // B", and a non-empty member thumbnail token replaces the file token.
                if (listItem.get(i)._lChatAccHdrParentID != 0) {
                    if (listPostChatMemberDtl != null) {
                        for (int p = 0; p < listPostChatMemberDtl.size(); p++) {
                            if (listItem.get(i)._lChatAccHdrID== listPostChatMemberDtl.get(p)._lChatAccHdrID) {
                                listItem.get(i)._szChatAccHdrName = listItem.get(i)._szChatAccHdrName + " - " + listPostChatMemberDtl.get(p)._szUserName;
                                String szTNToken = listPostChatMemberDtl.get(p)._szTNFileToken;
                                if (szTNToken.length() > 0) {
                                    listItem.get(i)._szFSFileToken = szTNToken;
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // Top-level headers of type 1 take the sibling's phone user name when it is
                    // set, else the user name, along with the sibling's thumbnail token.
                    if(listItem.get(i)._ChatAccType == 1){
                        if(listPostChatChat != null){
                            for(int q=0;q < listPostChatChat.size();q++){
                                if(listItem.get(i)._lChatAccHdrID == listPostChatChat.get(q)._lChatAccHdrID){
                                    if(listPostChatChat.get(q)._szPhoneUserName == null){
                                        listItem.get(i)._szChatAccHdrName = listPostChatChat.get(q)._szUserName;
                                    }else{
                                        listItem.get(i)._szChatAccHdrName = listPostChatChat.get(q)._szPhoneUserName;
                                    }
                                    listItem.get(i)._szTNFileToken = listPostChatChat.get(q)._szTNFileToken;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            SignalRService.NotifyItem fcmSvc = new SignalRService.NotifyItem();
            fcmSvc.nType = 14;
            fcmSvc.lHdrID = lChatAccHdrID;
            fcmSvc.lDtlID = 0;
            // The title comes from the first, and only, header row, after the renaming above.
            fcmSvc.szTitle = listItem.get(0)._szChatAccHdrName;
            fcmSvc.szBody = szMsg;
            fcmSvc.szLogo = "";
            fcmSvc.bMute = false;
            gApp._listNotifyItem.add(fcmSvc);

            // The refresh broadcast is skipped when the activity shows this header or its parent
            // but is asleep, since that screen is already updating its own list.
            if ((me == null) || (me != null && me._lChatAccHdrID != lChatAccHdrID && me._lParentChatAccHdrID != lChatAccHdrID)) {
                Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
                intent.putExtra("BCType", 1);
                intent.putExtra("ChatAccHdrID", 0L);
                gApp.getApplicationContext().sendBroadcast(intent);
            }
        }else{
            SignalRService.NotifyItem fcmSvc = new SignalRService.NotifyItem();
            fcmSvc.nType = 14;
            fcmSvc.lHdrID = lChatAccHdrID;
            fcmSvc.lDtlID = 0;
            fcmSvc.szTitle = listChatAccMeHdrItem.get(0)._szPrivateAlias;
            // Private chats show a fixed resource string instead of the message text, so the
            // content of the message is not shown in the notification.
            fcmSvc.szBody = contxt.getResources().getString(R.string.chat_acc_disp_image);
            fcmSvc.szLogo = "";
            fcmSvc.bMute = false;
            gApp._listNotifyItem.add(fcmSvc);
        }

        // Both notification branches end here, after adding their item to _listNotifyItem.
        return false;
    }

    /*
     * Handles server replies for the chat screen. A static callback receives the request item and the
     * reply body, and branches on the request's function name. Each branch updates the local
     * ChatListDB or UserDB tables. When the open ChatListActivity shows the affected chat, it also
     * updates that screen. It then broadcasts "TOKEN_BROADCAST_UPDATE_DB_CHAT" with a BCType so other
     * screens reload. The activity's ID and flow fields are shared state that the callback both reads
     * and rewrites, and `me` may be null when no chat screen is passed in.
     */
    /*
     * Chat screen whose chat IDs, flow type, loading flag and list view are read and changed by the
     * static reply handler below.
     */

	/*
	 *	收到 Server 回應後會還的地方
	 */
	public static void DoHttpURLConnectionResponseListener(final HttpURLCtrl.HttpURLItem httpURLItem, final Context context, clsApp gApp, ChatListActivity me, final StringBuffer objResponse) {
		// DoError turns the body into an ErrorRespone when it is a server error. An error whose
		// _lSendRefID is 0 ends handling here, after closing the rename dialog or ending the
		// message page's loading if that was the request. An error tied to a sent message falls
		// through so the SendChatMsg branch can settle the pending row.
		String szRespone=objResponse.toString();
		HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(context, szRespone);
		if (er != null) {
			if (er._lSendRefID == 0) {
				if (httpURLItem._szFunc.equals("ChatAccDtlChangeGroupDispName")) {
                	if (me != null)
                		me._dlgDialog.cancel();
    			} else if (httpURLItem._szFunc.equals("GetChatMsgList") && me != null && me._lChatAccHdrID == httpURLItem._lPassingID) {
    				me._pg.setVisibility(View.GONE);
    				me._bSvrLoading = false;
    			}
    			return;
			}
		}
		JSONObject jsonObj = null;
		try {
			// 讀到錯誤的 er 不能在放 return
			if (er == null) {
				// A body starting with "[" is parsed only so that malformed JSON raises
				// JSONException; jsonObj stays null in that case.
				if (szRespone.startsWith("["))
					new JSONArray(szRespone);
				else
					jsonObj = new JSONObject(szRespone);
			}

			// A GetChatMsgList reply carries one page of messages plus stop points; the stop
			// points are stored before the messages.
			if (httpURLItem._szFunc.equals("GetChatMsgList")) {
				JSONArray jsonAryMsg = jsonObj.getJSONArray(JK.JK_ChatMsg);
				JSONArray jsonAryStopPoint = jsonObj.getJSONArray(JK.JK_ListOfStopPoint);
				ChatListDB db = new ChatListDB(context);
				Long noUserID=0L;
				if (jsonAryStopPoint.length() > 0)
					db.addChatStopPoint(jsonAryStopPoint);

				if (jsonAryMsg.length() > 0) {
					// The chat ID is taken from the first message, so the page is treated as
					// belonging to one chat.
					long lChatAccHdrID = jsonAryMsg.getJSONObject(0).getLong(JK.JK_ChatAccHdrID);
					db.addChatJSONAry(jsonAryMsg,null);
					// 後央伺服器可以用旗標判斷是否把資料都押完了
					if (jsonObj.getBoolean(JK.JK_LoadEnd)) {
						// The newest stored message of the chat decides the stop point: one is
						// added unless its message type is 21, 22 or 25.
						String query = "SELECT  * FROM TblChatMsg WHERE ChatAccHdrID=" + lChatAccHdrID + " ";
						query = query + " order by ChatMsgID desc,dbid desc limit 1;";
						List<ChatListAdapter.ChatListItem> chatListItem = db.getChat(query);
						int nIndex=chatListItem.size()-1;
						if ((chatListItem.get(nIndex)._nMsgType != 21 && chatListItem.get(nIndex)._nMsgType != 22) && chatListItem.get(nIndex)._nMsgType != 25)
							db.addChatStopPoint(lChatAccHdrID);
					}

					// Distinct positive sender IDs are collected. Senders 5, 5, 0 and 7 give [5,
					// 7], and getLostUser keeps those absent from the user table for download.
					List<Long> fromUserID=new ArrayList<>();
					// 收集發訊者,下載 TblUser 沒有的使用者
					for (int i = 0; i < jsonAryMsg.length(); i++) {
						JSONObject jsonObjChatMsg = jsonAryMsg.getJSONObject(i);
						long FromUserID = jsonObjChatMsg.getLong(JK.JK_FromUserID);
						if (FromUserID > 0L)
							if (!fromUserID.contains(FromUserID))
								fromUserID.add(FromUserID);
					}
					UserDB userDB = new UserDB(context);
					List<Long> lostUserID = userDB.getLostUser(fromUserID);
					if (lostUserID.size() > 0)
						gApp.downloadUserTable(lostUserID, "",noUserID,noUserID,null);

					if (me!=null) {
						// The list is refreshed only when the page was asked for by the chat on
						// screen; in flow type 3 its first message may belong to the parent header.
						if (me._lChatAccHdrID == httpURLItem._lPassingID) {
							String query;
							RecyclerView recyclerView = me._recyclerView;
							final ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();
							// The oldest item shown bounds the query, so only older rows are read,
							// at most 100 of them. A first item with ChatMsgID 500 adds "ChatMsgID
							// < 500".
							ChatListAdapter.ChatListItem chatItem = chatListAdapter.getFirstItem();
							if (me._FlowType == 3) {
								query = "SELECT  * FROM TblChatMsg WHERE DeleteUser=0 AND (ChatAccHdrID=" + me._lChatAccHdrID + " OR ChatAccHdrID=" + me._lParentChatAccHdrID + ")";
							} else {
								query = "SELECT  * FROM TblChatMsg WHERE DeleteUser=0 AND ChatAccHdrID=" + me._lChatAccHdrID;
							}
							if(chatItem!=null)
								query = query + " AND  ChatMsgID < "+ chatItem._lChatMsgID;
							query = query + " order by ChatMsgID desc,dbid desc limit 100;";
							List<ChatListAdapter.ChatListItem> chatListItem = db.getChat(query);
							if (chatListItem.size() > 0) {
								LinearLayoutManager llm = (LinearLayoutManager) me._recyclerView.getLayoutManager();
								int firstVisiblePosition = llm.findFirstVisibleItemPosition();
								// Older rows are prepended only when the list is at its top or has
								// no visible row. Scrolling to size plus firstVisiblePosition
								// keeps the former top row in view; 100 rows loaded at position 0
								// scroll to 100.
								if (firstVisiblePosition == 0 ||firstVisiblePosition==RecyclerView.NO_POSITION){
									chatListAdapter.addItem(chatListItem,true);
									llm.scrollToPositionWithOffset(chatListItem.size()+firstVisiblePosition, me._recyclerView.computeVerticalScrollOffset());
								}
								// (position, y),这允许你将你想要显示的条目放在最顶部--这个比scrollToPosition()好。
								Intent intent = null;
								// BCType 4 with ChatAccHdrID 0 asks receivers to reload their chat
								// data.
								intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
								intent.putExtra("BCType", 4);
								intent.putExtra("ChatAccHdrID", (long)0);
								gApp.sendBroadcast(intent);
							}
							me._pg.setVisibility(View.GONE);
							me._bSvrLoading = false;
						}
					}
				} else {
					// 沒有訊息時,用送出時的 ChatAccHdrID
					long lChatAccHdrID = httpURLItem._lPassingID;
					if (me != null && me._lChatAccHdrID == lChatAccHdrID) {
						// An empty page with no local messages for the chat records a stop point
						// at once; otherwise the same LoadEnd and message-type rule as above
						// applies.
						String query = "SELECT  count(*) FROM TblChatMsg WHERE ChatAccHdrID=" + lChatAccHdrID;
						int nVal = db.getQueryInt(query);
						if (nVal == 0) {
							db.addChatStopPoint(lChatAccHdrID);
						} else if (jsonObj.getBoolean(JK.JK_LoadEnd)) {
							String lastQuery = "SELECT  * FROM TblChatMsg WHERE ChatAccHdrID=" + lChatAccHdrID + " ";
							lastQuery = lastQuery + " order by ChatMsgID desc,dbid desc limit 1;";
							List<ChatListAdapter.ChatListItem> chatListItem = db.getChat(lastQuery);
							int nIndex=chatListItem.size()-1;
							if ((chatListItem.get(nIndex)._nMsgType != 21 && chatListItem.get(nIndex)._nMsgType != 22) && chatListItem.get(nIndex)._nMsgType != 25)
								db.addChatStopPoint(lChatAccHdrID);
						}
						me._pg.setVisibility(View.GONE);
						me._bSvrLoading = false;
					}
				}
			} else {
				// 這是 Server 傳回來修改的 Chat 的 Detail
				if (httpURLItem._szFunc.equals("ChatAccDtlChangeGroupDispName")) {
					// After the group name change is stored, the rename dialog is closed.
					JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
					ChatListDB db=new ChatListDB(context);
					db.updateChatAccDtlItem(jsonAryDtl,false);
                	if (me != null)
                		me._dlgDialog.cancel();
				} else if (httpURLItem._szFunc.equals("BlockUser")) {
					ChatListDB db=new ChatListDB(context);
					JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
					db.updateChatAccDtlItem(jsonAryDtl,false);
					// 重寫 option menu
					if (me != null)
						me.invalidateOptionsMenu();
				} else if (httpURLItem._szFunc.equals("ChatAccHideHdr")) {
					ChatListDB db=new ChatListDB(context);
					// The hidden state is stored, BCType 2 is broadcast, and the screen is then
					// left.
					JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfChatMe);
					db.updateChatAccMeHdrItem(jsonAryDtl);
					Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
					intent.putExtra("BCType", 2);
					intent.putExtra("ChatAccHdrID", (long)0);
					gApp.getApplicationContext().sendBroadcast(intent);

					if (me != null)
						me.onBackPressed();
				} else if( httpURLItem._szFunc.equals("DeleteChatAccDtlList_QuitGroup_Fragment")) {
					JSONArray jsonAryHdr = jsonObj.getJSONArray(JK.JK_ListOfHdr);
					JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
					long lDeleteUser = jsonObj.getLong(JK.JK_DeleteUserID);
					ChatListDB db=new ChatListDB(context);
					// If the removed user is the current user, the whole chat is deleted locally;
					// otherwise only its detail and header rows are updated.
					if (lDeleteUser == Comm.getMyID(context))
						db.delChatAcc(jsonAryHdr);
					else {
						db.updateChatAccDtlItem(jsonAryDtl,true);
						db.updateChatAccHdrItem(jsonAryHdr, false,true);
					}
					Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
					// BCType 6 is sent without a ChatAccHdrID extra.
					intent.putExtra("BCType", 6);
					gApp.getApplicationContext().sendBroadcast(intent);
				} else if (httpURLItem._szFunc.equals("ChatAccMuteNotification")) {
					ChatListDB db=new ChatListDB(context);
					JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfChatMe);
					db.updateChatAccMeHdrItem(jsonAryDtl);
					// 重寫 option menu
					if (me != null)
						me.invalidateOptionsMenu();
				} else if (httpURLItem._szFunc.equals("DeleteVoiceReadRec")) {
					doVoiceRead(context,me,jsonObj);
				} else if (httpURLItem._szFunc.equals("DeleteChatMsgOwner")) {
					// Deleting by owner and deleting for all share one handler.
					doDeleteChatMsgAll(context,me,jsonObj);
				} else if (httpURLItem._szFunc.equals("DeleteChatMsgAll")) {
					doDeleteChatMsgAll(context,me,jsonObj);
				} else if (httpURLItem._szFunc.equals("ClearChatMsg")) {
					doClearChatMsg(context,me,jsonObj);
				} else if (httpURLItem._szFunc.equals("SendChatMsg") || httpURLItem._szFunc.equals("SendChatMsg_UnSend")) {
					long lChatAccHdrID=0;
					long lParentChatAccHdrID=0;
					ChatListDB db=new ChatListDB(context);

					// For an error on a sent message, code 0 clears the sending flag of the row
					// found by _lSendRefID and broadcasts BCType 9. Any other code deletes that
					// pending row.
					if (er != null) {
						if (er._lErrCode == 0L) {
							db.setSending(er._lSendRefID, false);
							Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
							intent.putExtra("BCType", 9);
							intent.putExtra("SendRefID", er._lSendRefID);
							gApp.getApplicationContext().sendBroadcast(intent);
						} else {
							db.deleteSendChat(er._lSendRefID);
						}
						if (me != null) {
							if (lChatAccHdrID == me._lChatAccHdrID) {
								if (me._recyclerView.getAdapter() != null) {
									me.onBackPressed();
								}
							}
						}
						return;
					}
					// A reply that includes a header, as when a chat is created by this send,
					// stores header, detail, me-header and user rows before the message.
					if (jsonObj.getJSONArray(JK.JK_ListOfHdr).length() > 0) {
						JSONObject jsonObjChatAccHdr = jsonObj.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0);
						lChatAccHdrID = jsonObjChatAccHdr.getLong(JK.JK_ChatAccHdrID);
						lParentChatAccHdrID = jsonObjChatAccHdr.getLong(JK.JK_ChatAccHdrParentID);
						db.updateChatAccHdrItem(jsonObjChatAccHdr, true, true, false);
						JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
						db.updateChatAccDtlItem(jsonAryDtl,false);
						JSONArray jsonAryChatMe = jsonObj.getJSONArray(JK.JK_ListOfChatMe);
						db.updateChatAccMeHdrItem(jsonAryChatMe);
						UserDB userDB = new UserDB(context);
						userDB.updateItem(jsonObj.getJSONArray(JK.JK_ListOfUser));
					}

					// The message's own chat ID replaces the header's, while lParentChatAccHdrID
					// keeps the header's value, or 0 when no header came back.
					JSONObject jsonObjChatMsg = jsonObj.getJSONArray(JK.JK_ListOfMsg).getJSONObject(0);
					lChatAccHdrID = jsonObjChatMsg.getLong(JK.JK_ChatAccHdrID);

					List<ChatListAdapter.ChatListItem> listChatListItemRet = null;
					listChatListItemRet = db.updateSendChat(jsonObj);
					// An empty result is logged and handling stops here, so nothing is broadcast.
					if(listChatListItemRet.size()==0)
					{
						Comm.AppendLog(context,"ERROR","DoHttpURLConnectionResponseListener : " + httpURLItem._szFunc + " : listChatListItemRet.size()==0");
						return;
					}

					// 設成不要隱藏
					db.setHideHdr(lChatAccHdrID, false);

					if (me != null) {
						// A flow-3 screen showing the parent chat, with no parent set yet,
						// switches to the child chat and reloads it from the start.
						if (me._FlowType == 3 && lParentChatAccHdrID == me._lChatAccHdrID && me._lParentChatAccHdrID == 0) {
							if (me._recyclerView.getAdapter() != null) {
								ChatListAdapter chatListAdapter = (ChatListAdapter) me._recyclerView.getAdapter();
								me._lParentChatAccHdrID = lParentChatAccHdrID;
								me._lChatAccHdrID = lChatAccHdrID;
								me.getList(0);
							}
						} else if (me != null) {
							if (lChatAccHdrID == me._lChatAccHdrID || me._lChatAccHdrID==0) {
								if (me._recyclerView.getAdapter() != null) {
									ChatListAdapter chatListAdapter = (ChatListAdapter) me._recyclerView.getAdapter();
									// For flow 2 or 3 with no parent set, the shown chat becomes
									// the parent and the reply's chat becomes current. With 10
									// shown and a reply for 25, the parent becomes 10, the current
									// chat 25, and the list reloads.
									if ((me._FlowType == 2 || me._FlowType == 3) && me._lParentChatAccHdrID == 0) {
										me._lParentChatAccHdrID = me._lChatAccHdrID;
										me._lChatAccHdrID = lChatAccHdrID;
										me.getList(0);
									} else {
										// A new screen still at chat ID 0 takes the server's ID
										// and loads its list.
										if (lChatAccHdrID > 0 && me._lChatAccHdrID == 0) {
											me._lChatAccHdrID = lChatAccHdrID;
											me.getList(0);
										} else {
											// Otherwise, unless two items came back, the first
											// item replaces the pending row in place, and the
											// received and read marks are refreshed.
											if(listChatListItemRet.size() != 2){
												chatListAdapter.updateItem(listChatListItemRet.get(0), false);
												chatListAdapter.updateChatAction(me.getRecvTime(), me.getReadTime());
											}
										}
									}
								}
							}
						}
					}
					// Receivers are told to reload, here with the chat ID of the sent message.
					Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
					intent.putExtra("BCType", 4);
					intent.putExtra("ChatAccHdrID", lChatAccHdrID);
					gApp.getApplicationContext().sendBroadcast(intent);
				}

			}
		} catch (JSONException e) {
			Comm.AppendLog(context,"DoHttpURLConnectionResponseListener",e);
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			Log.e("------JSONException", e.toString());
		}
	}

    /**
     * Reads the conversation from the local tables: its type and header, my detail row, the
     * other member of a one-to-one chat, the parent header and the flow. A header id of 0 with a
     * user is a one-to-one chat the server has not created yet. Returns null when the header, my
     * membership or the other member of a one-to-one chat is missing.
     */
    private FlowTypeRet getFlowType(long lChatAccHdrID, long lParentChatAccHdrID, long lToUserID) {
        FlowTypeRet ret = new FlowTypeRet();
        ret.ChatAccType = ChatListDB.CHAT_ACC_TYPE_CHAT;
        ret.FlowType = ChatListDB.CHAT_MSG_FLOW_NON;
        ret.lToUserID = lToUserID;
        ret.lParentChatAccHdrID = lParentChatAccHdrID;
        if (lChatAccHdrID == 0) {
            return lToUserID == 0 ? null : ret;
        }
        ChatListDB db = new ChatListDB(this);
        ret.chatAccHdrItem = db.getChatAccHdrByID(lChatAccHdrID);
        ret.chatAccDtlItem = db.getMyChatAccDtl(lChatAccHdrID);
        if (ret.chatAccHdrItem == null || ret.chatAccDtlItem == null) {
            return null;
        }
        ret.ChatAccType = ret.chatAccHdrItem._ChatAccType;
        ret.lParentChatAccHdrID = ret.chatAccHdrItem._lChatAccHdrParentID;
        if (ret.ChatAccType == ChatListDB.CHAT_ACC_TYPE_CHAT) {
            List<ChatListDB.ChatAccDtlItem> list = db.getSiblingChatAccDtlByHdrID(lChatAccHdrID);
            if (list.size() == 0) {
                return null;
            }
            ret.chatAccSiblingDtlItem = list.get(0);
            ret.lToUserID = ret.chatAccSiblingDtlItem._lUserID;
        } else if (ret.ChatAccType == ChatListDB.CHAT_ACC_TYPE_POST_CHAT) {
            // A member talks to the admins, in its own child header or, before that exists, in
            // the post chat. Admins and officials talk to one member in a child header (or name
            // the member before the child exists) or post to every member.
            if (ret.chatAccDtlItem.IsPostChatMember()) {
                ret.FlowType = ChatListDB.CHAT_MSG_FLOW_USER_TO_ADMIN;
            } else if (ret.lParentChatAccHdrID != 0) {
                ret.FlowType = ChatListDB.CHAT_MSG_FLOW_ADMIN_TO_USER;
                ChatListDB.ChatAccDtlItem member = db.getPostChatMemberDtl(lChatAccHdrID);
                if (member != null) {
                    ret.lToUserID = member._lUserID;
                }
            } else if (lToUserID != 0) {
                ret.FlowType = ChatListDB.CHAT_MSG_FLOW_ADMIN_TO_USER;
            } else {
                ret.FlowType = ChatListDB.CHAT_MSG_FLOW_ADMIN_TO_POST;
            }
        }
        return ret;
    }

    /**
     * Sends shared audio as a voice message (MsgType 3) the way DoVoiceRecEnd sends a recording:
     * the uri is copied to a temp file that keeps its extension, measured with a MediaPlayer,
     * queued, uploaded through Common/SaveFile and shown. Audio that cannot be copied or played
     * is sent as a document instead.
     */
    private void DoSendAudio(String szMIME, Uri uri) {
        String szExt = "." + Comm.getFileExtension(this, uri);
        String szFileName = Comm.getTmpFilePath(this) + szExt;
        if (szExt.length() == 1 || !Comm.copyFile(this, uri, szFileName)) {
            DoSendDoc(szMIME, uri, true);
            return;
        }
        int nDuration;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(szFileName);
            player.prepare();
            nDuration = player.getDuration();
        } catch (Exception e) {
            Comm.AppendLog(this, "DoSendAudio", e);
            DoSendDoc(szMIME, uri, true);
            return;
        } finally {
            player.release();
        }

        if ((_lChatAccHdrID == 0L) && (! Comm.isNetworkAvailable(this))) {
            Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
            return;
        }

        ChatListDB db = new ChatListDB(this);
        long lSendRefID = Comm.getUniqueNumber(this);
        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<>();
        jsonFileList.add(JSONFile.CreateJSONFileItem(1, 0, "", szFileName, ""));
        String szJSONFileItem = JSONFile.JSONFileItemToString(this, jsonFileList);

        JSONObject postDataParams;
        JSONObject postDataParams1;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            postDataParams.put(JK.JK_ToUserID, _lToUserID);
            postDataParams.put(JK.JK_FlowType, _FlowType);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_MsgType, 3);
            postDataParams.put(JK.JK_LocX, 0);
            postDataParams.put(JK.JK_LocY, 0);
            postDataParams.put(JK.JK_TextMsg, "");
            postDataParams.put(JK.JK_ImgWidth, 0);
            postDataParams.put(JK.JK_ImgHeight, 0);
            postDataParams.put(JK.JK_Duration, nDuration);
            postDataParams.put(JK.JK_BurnTime, 0L);
            postDataParams.put(JK.JK_FSFileName, szExt);
            postDataParams.put(JK.JK_CSFileName, "");

            postDataParams1 = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams1);
            postDataParams1.put(JK.JK_SendRefID, lSendRefID);
            postDataParams1.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoSendAudio", e);
            return;
        }

        ChatListAdapter.ChatListItem chatItem = db.addSendChatQueueAudio(_lChatAccHdrID, SharedPrefManager.getUserID(this), _lToUserID, _FlowType,
                lSendRefID, postDataParams.toString(), szJSONFileItem, szFileName, szExt, new File(szFileName).length(), nDuration, 0L);

        clsApp gApp = (clsApp) getApplication();
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, "SendChatMsg_File", false, "Common/SaveFile", postDataParams1, jsonFileList);
        httpURLItem.setKey(lSendRefID);
        if (!gApp._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }

        ((ChatListAdapter) _recyclerView.getAdapter()).addItem(chatItem);
        _recyclerView.post(new Runnable() {
            @Override
            public void run() {
                _recyclerView.smoothScrollToPosition(_recyclerView.getLayoutManager().getItemCount());
            }
        });

        Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
        intent.putExtra("BCType", 4);
        intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
        gApp.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Hands what the camera, gallery, document picker, map and forward screens return to the send
     * methods, and refreshes an image after the viewer. The account screens refresh the title and
     * menu, close this chat once it was left, or open the chat with a picked member (type 58).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        clsApp gApp = (clsApp) getApplication();
        // Only the low 16 bits are compared; FragmentActivity may use the upper bits.
        switch (0xffff & requestCode) {
            case 19: // camera: one picture or video, with the caption typed in its preview
                String szMsg = data.getStringExtra("Msg");
                if (szMsg == null) {
                    szMsg = "";
                }
                if (data.getIntExtra("PictureVideo", 0) == CameraVideoActivity.PREVIEW_CAM_VIDEO) {
                    DoSendVideo(data.getStringExtra("FileName"), szMsg, null);
                } else {
                    DoSendImage(data.getStringExtra("FileName"), szMsg, null, false);
                }
                break;
            case 44:
                DoSendDoc("", data.getData(), false);
                break;
            case 45: // gallery: the preview screen shows gApp._uriPassing and returns "FillSize"
                gApp._uriPassing = data.getData();
                startActivityForResult(new Intent(this, ChatGalleryPreviewActivity.class), 46);
                break;
            case 46:
                DoSendImage("", "", gApp._uriPassing, data.getBooleanExtra("FillSize", false));
                break;
            case 47:
                DoSendLocation(data.getDoubleExtra("X", 0), data.getDoubleExtra("Y", 0),
                        data.getStringExtra("FileTN"), (Rect) data.getParcelableExtra("Rect"));
                break;
            case 48: { // forward: the chosen chat's header, user and parent (sent as ChatAccDtlID)
                ChatListAdapter adapter = (ChatListAdapter) _recyclerView.getAdapter();
                for (ChatListAdapter.ChatListItem item : adapter.getSelectItem()) {
                    ChatListAdapter.ChatListItem chatItem = DoSend_Msg(item, data.getLongExtra("ChatAccHdrID", 0),
                            data.getLongExtra("ChatAccDtlID", 0), data.getLongExtra("UserID", 0));
                    if (chatItem != null && chatItem._lChatAccHdrID == _lChatAccHdrID) {
                        adapter.addItem(chatItem);
                    }
                }
                adapter.clearSelection();
                invalidateOptionsMenu();
                // DoSend_Msg only queues; the app's unsent queue sends the copies.
                gApp.doUnSendChat();
                break;
            }
            case 49: // the viewer may have downloaded the full-size image
                if (_chatItemImage != null) {
                    ((ChatListAdapter) _recyclerView.getAdapter()).refreshImage(_chatItemImage);
                    _chatItemImage = null;
                }
                break;
            case 37:
            case 38:
            case 40:
            case 43:
            case 51:
            case 52:
                if (data != null && data.getBooleanExtra("DeleteQuitGroup", false)) {
                    finish();
                } else if (data != null && data.getIntExtra("type", 0) == 58) {
                    Intent in = new Intent(this, ChatListActivity.class);
                    in.putExtra("ChatAccHdrID", data.getLongExtra("ChatAccHdrID", 0L));
                    in.putExtra("UserID", data.getLongExtra("user", 0L));
                    in.putExtra("ChatAccHdrParentID", data.getLongExtra("ParentChatAccHdrID", 0L));
                    startActivity(in);
                } else {
                    FlowTypeRet flowTypeRet = getFlowType(_lChatAccHdrID, _lParentChatAccHdrID, _lToUserID);
                    if (flowTypeRet == null) {
                        return;
                    }
                    _chatAccDtlItem = flowTypeRet.chatAccDtlItem;
                    doTitle(flowTypeRet);
                    invalidateOptionsMenu();
                }
                break;
            default:
                super.onActivityResult(0xffff & requestCode, resultCode, data);
                break;
        }
    }
}
