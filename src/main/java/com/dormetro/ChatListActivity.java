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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dormetro.utility.Comm;
import java.util.ArrayList;
import java.util.List;

public class ChatListActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Values in milliseconds: 300000 ms is five minutes and 1000 ms is one second.
     */
    public static final int AUDIO_REC_LIMIT_MILLISECOND = 300000;
    public static final int AUDIO_REC_SHORT_MILLISECOND = 1000;
    public long _lLevel = 0L;
    /**
     * Copied from the getFlowType result in onCreate.
     */
    public int _ChatAccType;
    /**
     * Header of the conversation shown. onCreate may replace the id passed in the intent with a
     * child header id or with the single-chat header of the target user.
     */
    public long _lChatAccHdrID;
    /**
     * Starts at 0, and onCreate reads the intent extras only while it is still 0. On a fresh
     * instance the extras are therefore always read.
     */
    public long _lToUserID = 0;
    /**
     * Filled from the intent, from the single-child lookup, or from the header row's own parent,
     * and finally overwritten by getFlowType's result.
     */
    public long _lParentChatAccHdrID = 0;
    public int _nAutoSendType;
    public String _szAutoSendText;
    public Bundle mBundleRecyclerViewState;
    public boolean _bExit = false;
    public boolean _nVoiceRecContinue;
    public boolean _nVoiceRecLock;
    public RecyclerView _recyclerView;
    /**
     * Set from getFlowType's result in onCreate.
     */
    public int _FlowType = 0;
    public boolean _bSvrLoading;
    public boolean _bTextMode;
    private int _sel_nType;
    private int _sel_nClickType;
    private ChatListAdapter.ChatListItem _sel_item;
    public boolean _bSleep = false;
    RelativeLayout.LayoutParams _layoutParams;
    private static final int SENSOR_SENSITIVITY = 4;

    private View _viewDialog;
    private AlertDialog _dlgDialog;
    private ChatListDB.ChatAccDtlItem _chatAccDtlItem = null;
    /**
     * Static, so a single reference is shared by every instance of this activity in the process.
     */
    private static volatile PowerManager.WakeLock _wakeLock = null;
    private SensorManager mSensorManager;
    private Sensor mProximity;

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
    private boolean _bVoiceExit;

    private LinearLayout _layoutOtherButton;
    private ImageButton _btOtherButton;
    private ImageButton _btVoice;
    private ImageButton _btCamera;
    private EditText _txtMsg;
    private TextView _tvBlockUser, _tvVoiceRecTime, _tvVoiceSlide;
    private ImageView _ivVoiceRecAnimation, _ivNewMsg;
    private ImageView _ivGallery, _ivLocation, _ivAttachDoc, _ivOtherButtonClose;
    private RelativeLayout _layoutMsg;
    boolean _bSensorProcess = false;
    boolean _bSensorPreviousFar = false;

    private DisplayMetrics _displayMetrics;
    private float _fVoiceBtnMargin, _fVoiceBtnWidth;
    private ProgressBar _pg;
    private String audioSavePathInDevice;
    private MediaRecorder mediaRecorder = null;
    private MediaPlayer mediaPlayer = null;
    private ChatListActivity _me = this;
    private String _szTextURL;
    private int _nURLStartIndex;
    String _szVoiceUrl;

    private Handler _hSendChatMsgAction = null,
            _handleAudioRecLimitTimer, _handleAudioPlayTimer, _handleAudioRecTimer, _handleAudioRecShortTimer;
    private Runnable _runnableAudioRecLimitTimer, _runnableAudioPlayTimer, _runnableAudioRecTimer, _runnableAudioRecShortTimer;
    private int _nKeyboardAni = 0;

    /**
     * Stays false until the final line of onCreate. This way _txtMsg.setText("") and other
     * setup-time text changes do not run verifyText or doButton through the watcher.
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
        // A null result ends onCreate after the layout is set but before any view, listener or
        // receiver is wired up. Note that _lChatAccHdrID itself is not taken from the result.
        FlowTypeRet flowTypeRet = getFlowType(_lChatAccHdrID, _lParentChatAccHdrID, _lToUserID);
        if (flowTypeRet == null) {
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



}
