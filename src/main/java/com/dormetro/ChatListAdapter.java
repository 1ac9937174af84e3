/*
 * Renders a chat conversation in a RecyclerView, where every row inflates one layout holding a
 * right-hand send half, a left-hand receive half and a centred label for dates and system
 * messages. doBindViewHolder picks the side from the activity's flow type and the item's sender
 * and flow type, then fills the matching half by message type, sizes images and bars from the
 * screen width, and queues thumbnail, voice and document downloads through the application's
 * download controller. Each ChatListItem keeps a link to the ViewHolder that currently shows it.
 * The refresh methods (audio state, images, read marks, delete and read updates) and the two
 * download callbacks use that link to change a visible row without rebinding it. Selection is
 * stored both as a flag on each item and in a separate list. A non-empty list means selection
 * mode, in which taps toggle selection instead of opening the item.
 */
package com.dormetro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.DownlaodImageCtrl;
import com.dormetro.utility.PhoneContact;
import com.dormetro.utility.SharedPrefManager;
import com.dormetro.utility.Storage;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is also the listener for finished downloads and download progress; it passes itself
 * to the download controller together with the item and its progress bar, and gets them back in
 * the callbacks.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> implements DownlaodImageCtrl.OnDownloadListener, DownlaodImageCtrl.OnDownloadProgressListener {

    /**
     * These side codes are written into ChatListItem._nLayoutSide during binding. SYSTEM rows show
     * only the centred label. UNSEND is a right-hand item whose _lChatMsgID is still
     * Long.MAX_VALUE, SEND is a right-hand item with a server ID, and RECV is left-hand. Click
     * handlers and refresh methods branch on these codes to pick which half's views to touch.
     */
    public static final int LAYOUT_SIDE_SYSTEM = 0;
    public static final int LAYOUT_SIDE_UNSEND = 1;
    public static final int LAYOUT_SIDE_SEND = 2;
    public static final int LAYOUT_SIDE_RECV = 3;

    /**
     * The screen size is read once in the constructor and is the base for image scaling, voice bar
     * widths, document icon size and web view heights.
     */
    private int _nScreenWidth = 0;
    private int _nScreenHeight = 0;

    /**
     * The owning activity serves as the Context for resources and databases. It is also the target
     * of DoItemSelected callbacks, and binding reads its _FlowType, _lChatAccHdrID and
     * _recyclerView.
     */
    private final ChatListActivity mListener;
    /**
     * Items in display order. The constructor fills this with a reversed copy of its input, and
     * the later add, update and remove methods work on this list directly.
     */
    private final List<ChatListItem> mValues;
    /**
     * Items currently flagged as selected. While it is non-empty, taps toggle selection instead of
     * opening the item.
     */
    private final List<ChatListItem> _listItemSelected;

    /**
     * Per-adapter cache of users filled by getUser, so each sender is read from the databases at
     * most once while found; entries are keyed only by user ID and are never cleared.
     */
    private List<UserDB.UserItem> _useritem = new ArrayList<>();
    /**
     * A 200x200 placeholder profile bitmap, handed to the downloader for profile pictures and
     * shown when the sender on the send side cannot be found.
     */
    private Bitmap _bmProfileDummyBitmap;

    /**
     * The peer's receive and read times. Each message's server create time is compared against
     * them to choose the sent, received or read icon. updateChatAction replaces both values.
     */
    private long _lUserRecvTime;
    private long _lUserReadTime;
    /**
     * Captured from each ViewHolder's profile frame width when the holder is built, before binding
     * narrows that frame to 10 px.
     */
    private int _frmImgSendFrameWidth;
    /**
     * The account header and the current user's detail row, loaded only when the constructor gets
     * a nonzero header ID. Binding dereferences them for flow types 1 and 2, for system types 21,
     * 22 and 26, for voice auto-download and for the receive-side profile, so those paths need
     * them loaded.
     */
    private ChatListDB.ChatAccHdrItem _chatAccHdrItem;
    private ChatListDB.ChatAccDtlItem _chatAccDtlItem;
    private boolean bScroll;

    /**
     * Label font size in sp. It is set by the ViewHolder constructor, so it holds a value before
     * any bind because onCreateViewHolder always runs before the first onBindViewHolder.
     */
    private float _fSystemDateFontSize;

    /**
     * A reference to this adapter that the anonymous listeners pass to the download controller as
     * both the finished and the progress listener.
     */
    private ChatListAdapter _me = this;
    /**
     * The voice item currently marked as playing. refreshAudioItem sets it on play and clears it
     * on pause. Binding restores a saved seek position only while some other item is marked as
     * playing.
     */
    private ChatListItem chatItemPlayAudio;

    /**
     * Mode codes for doVoiceSeekBar. SEND makes the whole bar gray, NOT_READ gives red progress
     * and thumb, and READ gives light blue.
     */
    private int SEEKBAR_VOICE_COLOR_SEND = 1;
    private int SEEKBAR_VOICE_COLOR_NOT_READ = 2;
    private int SEEKBAR_VOICE_COLOR_READ = 3;

    private List<Integer> _posRecyclable = new ArrayList<>();

    /**
     * Builds the adapter from the caller's list in reverse order, so [a, b, c] is stored as [c, b,
     * a]. A null or empty list gives an empty adapter. The caller's list object is not kept, so
     * later changes to it do not reach the adapter.
     */
    public ChatListAdapter(List<ChatListItem> chatListItem, ChatListActivity listener,
                           long lChatAccHdrID, long lUserRecvTime, long lUserReadTime) {
        List<ChatListItem> items = new ArrayList<>();
        if (chatListItem != null && chatListItem.size() > 0) {
            for (int nCount = (chatListItem.size() - 1); nCount >= 0; nCount--) {
                items.add(chatListItem.get(nCount));
            }
        }
        mValues = items;
        mListener = listener;
        _lUserRecvTime = lUserRecvTime;
        _lUserReadTime = lUserReadTime;
        _listItemSelected = new ArrayList<>();

        // Both screen dimensions are queried through Comm using the activity.
        _nScreenWidth = Comm.getScreenWidth(mListener);
        _nScreenHeight = Comm.getScreenHeight(mListener);

        _bmProfileDummyBitmap = Comm.getProfileDummyBitmap(mListener, 200, 200);

        // A zero header ID skips the database, which leaves _chatAccHdrItem and _chatAccDtlItem
        // null.
        if (lChatAccHdrID != 0) {
            ChatListDB db = new ChatListDB(mListener);
            _chatAccHdrItem = db.getChatAccHdrByID(lChatAccHdrID);
            _chatAccDtlItem = db.getMyChatAccDtl(lChatAccHdrID);
        }
    }

    /**
     * Every row uses the same layout and there are no view types. Because a recycled holder keeps
     * whatever the previous item set, each bind path has to set the visibility and size of each
     * part it relies on.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_chat_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Binds the item at position to the holder. The holder is first re-linked to this item. Then
     * transient views are reset, the selection highlight is restored and the side is chosen. Next
     * the side's content is filled by message type. For rows that are not system rows, the date
     * separator and the tap, long-press and download listeners are wired last.
     */
    public void doBindViewHolder(final ViewHolder holder, final int position) {
        // A recycled holder may still be linked from the item it showed before. Only the first
        // such item found from the end is unlinked, because refresh methods and download callbacks
        // would otherwise write into a row that now shows another message.
        for (int nCount = (mValues.size() - 1); nCount >= 0; nCount--) {
            if (mValues.get(nCount)._viewHolder != null && mValues.get(nCount)._viewHolder.equals(holder)) {
                mValues.get(nCount)._viewHolder = null;
                break;
            }
        }
        // This link is what getItemPosition checks, so an item counts as on screen for the refresh
        // methods only after this line.
        mValues.get(position)._viewHolder = holder;

        // The listeners below capture this index and read mValues at event time. They therefore
        // act on whatever item sits at that index when the event fires.
        final int fposition = position;
        clsApp gApp = ((clsApp) mListener.getApplication());

        // Progress bars and error icons are hidden first because a recycled holder may still show
        // them; the download and failure branches below turn them back on where needed.
        holder._pbRecv.setVisibility(View.INVISIBLE);
        holder._pbSend.setVisibility(View.INVISIBLE);

        holder._ivFileErrorSend.setVisibility(View.GONE);
        holder._ivFileErrorRecv.setVisibility(View.GONE);

        // Highlight is restored on both halves from the item's flag, so a selected item stays
        // highlighted after scrolling away and back.
        holder._layoutSend.setSelected(mValues.get(position)._bSelect);
        holder._layoutFrameSend.setSelected(mValues.get(position)._bSelect);
        holder._layoutRecv.setSelected(mValues.get(position)._bSelect);
        holder._layoutFrameRecv.setSelected(mValues.get(position)._bSelect);

        // Side choice by activity flow type. For 0, the item is on the right when it was sent by
        // the current user. For 1 and 2, it is on the right when the item's flow type is 1 or 2
        // and the current user's detail is admin or official. For 3, it is on the right when the
        // item was sent by the current user and its flow type is 3. Example: in flow 3, an own
        // message with flow type 1 lands on the receive side.
        boolean bSendSide = false;
        final ViewHolder fholder = holder;

        if (mListener._FlowType == 0) {
            if (mValues.get(position)._lFromUserID == SharedPrefManager.getUserID(mListener)) {
                bSendSide = true;
            }
        } else if (mListener._FlowType == 1) {
            // This branch and the next call _chatAccDtlItem, so an adapter used with flow types 1
            // or 2 must have been given a nonzero header ID.
            if ((mValues.get(position)._nFlowType == 2 || mValues.get(position)._nFlowType == 1) &&
                    (_chatAccDtlItem.IsPostChatAdmin() == true || _chatAccDtlItem.IsPostChatOfficial() == true)) {
                bSendSide = true;
            }
        } else if (mListener._FlowType == 2) {
            if ((mValues.get(position)._nFlowType == 2 || mValues.get(position)._nFlowType == 1) &&
                    (_chatAccDtlItem.IsPostChatAdmin() == true || _chatAccDtlItem.IsPostChatOfficial() == true)) {
                bSendSide = true;
            }
        } else if (mListener._FlowType == 3) {
            if (mValues.get(position)._lFromUserID == SharedPrefManager.getUserID(mListener)) {
                if (mValues.get(position)._nFlowType == 3) {
                    bSendSide = true;
                }
            }
        }

        // The deletion check runs before the type checks, so a deleted message of any type or side
        // collapses into a centred label. _lDeleteUser holds the ID of the user who deleted it and
        // is filled by setDelete.
        if (mValues.get(position)._lDeleteUser != 0) {
            // ++ IsDeleted Item
            mValues.get(position)._nLayoutSide = LAYOUT_SIDE_SYSTEM;
            holder._layoutSend.setVisibility(View.GONE);
            holder._layoutRecv.setVisibility(View.GONE);

            holder._lbDate.setVisibility(View.VISIBLE);

            UserDB userdb = new UserDB(mListener);
            // When the deleting user's name lookup returns an empty string, the generic deleted
            // text is shown; otherwise the name is formatted into the deleted-by text.
            String szName = userdb.getUserName(mValues.get(position)._lDeleteUser);
            holder._lbDate.setBackgroundResource(R.drawable.button_round_chat_deleted);
            holder._lbDate.setTextSize(_fSystemDateFontSize);
            if (szName.length() == 0) {
                holder._lbDate.setText(String.format(mListener.getResources().getString(R.string.chat_item_deleted)));
            } else {
                holder._lbDate.setText(String.format(mListener.getResources().getString(R.string.chat_item_deleted_by), szName));
            }

            // The label gets new centred wrap-content layout params and fixed padding here; the
            // other label paths leave the label's layout params as they find them.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            holder._lbDate.setPadding(30, 6, 30, 6);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            holder._lbDate.setLayoutParams(params);

            // -- IsDeleted Item

        } else if (mValues.get(position)._nMsgType == 21) {

            // Members (IsPostChatMember) see nothing for this system type. The early return hides
            // the whole row and skips the date separator and listener setup, and it leaves the
            // item's _nLayoutSide as it was.
            if (this._chatAccDtlItem.IsPostChatMember() == true) {
                holder._layoutSend.setVisibility(View.GONE);
                holder._layoutRecv.setVisibility(View.GONE);
                holder._lbDate.setVisibility(View.GONE);
                return;

            } else {
                // ++ Chatting System Message Item
                // group created
                mValues.get(position)._nLayoutSide = LAYOUT_SIDE_SYSTEM;
                holder._layoutSend.setVisibility(View.GONE);
                holder._layoutRecv.setVisibility(View.GONE);
                holder._lbDate.setBackgroundResource(R.drawable.button_round_chat_date);
                holder._lbDate.setVisibility(View.VISIBLE);
                holder._lbDate.setTextSize(_fSystemDateFontSize);

                // For type 21, _szMsg is the value formatted into the group-created text.
                holder._lbDate.setText(String.format(mListener.getResources().getString(R.string.chat_system_created_group), mValues.get(position)._szMsg));
                // -- Chatting System Message Item
            }

        } else if (mValues.get(position)._nMsgType == 22) {
            // Type 22 follows the same member rule as type 21 but shows fixed text with no
            // formatting.
            if (this._chatAccDtlItem.IsPostChatMember() == true) {
                holder._layoutSend.setVisibility(View.GONE);
                holder._layoutRecv.setVisibility(View.GONE);
                holder._lbDate.setVisibility(View.GONE);
                return;

            } else {
                // ++ Chatting System Message Item
                // chat account created
                mValues.get(position)._nLayoutSide = LAYOUT_SIDE_SYSTEM;
                holder._layoutSend.setVisibility(View.GONE);
                holder._layoutRecv.setVisibility(View.GONE);
                holder._lbDate.setBackgroundResource(R.drawable.button_round_chat_date);
                holder._lbDate.setVisibility(View.VISIBLE);
                holder._lbDate.setTextSize(_fSystemDateFontSize);
                holder._lbDate.setText(R.string.chat_system_msg_starting_chat);
                // -- Chatting System Message Item
            }

        } else if (mValues.get(position)._nMsgType == 25) {
            // ++ Chatting System Message Item
            // local chat started
            mValues.get(position)._nLayoutSide = LAYOUT_SIDE_SYSTEM;
            // Type 25 has no member check, so every user sees this label.
            holder._layoutSend.setVisibility(View.GONE);
            holder._layoutRecv.setVisibility(View.GONE);
            holder._lbDate.setBackgroundResource(R.drawable.button_round_chat_date);
            holder._lbDate.setVisibility(View.VISIBLE);
            holder._lbDate.setTextSize(_fSystemDateFontSize);
            holder._lbDate.setText(R.string.chat_local_start_message);
            // -- Chatting System Message Item

        } else if (mValues.get(position)._nMsgType == 26) {
            // Type 26 follows the same member rule as types 21 and 22.
            if (this._chatAccDtlItem.IsPostChatMember() == true) {
                holder._layoutSend.setVisibility(View.GONE);
                holder._layoutRecv.setVisibility(View.GONE);
                holder._lbDate.setVisibility(View.GONE);
                return;

            } else {
                // ++ group member added
                mValues.get(position)._nLayoutSide = LAYOUT_SIDE_SYSTEM;
                holder._layoutSend.setVisibility(View.GONE);
                holder._layoutRecv.setVisibility(View.GONE);
                holder._lbDate.setBackgroundResource(R.drawable.button_round_chat_date);
                holder._lbDate.setVisibility(View.VISIBLE);
                holder._lbDate.setTextSize(_fSystemDateFontSize);
                // Here _szMsg is treated as a phone number and looked up in the device contacts.
                // When no contact name is found, the raw number is shown in the joined text.
                String szName = PhoneContact.getContactNameByPhone(mListener, mValues.get(position)._szMsg);
                if (szName.length() == 0) {
                    holder._lbDate.setText(gApp.getResources().getString(R.string.chat_local_group_member_join, mValues.get(position)._szMsg));
                } else {
                    holder._lbDate.setText(gApp.getResources().getString(R.string.chat_local_group_member_join, szName));
                }
                // -- group member added
            }

        } else if (bSendSide) {
            // ++ Chatting Send Item
            // IF (Message Send Item) THEN
            if (mValues.get(position)._lChatMsgID == Long.MAX_VALUE) {
                // _lChatMsgID equal to Long.MAX_VALUE marks a message the server has not yet
                // assigned an ID to. Such items get the UNSEND side, the sending icon and
                // local-file image paths instead of downloads.
                mValues.get(position)._nLayoutSide = LAYOUT_SIDE_UNSEND;
            } else {
                mValues.get(position)._nLayoutSide = LAYOUT_SIDE_SEND;
            }

            // The width is reset to wrap content on every bind because the layout params object
            // persists on a recycled holder.
            holder._layoutFrameSend.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

            holder._layoutSend.setVisibility(View.VISIBLE);
            holder._layoutRecv.setVisibility(View.GONE);
            // The manual download icon starts hidden; only the voice and document branches show
            // it, and only when the file is missing locally.
            holder._ivDownloadSend.setVisibility(View.INVISIBLE);

            holder._layoutAudioSend.setVisibility(View.GONE);
            holder._layoutSendFrame.setVisibility(View.VISIBLE);

            // A server create time of 0 means the message has not been stamped by the server yet,
            // so the local create time is shown instead.
            if (mValues.get(position)._lSvrCreateTime == 0) {
                holder._tvTimeSend.setText(Comm.TimeStampToLStringTime(mValues.get(position)._lLocalCreateTime));
            } else {
                holder._tvTimeSend.setText(Comm.TimeStampToLStringTime(mValues.get(position)._lSvrCreateTime));
            }

            // Status icons appear only on the current user's own messages. In flow types 1 and 2,
            // another admin's message on the send side shows no icon.
            if (mValues.get(position)._lFromUserID == SharedPrefManager.getUserID(mListener)) {
                holder._ivWaitSend.setVisibility(View.VISIBLE);

                // Icon order: an unsent item shows sending. A voice item shows read when
                // _bVoiceAllRead is set, otherwise received when the receive time is not earlier
                // than the server time, otherwise sent. Other types show read when the read time
                // has reached the server time, then received, then sent. Example: server time
                // 1000, read time 900 and receive time 1200 give the received icon. doAction
                // repeats this logic.
                if (mValues.get(position)._lChatMsgID == Long.MAX_VALUE) {
                    holder._ivWaitSend.setImageResource(R.drawable.ic_sending_right);
                } else if (mValues.get(position)._nMsgType == 3) {
                    if (mValues.get(position)._bVoiceAllRead == true) {
                        holder._ivWaitSend.setImageResource(R.drawable.ic_chat_read);
                    } else {
                        if (_lUserRecvTime >= mValues.get(position)._lSvrCreateTime) {
                            holder._ivWaitSend.setImageResource(R.drawable.ic_chat_recv);
                        } else {
                            holder._ivWaitSend.setImageResource(R.drawable.ic_chat_send);
                        }
                    }
                } else {
                    if (_lUserReadTime >= mValues.get(position)._lSvrCreateTime) {
                        holder._ivWaitSend.setImageResource(R.drawable.ic_chat_read);
                    } else if (_lUserRecvTime >= mValues.get(position)._lSvrCreateTime) {
                        holder._ivWaitSend.setImageResource(R.drawable.ic_chat_recv);
                    } else {
                        holder._ivWaitSend.setImageResource(R.drawable.ic_chat_send);
                    }
                }
            } else {
                holder._ivWaitSend.setVisibility(View.GONE);
            }

            // Type 1 is plain text. The media frame and every other part are hidden, and only the
            // text view is shown.
            if (mValues.get(position)._nMsgType == 1) {
                holder._layoutSendFrame.setVisibility(View.GONE);
                holder._layoutSendDoc.setVisibility(View.GONE);
                holder._ivPlayImgSend.setVisibility(View.GONE);
                holder._ivAudioMsgSend.setVisibility(View.GONE);
                holder._txtAudioDurationSend.setVisibility(View.GONE);
                holder._ivMsgSend.setVisibility(View.GONE);
                holder._wvSend.setVisibility(View.GONE);

                holder._txtMsgSend.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder._txtMsgSend.setVisibility(View.VISIBLE);

                if (mValues.get(position)._locY > 0) {
                    Linkify.addLinks(holder._txtMsgSend, Linkify.ALL);
                } else {
                    Linkify.addLinks(holder._txtMsgSend, Linkify.ALL);
                }

                holder._txtMsgSend.setText(mValues.get(position)._szMsg);

                // Links become tappable only when the item's _locY is positive; otherwise the
                // movement method is not set in this bind.
                if (mValues.get(position)._locY > 0) {
                    holder._txtMsgSend.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else if (mValues.get(position)._nMsgType == 2) {
                // Scaling: the target width is the full screen width for landscape images and two
                // thirds of it for portrait or square ones. The multiplier is 6 if seven copies of
                // the width fit, and so on down to 2 if three copies fit; otherwise it is 1.
                // Example with a 1080 px screen: a 100x60 image gets target 1080, 700 < 1080 gives
                // a multiplier of 6, so it shows at 600x360.
                int nWidth = 0;
                int nMuitiply = 1;

                if (mValues.get(position)._lImgWidth > mValues.get(position)._lImgHeight) {
                    // horizontal image uses the full screen width
                    nWidth = _nScreenWidth;
                } else {
                    // vertical image size 2/3 사용한다.
                    nWidth = (_nScreenWidth / 3) * 2;
                }

                // A second example: a 200x300 portrait image gets target 720. Widths 1400, 1200,
                // 1000 and 800 all fail, 600 < 720 passes, so the multiplier is 2 and the image
                // shows at 400x600. The multiplier never goes above 6.
                if ((7 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 6;
                } else if ((6 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 5;
                } else if ((5 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 4;
                } else if ((4 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 3;
                } else if ((3 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 2;
                }

                // The stored image width and height are multiplied by the same factor, so the
                // aspect ratio is kept.
                holder._ivMsgSend.getLayoutParams().width = (int) (mValues.get(position)._lImgWidth * nMuitiply);
                holder._ivMsgSend.getLayoutParams().height = (int) (mValues.get(position)._lImgHeight * nMuitiply);

                holder._layoutSendDoc.setVisibility(View.GONE);
                holder._ivPlayImgSend.setVisibility(View.GONE);
                holder._ivAudioMsgSend.setVisibility(View.GONE);
                holder._txtAudioDurationSend.setVisibility(View.GONE);
                holder._ivMsgSend.setVisibility(View.VISIBLE);
                // With no caption only the image shows; a caption is given the same width as the
                // scaled image so it wraps under it.
                if (mValues.get(position)._szMsg.length() == 0) {
                    // Single Message Image
                    holder._txtMsgSend.setVisibility(View.GONE);

                } else {
                    // Multi Message Image
                    holder._txtMsgSend.getLayoutParams().width = (int) (mValues.get(position)._lImgWidth * nMuitiply);
                    holder._txtMsgSend.setVisibility(View.VISIBLE);
                    holder._txtMsgSend.setText(mValues.get(position)._szMsg);
                }
                holder._wvSend.setVisibility(View.GONE);

                // For an unsent image, _szTNFileToken holds a local file path and is decoded
                // directly. If decoding returns null, the view keeps whatever bitmap it already
                // had.
                if (mValues.get(position)._lChatMsgID == Long.MAX_VALUE) {
                    Bitmap bm = BitmapFactory.decodeFile(mValues.get(position)._szTNFileToken);
                    if (bm != null) {
                        holder._ivMsgSend.setImageBitmap(bm);
                    }
                } else {
                    // add Load Image
                    if (mValues.get(position)._bDownloadFail == true) {
                        // Once a download has failed with a deleted-file error, the error icon is
                        // shown and no new request is queued. updateItem carries this flag onto
                        // replacement items.
                        holder._ivFileErrorSend.setVisibility(View.VISIBLE);
                    } else {
                        // Sent and received images request the thumbnail into the thumbnail folder
                        // and also pass the full-size token and image folder; the video and type 6
                        // branches pass the thumbnail only.
                        gApp._downloadImgCtl.addDownload(mValues.get(position)._szTNFileToken, Storage.getChatTNDir(mListener),
                                holder._ivMsgSend, true,
                                (int) mValues.get(position)._lImgWidth, (int) mValues.get(position)._lImgHeight,
                                mValues.get(position)._szFSFileToken, Storage.getChatImgDir(mListener));
                    }

                }

            } else if (mValues.get(position)._nMsgType == 3) {
                // Type 3 is a voice message, shown as a play icon, a seek bar inside a
                // width-scaled frame and a duration label.
                holder._ivPlayImgSend.setVisibility(View.GONE);
                holder._layoutSendDoc.setVisibility(View.GONE);
                holder._ivAudioMsgSend.setVisibility(View.VISIBLE);

                holder._txtAudioDurationSend.setVisibility(View.VISIBLE);
                holder._txtMsgSend.setVisibility(View.GONE);
                holder._ivMsgSend.setVisibility(View.GONE);
                holder._wvSend.setVisibility(View.GONE);

                holder._layoutAudioSend.setVisibility(View.VISIBLE);

                // The label shows whole seconds plus one. For example, 2500 ms shows 3" and 3000
                // ms shows 4".
                long nSecond = (mValues.get(position)._lDuration / 1000);
                nSecond = nSecond + 1;
                holder._txtAudioDurationSend.setText(Long.toString(nSecond) + "\"");

                // Send-side bar width: the space w is the screen width minus 1.5 times the profile
                // image width. Width grows at w per 10,000 ms and is clamped between 2.5 profile
                // widths and w. Example: with a 1080 px screen and a 100 px image, w is 930. A
                // 4000 ms clip gives 372 px, and a 1000 ms clip gives 93 px, raised to 250.
                int nInit = holder._ivImgSend.getLayoutParams().width;
                double w = _nScreenWidth - ((nInit / 2) + nInit);

                double pixel = (double) w / 10000.0;
                double dAudioWidth = pixel * mValues.get(position)._lDuration;
                if (dAudioWidth > w) {
                    dAudioWidth = w;
                } else {
                    if (dAudioWidth < (nInit * 2.5)) {
                        dAudioWidth = (nInit * 2.5);
                    }
                }

                holder._layoutAudioSend.getLayoutParams().width = (int) dAudioWidth;
                holder._ivAudioMsgSend.setImageResource(R.drawable.ic_audio_play);

                // The send-side bar is always gray. Its maximum is the duration in milliseconds,
                // so progress values are playback positions in ms.
                doVoiceSeekBar(holder._sbAudioSend, SEEKBAR_VOICE_COLOR_SEND);

                holder._sbAudioSend.setMax((int) mValues.get(position)._lDuration);

                // The saved position is put back only while another item is marked as playing;
                // with nothing playing, the bar keeps the progress it already had.
                if (chatItemPlayAudio != null && chatItemPlayAudio._dbid != mValues.get(position)._dbid) {
                    holder._sbAudioSend.setProgress(mValues.get(position)._nAudioPosition);
                }

                // Starting a drag reports action 3 to the activity. Releasing it reports action 2
                // with the new position and stores that position on the item, so a later bind or
                // refresh can restore it.
                holder._sbAudioSend.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        mListener.DoItemSelected(mValues.get(fposition), 2, seekBar.getProgress());
                        mValues.get(fposition)._nAudioPosition = seekBar.getProgress();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        mListener.DoItemSelected(mValues.get(fposition), 3, 0);
                    }
                });

                // Unsent voice items skip the local file check. Sent ones look for the file named
                // by the full-size token in the voice folder.
                if (mValues.get(position)._lChatMsgID != Long.MAX_VALUE) {
                    File sysFile = new File(Storage.getChatVoiceDir(mListener) + "/" + mValues.get(position)._szFSFileToken);
                    boolean bFileExist = sysFile.exists();
                    if (bFileExist == true) {
                        holder._ivDownloadSend.setVisibility(View.INVISIBLE);

                    } else {
                        if (mValues.get(position)._bDownloadFail == true) {
                            holder._ivFileErrorSend.setVisibility(View.VISIBLE);
                        } else {
                            // Voice is fetched automatically only for account type 1 or for
                            // headers with at most six detail rows. Otherwise the download icon
                            // waits for a tap. Example: account type 2 with 10 rows needs a tap,
                            // and with 5 rows it downloads at once.
                            if (_chatAccHdrItem._ChatAccType != 1 &&
                                    _chatAccHdrItem._nTotalDtl > 6) {
                                holder._ivDownloadSend.setVisibility(View.VISIBLE);
                            } else {
                                // start the download automatically
                                holder._ivDownloadSend.setVisibility(View.INVISIBLE);

                                holder._pbSend.setVisibility(View.VISIBLE);
                                holder._pbSend.setProgress(0);
                                // The bar's maximum is the full file size, because
                                // onDownloadProgressListener reports progress as a byte count.
                                holder._pbSend.setMax((int) mValues.get(position)._lSizeFS);

                                // The item goes in as the first extra parameter and the progress
                                // bar as the second. The callbacks compare that bar with the
                                // holder's bars to tell which half to update.
                                gApp._downloadImgCtl.addDownload(mValues.get(position)._szFSFileToken,
                                        Storage.getChatVoiceDir(mListener), _me, _me, null, mValues.get(position), holder._pbSend, null);
                            }
                        }
                    }
                }

            } else if (mValues.get(position)._nMsgType == 4) {
                // Type 4 is a video. When the thumbnail width is known it is scaled like an image;
                // otherwise a square one third of the screen wide is used.
                int nWidth = 0;
                int nMuitiply = 1;

                if (mValues.get(position)._lImgWidth > 0) {
                    if (mValues.get(position)._lImgWidth > mValues.get(position)._lImgHeight) {
                        // horizontal image uses the full screen width
                        nWidth = _nScreenWidth;
                    } else {
                        // vertical image size 2/3 사용한다.
                        nWidth = (_nScreenWidth / 3) * 2;
                    }

                    if ((7 * mValues.get(position)._lImgWidth) < nWidth) {
                        nMuitiply = 6;
                    } else if ((6 * mValues.get(position)._lImgWidth) < nWidth) {
                        nMuitiply = 5;
                    } else if ((5 * mValues.get(position)._lImgWidth) < nWidth) {
                        nMuitiply = 4;
                    } else if ((4 * mValues.get(position)._lImgWidth) < nWidth) {
                        nMuitiply = 3;
                    } else if ((3 * mValues.get(position)._lImgWidth) < nWidth) {
                        nMuitiply = 2;
                    }

                    holder._ivMsgSend.getLayoutParams().width = (int) (mValues.get(position)._lImgWidth * nMuitiply);
                    holder._ivMsgSend.getLayoutParams().height = (int) (mValues.get(position)._lImgHeight * nMuitiply);
                } else {
                    // Example: on a 1080 px screen, a video without a known width gets a 360x360
                    // thumbnail area.
                    holder._ivMsgSend.getLayoutParams().width = _nScreenWidth / 3;
                    holder._ivMsgSend.getLayoutParams().height = _nScreenWidth / 3;
                }

                // A play overlay is drawn over the thumbnail, and the duration label is reused to
                // show the video length.
                holder._ivPlayImgSend.setImageResource(R.drawable.ic_play_circle_filled_gray_48px);

                holder._layoutSendDoc.setVisibility(View.GONE);
                holder._ivPlayImgSend.setVisibility(View.VISIBLE);
                holder._ivAudioMsgSend.setVisibility(View.GONE);

                holder._txtAudioDurationSend.setVisibility(View.VISIBLE);
                holder._ivMsgSend.setVisibility(View.VISIBLE);

                if (mValues.get(position)._szMsg.length() == 0) {
                    // Single Message Video
                    holder._txtMsgSend.setVisibility(View.GONE);

                } else {
                    // multi Message video
                    holder._txtMsgSend.getLayoutParams().width = (int) (mValues.get(position)._lImgWidth * nMuitiply);
                    holder._txtMsgSend.setVisibility(View.VISIBLE);
                    holder._txtMsgSend.setText(mValues.get(position)._szMsg);
                }
                holder._wvSend.setVisibility(View.GONE);

                // The video length uses the same seconds-plus-one rule as voice.
                long nSecond = (mValues.get(position)._lDuration / 1000);
                nSecond = nSecond + 1;
                holder._txtAudioDurationSend.setText(Long.toString(nSecond) + "\"");

                if (mValues.get(position)._lChatMsgID == Long.MAX_VALUE) {
                    // An unsent video without a thumbnail path shows a dark gray square the size
                    // of the fallback area; with a path, the local file is decoded.
                    if (mValues.get(position)._szTNFileToken.length() == 0) {
                        Bitmap bm = Comm.getColorBitmap(mListener, _nScreenWidth / 3, _nScreenWidth / 3, Color.DKGRAY);
                        holder._ivMsgSend.setImageBitmap(bm);
                    } else {
                        Bitmap bm = BitmapFactory.decodeFile(mValues.get(position)._szTNFileToken);
                        holder._ivMsgSend.setImageBitmap(bm);
                    }
                } else {
                    // add Load Image
                    if (mValues.get(position)._bDownloadFail == true) {
                        holder._ivFileErrorSend.setVisibility(View.VISIBLE);
                    } else {
                        // A sent video with an empty thumbnail token also gets the gray square;
                        // otherwise only the thumbnail is requested, without a full-size token.
                        if (mValues.get(position)._szTNFileToken.length() == 0) {
                            Bitmap bm = Comm.getColorBitmap(mListener, _nScreenWidth / 3, _nScreenWidth / 3, Color.DKGRAY);
                            holder._ivMsgSend.setImageBitmap(bm);

                        } else {
                            gApp._downloadImgCtl.addDownload(mValues.get(position)._szTNFileToken, Storage.getChatTNDir(mListener), holder._ivMsgSend, true,
                                    (int) mValues.get(position)._lImgWidth, (int) mValues.get(position)._lImgHeight);
                        }
                    }
                }

            } else if (mValues.get(position)._nMsgType == 5) {
                String szExt = Comm.getFileExtension(mValues.get(position)._szMsg);
                String szPath = Comm.getTmpFilePath(mListener) + "." + szExt;

                // Calculate Size
                int nMuitiply = 1;
                // The document icon is 48 px, doubled to 96 px on any screen wider than 144 px.
                int nSize = 48;

                if (144 < _nScreenWidth) {
                    if (144 < _nScreenWidth) {
                        nMuitiply = 2;
                    }
                }

                holder._ivSendDoc.getLayoutParams().width = nSize * nMuitiply;
                holder._ivSendDoc.getLayoutParams().height = nSize * nMuitiply;

                holder._layoutSendDoc.setVisibility(View.VISIBLE);
                holder._ivPlayImgSend.setVisibility(View.GONE);
                holder._ivAudioMsgSend.setVisibility(View.GONE);

                holder._txtMsgSend.setVisibility(View.GONE);
                holder._ivMsgSend.setVisibility(View.GONE);
                holder._wvSend.setVisibility(View.GONE);
                holder._txtAudioDurationSend.setVisibility(View.GONE);

                String szFileName;
                // The shown name prefers _szCSFileName and falls back to _szMsg.
                if (mValues.get(position)._szCSFileName.length() > 0) {
                    szFileName = mValues.get(position)._szCSFileName;
                } else {
                    szFileName = mValues.get(position)._szMsg;
                }

                // Names over 30 characters are cut to their first 29 plus "...". For example, a
                // 35-character name becomes 32 characters.
                if (szFileName.length() > 30) {
                    holder._tvSendDoc.setText(szFileName.substring(0, 29) + "...");
                } else {
                    holder._tvSendDoc.setText(szFileName);
                }

                // Documents never download automatically. For sent items the download icon shows
                // until the file named by _szCSFileToken exists in the document folder; unsent
                // ones never show it.
                if (mValues.get(position)._lChatMsgID == Long.MAX_VALUE) {
                    holder._ivDownloadSend.setVisibility(View.INVISIBLE);
                } else {
                    if (mValues.get(position)._bDownloadFail == true) {
                        holder._ivFileErrorSend.setVisibility(View.VISIBLE);

                    } else {
                        File sysFile = new File(Storage.getChatDocDir(mListener) + "/" + mValues.get(position)._szCSFileToken);
                        boolean bFileExist = sysFile.exists();
                        if (bFileExist == true) {
                            holder._ivDownloadSend.setVisibility(View.INVISIBLE);
                        } else {
                            holder._ivDownloadSend.setVisibility(View.VISIBLE);
                        }
                    }
                }

                holder._ivSendDoc.setImageResource(R.drawable.ic_insert_drive_file);

            } else if (mValues.get(position)._nMsgType == 6) {
                int nWidth = 0;
                int nMuitiply = 1;

                if (mValues.get(position)._lImgWidth > mValues.get(position)._lImgHeight) {
                    // horizontal image uses the full screen width
                    nWidth = _nScreenWidth;
                } else {
                    // vertical image size 2/3 사용한다.
                    nWidth = (_nScreenWidth / 3) * 2;
                }

                if ((7 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 6;
                } else if ((6 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 5;
                } else if ((5 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 4;
                } else if ((4 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 3;
                } else if ((3 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 2;
                }

                holder._ivMsgSend.getLayoutParams().width = (int) (mValues.get(position)._lImgWidth * nMuitiply);
                holder._ivMsgSend.getLayoutParams().height = (int) (mValues.get(position)._lImgHeight * nMuitiply);

                holder._layoutSendDoc.setVisibility(View.GONE);
                holder._ivPlayImgSend.setVisibility(View.GONE);
                holder._ivAudioMsgSend.setVisibility(View.GONE);
                holder._txtAudioDurationSend.setVisibility(View.GONE);
                holder._ivMsgSend.setVisibility(View.VISIBLE);
                holder._txtMsgSend.setVisibility(View.GONE);
                holder._wvSend.setVisibility(View.GONE);

                // Type 6 is scaled like an image. Unsent items decode their local path, and sent
                // ones request the thumbnail only.
                if (mValues.get(position)._lChatMsgID == Long.MAX_VALUE) {
                    Bitmap bm = BitmapFactory.decodeFile(mValues.get(position)._szTNFileToken);
                    holder._ivMsgSend.setImageBitmap(bm);
                } else {

                    // add Load Image
                    if (mValues.get(position)._bDownloadFail == true) {
                        holder._ivFileErrorSend.setVisibility(View.VISIBLE);
                    } else {

                        gApp._downloadImgCtl.addDownload(mValues.get(position)._szTNFileToken, Storage.getChatTNDir(mListener),
                                holder._ivMsgSend, true, (int) mValues.get(position)._lImgWidth, (int) mValues.get(position)._lImgHeight);
                    }
                }

            } else if (mValues.get(position)._nMsgType == 7) {
                // Type 7 is HTML content shown in a WebView; every other content part of the send
                // half is hidden.
                holder._layoutSendFrame.setVisibility(View.GONE);
                holder._layoutSendDoc.setVisibility(View.GONE);
                holder._ivPlayImgSend.setVisibility(View.GONE);
                holder._ivAudioMsgSend.setVisibility(View.GONE);
                holder._txtAudioDurationSend.setVisibility(View.GONE);
                holder._ivMsgSend.setVisibility(View.GONE);
                holder._txtMsgSend.setVisibility(View.GONE);

                // A nonzero _lImgHeight means the content height has been measured on an earlier
                // bind, and the web view then gets a fixed height of one third of the screen
                // height. With height 0 it wraps content so the page can be measured.
                if (mValues.get(fposition)._lImgHeight != 0) {
                    if (mValues.get(fposition)._lImgHeight >= (_nScreenWidth / 3)) {
                        holder._wvSend.getLayoutParams().height = _nScreenHeight / 3;
                    } else {
                        holder._wvSend.getLayoutParams().height = _nScreenHeight / 3;
                    }

                    holder._ivMsgSend.setVisibility(View.GONE);

                } else {
                    holder._wvSend.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder._ivMsgSend.setVisibility(View.GONE);

                }
                // JavaScript is turned on for this web view, and navigation is handled by a
                // ChatListWebViewClient built with the message ID.
                holder._wvSend.getSettings().setJavaScriptEnabled(true);
                ChatListWebViewClient webViewClient = new ChatListWebViewClient(mListener, mValues.get(position)._lChatMsgID);

                // store the rendered content height once the page has been laid out
                holder._wvSend.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    // On each layout, and while this item is still linked to a holder whose send
                    // web view is this view, a nonzero content height that differs from the stored
                    // one is saved to the database and the item. The listener then removes itself.
                    // A zero content height keeps it registered so the next layout can try again.
                    // If the item is no longer linked, or the view now belongs to another item, it
                    // removes itself at once.
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                        if (mValues.get(fposition)._viewHolder != null) {
                            if (mValues.get(fposition)._viewHolder._wvSend.equals(v)) {
                                WebView fWebView = (WebView) v;

                                if (fWebView.getContentHeight() != 0) {
                                    if (mValues.get(fposition)._lImgHeight != fWebView.getContentHeight()) {

                                        mValues.get(fposition)._viewHolder._ivMsgRecv.setVisibility(View.GONE);

                                        ChatListDB db = new ChatListDB(mListener);
                                        // Storing the measured height lets later binds take the
                                        // fixed-height path.
                                        db.setItemHeight(mValues.get(fposition)._lChatMsgID, fWebView.getContentHeight());
                                        mValues.get(fposition)._lImgHeight = fWebView.getContentHeight();
                                    }

                                    mValues.get(fposition)._viewHolder._wvSend.removeOnLayoutChangeListener(this);
                                }
                            } else {
                                v.removeOnLayoutChangeListener(this);
                            }
                        } else {
                            v.removeOnLayoutChangeListener(this);
                        }
                    }
                });

                // The client is set before loadData so it already handles the first page load.
                holder._wvSend.setWebViewClient(webViewClient);
                // The item's text is loaded as inline HTML with UTF-8 encoding.
                holder._wvSend.loadData(mValues.get(position)._szMsg, "text/html; charset=utf-8", "UTF-8");

                holder._wvSend.setVisibility(View.VISIBLE);

                final ViewHolder holder1 = fholder;
                // The WebView takes touches for itself, so the row's tap listener would not fire
                // over it. This listener repeats the row's tap behaviour.
                holder._wvSend.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Returning true for ACTION_DOWN is needed for the matching
                                // ACTION_UP to reach this listener.
                                return true;
                            case MotionEvent.ACTION_UP:

                                if (mListener != null) {
                                    if (_listItemSelected.size() > 0) {
                                        // In selection mode the tap toggles the flag, updates the
                                        // highlight on the half that matches the item's side and
                                        // keeps _listItemSelected in step; action 1 is then
                                        // reported.
                                        mValues.get(fposition)._bSelect = !mValues.get(fposition)._bSelect;
                                        if (mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_UNSEND || mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_SEND) {
                                            holder1._layoutSend.setSelected(mValues.get(fposition)._bSelect);
                                            holder1._layoutFrameSend.setSelected(mValues.get(fposition)._bSelect);
                                        } else if (mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_RECV) {
                                            holder1._layoutRecv.setSelected(mValues.get(fposition)._bSelect);
                                            holder1._layoutFrameRecv.setSelected(mValues.get(fposition)._bSelect);
                                        }

                                        if (mValues.get(fposition)._bSelect == true) {
                                            _listItemSelected.add(mValues.get(fposition));
                                        } else {
                                            _listItemSelected.remove(mValues.get(fposition));
                                        }

                                        mListener.DoItemSelected(mValues.get(fposition), 1, 0);

                                    } else {
                                        // View
                                        if (mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_RECV) {
                                            mListener.DoItemSelected(mValues.get(fposition), 0, 0);
                                        } else {
                                            mListener.DoItemSelected(mValues.get(fposition), 0, 0);
                                        }
                                    }
                                }
                                // Outside selection mode a tap reports action 0 with position 0
                                // whatever the side, and then passes the event on.
                                return false;

                        }

                        return false;
                    }
                });

            } else {
                // Any message type without a branch shows the update-version text on the send
                // side.
                holder._layoutRecvDoc.setVisibility(View.GONE);
                holder._ivPlayImgRecv.setVisibility(View.GONE);
                holder._ivAudioMsgSend.setVisibility(View.GONE);
                holder._txtAudioDurationSend.setVisibility(View.GONE);
                holder._ivMsgSend.setVisibility(View.GONE);
                holder._txtMsgSend.setVisibility(View.VISIBLE);
                holder._wvSend.setVisibility(View.GONE);
                holder._txtMsgSend.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder._txtMsgSend.setText(R.string.chat_error_update_version);
            }

            // A sender name and profile picture are shown on the send side only for items with
            // flow type 1 or 2 when the current user is admin or official. In every other case the
            // name is hidden with zero height and the profile frame is narrowed to 10 px.
            if (mValues.get(position)._nFlowType == 2 || mValues.get(position)._nFlowType == 1) {
                if (_chatAccDtlItem.IsPostChatAdmin() == true || _chatAccDtlItem.IsPostChatOfficial() == true) {
                    UserDB.UserItem userItem = getUser(mValues.get(position)._lFromUserID, mListener._lChatAccHdrID);
                    if (userItem != null) {
                        holder._txtUserNameSend.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder._txtUserNameSend.setVisibility(View.VISIBLE);

                        holder._txtUserNameSend.setText(userItem._szUserName);

                        // A user with an empty thumbnail token gets the default no-user icon;
                        // otherwise the profile thumbnail is requested with the placeholder
                        // bitmap.
                        if (userItem._szTNFileToken.length() == 0) {
                            holder._ivImgSend.setImageResource(R.drawable.ic_no_user);

                        } else {
                            gApp._downloadImgCtl.addDownload(userItem._szTNFileToken, Storage.getChatTNDir(mListener), holder._ivImgSend, false, _bmProfileDummyBitmap);
                        }
                    } else {
                        // When no user is found, the name keeps zero height and the placeholder
                        // bitmap is shown in place of the picture.
                        holder._txtUserNameSend.setVisibility(View.INVISIBLE);
                        holder._txtUserNameSend.setHeight(0);
                        holder._txtUserNameSend.setText("");
                        holder._ivImgSend.setImageBitmap(_bmProfileDummyBitmap);
                    }

                } else {
                    holder._txtUserNameSend.setVisibility(View.INVISIBLE);
                    holder._txtUserNameSend.setHeight(0);

                    holder._ivImgSend.setVisibility(View.INVISIBLE);
                    holder._frmImgSendFrame.getLayoutParams().width = 10;
                }
            } else {
                holder._txtUserNameSend.setVisibility(View.INVISIBLE);
                holder._txtUserNameSend.setHeight(0);

                holder._ivImgSend.setVisibility(View.INVISIBLE);
                holder._frmImgSendFrame.getLayoutParams().width = 10;
            }

            // -- Chatting Send Item
        } else {
            // ++ Chatting Receive Item
            // IF (Message Receive Item) THEN
            mValues.get(position)._nLayoutSide = LAYOUT_SIDE_RECV;
            // Receive-side rows always get the RECV side, and unlike the send side they have no
            // unsent case or status icon.
            holder._layoutFrameRecv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder._layoutSend.setVisibility(View.GONE);
            holder._layoutRecv.setVisibility(View.VISIBLE);

            holder._ivDownloadRecv.setVisibility(View.INVISIBLE);
            holder._layoutAudioRecv.setVisibility(View.GONE);
            // The receive time always comes from the server time, with no local fallback.
            holder._tvTimeRecv.setText(Comm.TimeStampToLStringTime(mValues.get(position)._lSvrCreateTime));

            if (mValues.get(position)._nMsgType == 1) {
                holder._layoutRecvDoc.setVisibility(View.GONE);
                holder._ivPlayImgRecv.setVisibility(View.GONE);
                holder._ivMsgRecv.setVisibility(View.GONE);
                holder._ivAudioMsgRecv.setVisibility(View.GONE);
                holder._txtAudioDurationRecv.setVisibility(View.GONE);
                holder._txtMsgRecv.setVisibility(View.VISIBLE);
                holder._txtMsgRecv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder._wvRecv.setVisibility(View.GONE);
                holder._txtMsgRecv.setText(mValues.get(position)._szMsg);
                // On this side, links are always added after the text is set and are always
                // tappable.
                Linkify.addLinks(holder._txtMsgRecv, Linkify.ALL);
                holder._txtMsgRecv.setMovementMethod(LinkMovementMethod.getInstance());

            } else if (mValues.get(position)._nMsgType == 2) {
                // Received images use the same scaling rule as sent ones; the worked examples at
                // the send-side image branch apply here too.
                int nWidth = 0;
                int nMuitiply = 1;

                if (mValues.get(position)._lImgWidth > mValues.get(position)._lImgHeight) {
                    // horizontal image uses the full screen width
                    nWidth = _nScreenWidth;
                } else {
                    // vertical image size 2/3 사용한다.
                    nWidth = (_nScreenWidth / 3) * 2;
                }

                if ((7 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 6;
                } else if ((6 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 5;
                } else if ((5 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 4;
                } else if ((4 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 3;
                } else if ((3 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 2;
                }

                // In debug builds the message type is added to the ID label that onBindViewHolder
                // set just before this call.
                if (gApp._DEBUG == true) {
                    holder._txtid.setText(holder._txtid.getText().toString() + " :  MSGTYPE_IMAGE");
                }

                holder._ivMsgRecv.getLayoutParams().width = (int) (mValues.get(position)._lImgWidth * nMuitiply);
                holder._ivMsgRecv.getLayoutParams().height = (int) (mValues.get(position)._lImgHeight * nMuitiply);

                holder._layoutRecvDoc.setVisibility(View.GONE);
                holder._ivPlayImgRecv.setVisibility(View.GONE);
                holder._txtAudioDurationRecv.setVisibility(View.GONE);
                holder._ivAudioMsgRecv.setVisibility(View.GONE);
                holder._ivMsgRecv.setVisibility(View.VISIBLE);
                holder._wvRecv.setVisibility(View.GONE);

                if (mValues.get(position)._szMsg.length() == 0) {
                    // Single Message Image
                    holder._txtMsgRecv.setVisibility(View.GONE);

                } else {
                    // Multi Message Image
                    holder._txtMsgRecv.getLayoutParams().width = (int) (mValues.get(position)._lImgWidth * nMuitiply);
                    holder._txtMsgRecv.setVisibility(View.VISIBLE);
                    holder._txtMsgRecv.setText(mValues.get(position)._szMsg);
                }

                // add Load Image
                if (mValues.get(position)._bDownloadFail == true) {
                    // A deleted-file failure shows the error icon in place of a new download
                    // request.
                    holder._ivFileErrorRecv.setVisibility(View.VISIBLE);
                } else {

                    // As on the send side, the thumbnail and full-size image are both requested.
                    gApp._downloadImgCtl.addDownload(mValues.get(position)._szTNFileToken, Storage.getChatTNDir(mListener),
                            holder._ivMsgRecv, true, (int) mValues.get(position)._lImgWidth,
                            (int) mValues.get(position)._lImgHeight, mValues.get(position)._szFSFileToken,
                            Storage.getChatImgDir(mListener));
                }

            } else if (mValues.get(position)._nMsgType == 3) {
                // Receive-side voice rows have no unsent branch, so their local file is always
                // checked.
                holder._layoutRecvDoc.setVisibility(View.GONE);
                holder._ivAudioMsgRecv.setVisibility(View.VISIBLE);
                holder._txtAudioDurationRecv.setVisibility(View.VISIBLE);
                holder._txtMsgRecv.setVisibility(View.GONE);
                holder._ivMsgRecv.setVisibility(View.GONE);
                holder._ivPlayImgRecv.setVisibility(View.GONE);
                holder._layoutAudioRecv.setVisibility(View.VISIBLE);
                holder._wvRecv.setVisibility(View.GONE);

                long nSecond = (mValues.get(position)._lDuration / 1000);
                nSecond = nSecond + 1;
                holder._txtAudioDurationRecv.setText(Long.toString(nSecond) + "\"");

                // Receive-side bar width uses the send-side profile image width as the unit. The
                // space w is the screen width minus 2.5 units, with a minimum width of 2 units.
                // Example: a 1080 px screen and a 100 px unit give w = 830, so a 5000 ms clip gets
                // 415 px and a 1000 ms clip is raised from 83 px to 200 px.
                int nInit = holder._ivImgSend.getLayoutParams().width;

                double w = _nScreenWidth - ((int) (nInit * 2) + (int) (nInit / 2));

                double dAudioWidth = (w / 10000.0) * mValues.get(position)._lDuration;
                if (dAudioWidth > w) {
                    dAudioWidth = w;
                } else if (dAudioWidth < (nInit * 2)) {
                    dAudioWidth = (nInit * 2);
                }

                holder._layoutAudioRecv.getLayoutParams().width = (int) dAudioWidth;
                // The bar is light blue once the clip has been heard by the current user or by
                // everyone, and red while neither flag is set.
                if (mValues.get(position)._bVoiceMyRead == true || mValues.get(position)._bVoiceAllRead == true) {
                    holder._ivAudioMsgRecv.setImageResource(R.drawable.ic_audio_play);
                    doVoiceSeekBar(holder._sbAudioRecv, SEEKBAR_VOICE_COLOR_READ);

                } else {
                    holder._ivAudioMsgRecv.setImageResource(R.drawable.ic_audio_play);
                    doVoiceSeekBar(holder._sbAudioRecv, SEEKBAR_VOICE_COLOR_NOT_READ);
                }

                holder._sbAudioRecv.setMax((int) mValues.get(position)._lDuration);

                if (chatItemPlayAudio != null && chatItemPlayAudio._dbid != mValues.get(position)._dbid) {
                    holder._sbAudioRecv.setProgress(mValues.get(position)._nAudioPosition);
                }

                holder._sbAudioRecv.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        mListener.DoItemSelected(mValues.get(fposition), 2, seekBar.getProgress());
                        mValues.get(fposition)._nAudioPosition = seekBar.getProgress();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        mListener.DoItemSelected(mValues.get(fposition), 3, 0);
                    }
                });

                // When the voice file is missing and no download has failed, the same account-type
                // and row-count rule decides between automatic download and a manual download
                // icon.
                File sysFile = new File(Storage.getChatVoiceDir(mListener) + "/" + mValues.get(position)._szFSFileToken);
                boolean bFileExist = sysFile.exists();
                if (bFileExist == true) {
                    holder._ivDownloadRecv.setVisibility(View.INVISIBLE);

                } else {
                    // 다운로드 되지 않은 음성 파일일 경우,
                    if (mValues.get(position)._bDownloadFail == true) {
                        holder._ivFileErrorRecv.setVisibility(View.VISIBLE);
                    } else {
                        if (_chatAccHdrItem._ChatAccType != 1 &&
                                _chatAccHdrItem._nTotalDtl > 6) {
                            holder._ivDownloadRecv.setVisibility(View.VISIBLE);
                        } else {
                            holder._ivDownloadRecv.setVisibility(View.INVISIBLE);

                            // 다운로드 하지 않았다면, Auto Download 시도한다.
                            holder._pbRecv.setVisibility(View.VISIBLE);
                            holder._pbRecv.setProgress(0);
                            holder._pbRecv.setMax((int) mValues.get(position)._lSizeFS);

                            // The receive progress bar goes in as the second extra parameter,
                            // which onDownloadProgressListener updates only on this side.
                            gApp._downloadImgCtl.addDownload(mValues.get(position)._szFSFileToken,
                                    Storage.getChatVoiceDir(mListener), _me, _me, null, mValues.get(position), holder._pbRecv, null);
                        }
                    }

                }

            } else if (mValues.get(position)._nMsgType == 4) {
                // Received videos are always scaled from the stored width and height, and only the
                // thumbnail is requested.
                int nWidth = 0;
                int nMuitiply = 1;

                if (mValues.get(position)._lImgWidth > mValues.get(position)._lImgHeight) {
                    // horizontal image uses the full screen width
                    nWidth = _nScreenWidth;
                } else {
                    // vertical image size 2/3 사용한다.
                    nWidth = (_nScreenWidth / 3) * 2;
                }

                if ((7 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 6;
                } else if ((6 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 5;
                } else if ((5 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 4;
                } else if ((4 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 3;
                } else if ((3 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 2;
                }

                if (gApp._DEBUG == true) {
                    holder._txtid.setText(holder._txtid.getText().toString() + " :  MSGTYPE_VIDEO");
                }

                holder._ivMsgRecv.getLayoutParams().width = (int) (mValues.get(position)._lImgWidth * nMuitiply);
                holder._ivMsgRecv.getLayoutParams().height = (int) (mValues.get(position)._lImgHeight * nMuitiply);

                holder._ivPlayImgRecv.setImageResource(R.drawable.ic_play_circle_filled_gray_48px);

                holder._layoutRecvDoc.setVisibility(View.GONE);
                holder._ivPlayImgRecv.setVisibility(View.VISIBLE);
                holder._ivAudioMsgRecv.setVisibility(View.GONE);

                holder._txtAudioDurationRecv.setVisibility(View.VISIBLE);
                holder._ivMsgRecv.setVisibility(View.VISIBLE);

                if (mValues.get(position)._szMsg.length() == 0) {
                    // Single Message Video
                    holder._txtMsgRecv.setVisibility(View.GONE);

                } else {
                    // multi Message video
                    holder._txtMsgRecv.getLayoutParams().width = (int) (mValues.get(position)._lImgWidth * nMuitiply);
                    holder._txtMsgRecv.setVisibility(View.VISIBLE);
                    holder._txtMsgRecv.setText(mValues.get(position)._szMsg);
                }
                holder._wvRecv.setVisibility(View.GONE);

                // add Load Image
                if (mValues.get(position)._bDownloadFail == true) {
                    holder._ivFileErrorRecv.setVisibility(View.VISIBLE);
                } else {

                    gApp._downloadImgCtl.addDownload(mValues.get(position)._szTNFileToken, Storage.getChatTNDir(mListener),
                            holder._ivMsgRecv, true, (int) mValues.get(position)._lImgWidth,
                            (int) mValues.get(position)._lImgHeight);
                }

            } else if (mValues.get(position)._nMsgType == 5) {
                String szExt = Comm.getFileExtension(mValues.get(position)._szMsg);
                String szPath = Comm.getTmpFilePath(mListener) + "." + szExt;

                // Calculate Size
                int nMuitiply = 1;
                // The document icon uses the same 48 px size, doubled on screens wider than 144
                // px.
                int nSize = 48;

                if (144 < _nScreenWidth) {
                    if (144 < _nScreenWidth) {
                        nMuitiply = 2;
                    }
                }

                holder._ivRecvDoc.getLayoutParams().width = nSize * nMuitiply;
                holder._ivRecvDoc.getLayoutParams().height = nSize * nMuitiply;

                holder._layoutRecvDoc.setVisibility(View.VISIBLE);
                holder._ivPlayImgRecv.setVisibility(View.GONE);
                holder._ivAudioMsgRecv.setVisibility(View.GONE);
                holder._txtMsgRecv.setVisibility(View.GONE);
                holder._ivMsgRecv.setVisibility(View.GONE);
                holder._txtAudioDurationRecv.setVisibility(View.GONE);
                holder._wvRecv.setVisibility(View.GONE);

                String szFileName;
                if (mValues.get(position)._szCSFileName.length() > 0) {
                    szFileName = mValues.get(position)._szCSFileName;
                } else {
                    szFileName = mValues.get(position)._szMsg;
                }

                if (szFileName.length() > 30) {
                    holder._tvRecvDoc.setText(szFileName.substring(0, 29) + "...");
                } else {
                    holder._tvRecvDoc.setText(szFileName);
                }

                // Received documents show the error icon after a deleted-file failure; otherwise
                // the download icon shows until the file exists in the document folder.
                if (mValues.get(position)._bDownloadFail == true) {
                    holder._ivFileErrorRecv.setVisibility(View.VISIBLE);

                } else {

                    File sysFile = new File(Storage.getChatDocDir(mListener) + "/" + mValues.get(position)._szCSFileToken);
                    boolean bFileExist = sysFile.exists();
                    if (bFileExist == true) {
                        holder._ivDownloadRecv.setVisibility(View.INVISIBLE);
                    } else {
                        holder._ivDownloadRecv.setVisibility(View.VISIBLE);
                    }
                }

                holder._ivRecvDoc.setImageResource(R.drawable.ic_insert_drive_file);

            } else if (mValues.get(position)._nMsgType == 6) {
                int nWidth = 0;
                int nMuitiply = 1;

                if (mValues.get(position)._lImgWidth > mValues.get(position)._lImgHeight) {
                    // horizontal image uses the full screen width
                    nWidth = _nScreenWidth;
                } else {
                    // vertical image size 2/3 사용한다.
                    nWidth = (_nScreenWidth / 3) * 2;
                }

                if ((7 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 6;
                } else if ((6 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 5;
                } else if ((5 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 4;
                } else if ((4 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 3;
                } else if ((3 * mValues.get(position)._lImgWidth) < nWidth) {
                    nMuitiply = 2;
                }

                holder._ivMsgRecv.getLayoutParams().width = (int) (mValues.get(position)._lImgWidth * nMuitiply);
                holder._ivMsgRecv.getLayoutParams().height = (int) (mValues.get(position)._lImgHeight * nMuitiply);

                holder._layoutRecvDoc.setVisibility(View.GONE);
                holder._ivPlayImgRecv.setVisibility(View.GONE);
                holder._ivAudioMsgRecv.setVisibility(View.GONE);
                holder._txtAudioDurationRecv.setVisibility(View.GONE);
                holder._ivMsgRecv.setVisibility(View.VISIBLE);
                holder._txtMsgRecv.setVisibility(View.GONE);
                holder._wvRecv.setVisibility(View.GONE);

                // add Load Image
                if (mValues.get(position)._bDownloadFail == true) {
                    holder._ivFileErrorRecv.setVisibility(View.VISIBLE);
                } else {

                    // Type 6 on the receive side requests the thumbnail only.
                    gApp._downloadImgCtl.addDownload(mValues.get(position)._szTNFileToken, Storage.getChatTNDir(mListener),
                            holder._ivMsgRecv, true, (int) mValues.get(position)._lImgWidth,
                            (int) mValues.get(position)._lImgHeight);
                }

            } else if (mValues.get(position)._nMsgType == 7) {
                holder._layoutRecvDoc.setVisibility(View.GONE);
                holder._ivPlayImgRecv.setVisibility(View.GONE);
                holder._ivMsgRecv.setVisibility(View.GONE);
                holder._ivAudioMsgRecv.setVisibility(View.GONE);
                holder._txtAudioDurationRecv.setVisibility(View.GONE);
                holder._txtMsgRecv.setVisibility(View.GONE);

                // The height rule is the same as on the send side: one third of the screen height
                // once measured, wrap content before that.
                if (mValues.get(fposition)._lImgHeight != 0) {
                    if (mValues.get(fposition)._lImgHeight >= (_nScreenWidth / 3)) {
                        holder._wvRecv.getLayoutParams().height = _nScreenHeight / 3;
                    } else {
                        holder._wvRecv.getLayoutParams().height = _nScreenHeight / 3;
                    }

                    holder._ivMsgRecv.setVisibility(View.GONE);

                } else {
                    holder._wvRecv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder._ivMsgRecv.setVisibility(View.GONE);
                }
                holder._wvRecv.getSettings().setJavaScriptEnabled(true);

                ChatListWebViewClient webViewClient = new ChatListWebViewClient(mListener, mValues.get(position)._lChatMsgID);

                // store the rendered content height once the page has been laid out
                holder._wvRecv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    // This works like the send-side listener but checks the receive web view. It
                    // stores the measured content height once and removes itself when the view no
                    // longer belongs to this item.
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (mValues.get(fposition)._viewHolder != null) {
                            if (mValues.get(fposition)._viewHolder._wvRecv.equals(v)) {
                                WebView fWebView = (WebView) v;
                                if (fWebView.getContentHeight() != 0) {
                                    if (mValues.get(fposition)._lImgHeight != fWebView.getContentHeight()) {
                                        mValues.get(fposition)._viewHolder._ivMsgRecv.setVisibility(View.GONE);

                                        ChatListDB db = new ChatListDB(mListener);
                                        db.setItemHeight(mValues.get(fposition)._lChatMsgID, fWebView.getContentHeight());
                                        mValues.get(fposition)._lImgHeight = fWebView.getContentHeight();
                                    }

                                    mValues.get(fposition)._viewHolder._wvRecv.removeOnLayoutChangeListener(this);
                                }
                            } else {
                                v.removeOnLayoutChangeListener(this);
                            }
                        } else {
                            v.removeOnLayoutChangeListener(this);
                        }

                    }
                });

                // The client is set before loadData so it handles the first load here too.
                holder._wvRecv.setWebViewClient(webViewClient);
                holder._wvRecv.loadData(mValues.get(position)._szMsg, "text/html; charset=utf-8", "UTF-8");

                holder._wvRecv.setVisibility(View.VISIBLE);

                final ViewHolder holder1 = fholder;
                // This touch handling is identical to the send-side web view: selection toggling
                // in selection mode, action 0 otherwise.
                holder._wvRecv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                return true;
                            case MotionEvent.ACTION_UP:

                                if (mListener != null) {
                                    if (_listItemSelected.size() > 0) {
                                        mValues.get(fposition)._bSelect = !mValues.get(fposition)._bSelect;
                                        if (mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_UNSEND || mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_SEND) {
                                            holder1._layoutSend.setSelected(mValues.get(fposition)._bSelect);
                                            holder1._layoutFrameSend.setSelected(mValues.get(fposition)._bSelect);
                                        } else if (mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_RECV) {
                                            holder1._layoutRecv.setSelected(mValues.get(fposition)._bSelect);
                                            holder1._layoutFrameRecv.setSelected(mValues.get(fposition)._bSelect);
                                        }

                                        if (mValues.get(fposition)._bSelect == true) {
                                            _listItemSelected.add(mValues.get(fposition));
                                        } else {
                                            _listItemSelected.remove(mValues.get(fposition));
                                        }

                                        mListener.DoItemSelected(mValues.get(fposition), 1, 0);

                                    } else {
                                        // View
                                        if (mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_RECV) {
                                            mListener.DoItemSelected(mValues.get(fposition), 0, 0);
                                        } else {
                                            mListener.DoItemSelected(mValues.get(fposition), 0, 0);
                                        }
                                    }
                                }

                                return false;

                        }

                        return false;
                    }
                });

            } else {
                // Unknown message types show the update-version text on the receive side.
                holder._layoutRecvDoc.setVisibility(View.GONE);
                holder._ivPlayImgRecv.setVisibility(View.GONE);
                holder._ivAudioMsgRecv.setVisibility(View.GONE);
                holder._txtAudioDurationRecv.setVisibility(View.GONE);
                holder._ivMsgRecv.setVisibility(View.GONE);
                holder._txtMsgRecv.setVisibility(View.VISIBLE);
                holder._wvRecv.setVisibility(View.GONE);
                holder._txtMsgRecv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder._txtMsgRecv.setText(R.string.chat_error_update_version);
            }

            // The sender is looked up for every received row, but the name and picture appear only
            // when the account type is 2. Other account types hide the name and narrow the profile
            // frame to 10 px. This line needs _chatAccHdrItem to be loaded.
            UserDB.UserItem userItem = getUser(mValues.get(position)._lFromUserID, mListener._lChatAccHdrID);
            if (_chatAccHdrItem._ChatAccType == 2) {
                if (userItem != null) {
                    holder._txtUserNameRecv.setText(userItem._szUserName);

                    if (userItem._szTNFileToken.length() == 0) {
                        holder._ivImgRecv.setImageResource(R.drawable.ic_no_user);
                    } else {
                        gApp._downloadImgCtl.addDownload(userItem._szTNFileToken, Storage.getChatTNDir(mListener), holder._ivImgRecv, false, _bmProfileDummyBitmap);
                    }
                } else {

                    holder._txtUserNameRecv.setText("");
                    holder._ivImgRecv.setImageResource(R.drawable.ic_no_user);
                }
            } else {
                holder._txtUserNameRecv.setVisibility(View.INVISIBLE);
                holder._txtUserNameRecv.setHeight(0);

                holder._ivImgRecv.setVisibility(View.INVISIBLE);
                holder._frmImgRecvFrame.getLayoutParams().width = 10;
            }

            // -- Chatting Receive Item
        } // end if of (Message Send Item)

        // System rows already use the label for their own text, so only ordinary rows get the date
        // separator and the tap, long-press and download listeners.
        if (mValues.get(position)._nLayoutSide != LAYOUT_SIDE_SYSTEM) {

            // ++ Chatting Item Date Split
            // IF (이전 Message와 현재 Message가 같은 날짜가 아닐 때) THEN
            if (position > 0) {
                ChatListItem chatItemPrev;
                ChatListItem chatItem;
                chatItemPrev = mValues.get(position - 1);
                chatItem = mValues.get(position);
                // When the previous item is unsent and has message type 0, this row's server time
                // is printed in full as a medium date with a short time.
                if (chatItemPrev._lChatMsgID == Long.MAX_VALUE && chatItemPrev._nMsgType == 0) {
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM,
                            DateFormat.SHORT);
                    String szTime = dateFormat.format(new java.util.Date(Comm.getSvrToLTime(mListener, chatItem._lSvrCreateTime)));

                    holder._lbDate.setBackgroundResource(R.drawable.button_round_chat_date);
                    holder._lbDate.setTextSize(_fSystemDateFontSize);
                    holder._lbDate.setText(szTime);
                } else {
                    // Comm.TimeChat compares the two server times and returns an empty string when
                    // no separator is needed; the label is hidden in that case.
                    String szTime = Comm.TimeChat(mListener, chatItemPrev._lSvrCreateTime, chatItem._lSvrCreateTime);
                    if (szTime.length() == 0) {
                        holder._lbDate.setVisibility(View.GONE);
                    } else {
                        holder._lbDate.setVisibility(View.VISIBLE);
                        holder._lbDate.setBackgroundResource(R.drawable.button_round_chat_date);
                        holder._lbDate.setTextSize(_fSystemDateFontSize);
                        holder._lbDate.setText(szTime);
                    }
                }
            } else {
                // The first row never shows a separator.
                holder._lbDate.setVisibility(View.GONE);
            }
            // end if
            // -- Chatting Item Date Split

            // ++ Chatting Item Process

            holder._ivAudioMsgRecv.setLongClickable(false);
            // The audio icons do not take long presses, so pressing them does not start selection.
            holder._ivAudioMsgSend.setLongClickable(false);

            //// 다운로드 이벤트 처리
            final ViewHolder holder1 = fholder;
            // Manual download: the icon is hidden and the bar shown at 0. Voice then downloads by
            // full-size token and size into the voice folder, and documents by _szCSFileToken and
            // _lSizeCS into the document folder. For other types only the views change.
            holder._ivDownloadRecv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    clsApp gApp = ((clsApp) mListener.getApplication());

                    holder1._ivDownloadRecv.setVisibility(View.INVISIBLE);
                    holder1._pbRecv.setVisibility(View.VISIBLE);
                    holder1._pbRecv.setProgress(0);

                    if (mValues.get(fposition)._nMsgType == 3) {
                        holder1._pbRecv.setMax((int) mValues.get(fposition)._lSizeFS);

                        gApp._downloadImgCtl.addDownload(mValues.get(fposition)._szFSFileToken,
                                Storage.getChatVoiceDir(mListener), _me, _me, null, mValues.get(fposition), holder1._pbRecv, null);

                    } else if (mValues.get(fposition)._nMsgType == 5) {
                        holder1._pbRecv.setMax((int) mValues.get(fposition)._lSizeCS);

                        gApp._downloadImgCtl.addDownload(mValues.get(fposition)._szCSFileToken,
                                Storage.getChatDocDir(mListener), _me, _me, null, mValues.get(fposition), holder1._pbRecv, null);
                    }
                }
            });

            // The send-side download icon works the same way, using the send progress bar.
            holder._ivDownloadSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clsApp gApp = ((clsApp) mListener.getApplication());

                    holder1._ivDownloadSend.setVisibility(View.INVISIBLE);
                    holder1._pbSend.setVisibility(View.VISIBLE);
                    holder1._pbSend.setProgress(0);

                    if (mValues.get(fposition)._nMsgType == 3) {
                        holder1._pbSend.setMax((int) mValues.get(fposition)._lSizeFS);

                        gApp._downloadImgCtl.addDownload(mValues.get(fposition)._szFSFileToken,
                                Storage.getChatVoiceDir(mListener), _me, _me, null, mValues.get(fposition), holder1._pbSend, null);

                    } else if (mValues.get(fposition)._nMsgType == 5) {
                        holder1._pbSend.setMax((int) mValues.get(fposition)._lSizeCS);

                        gApp._downloadImgCtl.addDownload(mValues.get(fposition)._szCSFileToken,
                                Storage.getChatDocDir(mListener), _me, _me, null, mValues.get(fposition), holder1._pbSend, null);
                    }
                }
            });
            //// 다운로드 이벤트 처리

            holder.mView.setOnClickListener(new View.OnClickListener() {

                // A row tap toggles selection while selection mode is active. Otherwise it reports
                // action 0 with the current seek bar progress of the linked holder, which gives
                // the activity the playback position for voice items.
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        if (_listItemSelected.size() > 0) {

                            mValues.get(fposition)._bSelect = !mValues.get(fposition)._bSelect;
                            if (mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_UNSEND || mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_SEND) {
                                holder1._layoutSend.setSelected(mValues.get(fposition)._bSelect);
                                holder1._layoutFrameSend.setSelected(mValues.get(fposition)._bSelect);

                            } else if (mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_RECV) {
                                holder1._layoutRecv.setSelected(mValues.get(fposition)._bSelect);
                                holder1._layoutFrameRecv.setSelected(mValues.get(fposition)._bSelect);
                            }

                            if (mValues.get(fposition)._bSelect == true) {
                                _listItemSelected.add(mValues.get(fposition));
                            } else {
                                _listItemSelected.remove(mValues.get(fposition));
                            }

                            mListener.DoItemSelected(mValues.get(fposition), 1, 0);
                        } else {
                            // View
                            if (mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_RECV) {
                                // This reads the progress through the item's holder link, which
                                // the bind at the start of doBindViewHolder set to this row's
                                // holder.
                                mListener.DoItemSelected(mValues.get(fposition), 0, mValues.get(fposition)._viewHolder._sbAudioRecv.getProgress());
                            } else {
                                mListener.DoItemSelected(mValues.get(fposition), 0, mValues.get(fposition)._viewHolder._sbAudioSend.getProgress());
                            }
                        }
                    }
                }
            });
            // A long press toggles selection whether or not selection mode is active, so pressing
            // an item while nothing is selected starts selection mode.
            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    if (mListener != null) {
                        mValues.get(fposition)._bSelect = !mValues.get(fposition)._bSelect;
                        if (mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_UNSEND || mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_SEND) {
                            holder1._layoutSend.setSelected(mValues.get(fposition)._bSelect);
                            holder1._layoutFrameSend.setSelected(mValues.get(fposition)._bSelect);
                        } else if (mValues.get(fposition)._nLayoutSide == LAYOUT_SIDE_RECV) {
                            holder1._layoutRecv.setSelected(mValues.get(fposition)._bSelect);
                            holder1._layoutFrameRecv.setSelected(mValues.get(fposition)._bSelect);
                        }

                        if (mValues.get(fposition)._bSelect == true) {
                            _listItemSelected.add(mValues.get(fposition));
                        } else {
                            _listItemSelected.remove(mValues.get(fposition));
                        }

                        mListener.DoItemSelected(mValues.get(fposition), 1, 0);
                    }

                    // Returning true uses up the long press, so no tap follows it.
                    return true;
                }
            });

            // -- Chatting Item Process
        }

    }

    /**
     * The debug ID label is written before doBindViewHolder because the image and video branches
     * add to its text. Reversing the order would lose those additions on recycled rows.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        System.nanoTime();
        clsApp gApp = ((clsApp) mListener.getApplication());
        if (gApp._DEBUG == true) {
            holder._txtid.setVisibility(View.VISIBLE);
            // The label shows the server message ID, the position and the local row ID.
            holder._txtid.setText(String.valueOf(mValues.get(position)._lChatMsgID) + " : " + position + " : dbid: " + mValues.get(position)._dbid);
        } else {
            holder._txtid.setVisibility(View.GONE);
        }
        doBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Returns null when the list is empty.
     */
    public ChatListItem getFirstItem() {
        if (mValues.size() == 0) return null;
        return mValues.get(0);
    }

    /**
     * Returns null when the list is empty.
     */
    public ChatListItem getLastItem() {
        if (mValues.size() == 0) return null;
        return mValues.get(mValues.size() - 1);
    }

    /**
     * Finds the item by _dbid and returns the one right after it, but only if that one is a voice
     * message from the same sender. Example: for [voice A1, voice A2, text A3], the next after A1
     * is A2 and the next after A2 is null.
     */
    public ChatListItem getNextPlayVoiceItem(ChatListItem chatItem) {
        if (mValues.size() == 0) return null;

        // The loop stops one short of the end, so the last item never has a next item and index
        // nCount + 1 always stays in range.
        for (int nCount = 0; nCount < (mValues.size() - 1); nCount++) {
            if (mValues.get(nCount)._dbid == chatItem._dbid) {
                if (mValues.get(nCount + 1)._nMsgType == 3) {
                    if (mValues.get(nCount + 1)._lFromUserID == chatItem._lFromUserID) {
                        return mValues.get(nCount + 1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only items linked to a holder are matched, so an item that is in the list but not on screen
     * gives -1 and the refresh methods skip it.
     */
    public int getItemPosition(ChatListItem chatItem) {
        for (int nCount = 0; nCount < mValues.size(); nCount++) {
            if (mValues.get(nCount)._viewHolder != null && chatItem._dbid == mValues.get(nCount)._dbid) {
                return nCount;
            }
        }
        return -1;
    }

    /**
     * Replaces the whole list with a single item and clears the selection, then redraws
     * everything.
     */
    public void clearAllItem(ChatListItem chatListItem) {
        _listItemSelected.clear();
        mValues.clear();
        mValues.add(chatListItem);
        notifyDataSetChanged();
    }

    /**
     * The new items are taken in the given order; unlike the constructor, this does not reverse
     * them.
     */
    public void clearAndAddItem(List<ChatListItem> chatListItem) {
        _listItemSelected.clear();
        mValues.clear();
        mValues.addAll(chatListItem);
        notifyDataSetChanged();
    }

    /**
     * Clears every selection flag. Highlights are removed at once only on linked holders; unlinked
     * rows lose their highlight at their next bind, because binding restores it from the flag.
     */
    public void clearSelection() {
        for (int nCount = 0; nCount < mValues.size(); nCount++) {
            if (mValues.get(nCount)._bSelect == true) {
                mValues.get(nCount)._bSelect = false;

                if (mValues.get(nCount)._viewHolder != null) {
                    if (mValues.get(nCount)._nLayoutSide == LAYOUT_SIDE_UNSEND || mValues.get(nCount)._nLayoutSide == LAYOUT_SIDE_SEND) {
                        mValues.get(nCount)._viewHolder._layoutSend.setSelected(false);
                        mValues.get(nCount)._viewHolder._layoutFrameSend.setSelected(false);
                    } else if (mValues.get(nCount)._nLayoutSide == LAYOUT_SIDE_RECV) {
                        mValues.get(nCount)._viewHolder._layoutRecv.setSelected(false);
                        mValues.get(nCount)._viewHolder._layoutFrameRecv.setSelected(false);
                    }
                }
            }
        }

        // Cleared last, after the flags and highlights, which ends selection mode.
        _listItemSelected.clear();
    }

    /**
     * Returns the adapter's own selection list, so changes made by the caller change selection
     * mode.
     */
    public List<ChatListItem> getSelectItem() {
        return _listItemSelected;
    }

    /**
     * Updates a visible voice row's icon and playing state. With 1 the item becomes the playing
     * one. With 2 the position in milliseconds is stored on the bar and item and the playing item
     * is cleared. Any other value only recolours the bar. Items that are not on screen are
     * skipped.
     */
    public void refreshAudioItem(ChatListItem chatItem, int nPlayPause, int nMillisecond) {

        int nPosition = getItemPosition(chatItem);
        if (nPosition == -1) {
            return;
        }

        ViewHolder holder = mValues.get(nPosition)._viewHolder;
        // The side is taken from _nLayoutSide, so every side other than RECV uses the send-side
        // views and the gray bar.
        if (mValues.get(nPosition)._nLayoutSide != LAYOUT_SIDE_RECV) {
            doVoiceSeekBar(holder._sbAudioSend, SEEKBAR_VOICE_COLOR_SEND);

            if (nPlayPause == 1) {
                // Play 하기 시작
                holder._ivAudioMsgSend.setImageResource(R.drawable.ic_audio_play);

                chatItemPlayAudio = chatItem;

            } else if (nPlayPause == 2) {
                // Play Pause
                holder._ivAudioMsgSend.setImageResource(R.drawable.ic_audio_pause);
                holder._sbAudioSend.setProgress(nMillisecond);
                mValues.get(nPosition)._nAudioPosition = nMillisecond;

                chatItemPlayAudio = null;
            }

        } else {
            // On the receive side the bar is recoloured as heard whatever the item's read flags
            // are.
            doVoiceSeekBar(holder._sbAudioRecv, SEEKBAR_VOICE_COLOR_READ);
            if (nPlayPause == 1) {
                // Play 하기 시작
                holder._ivAudioMsgRecv.setImageResource(R.drawable.ic_audio_play);
                chatItemPlayAudio = chatItem;

            } else if (nPlayPause == 2) {
                // Play Pause
                holder._ivAudioMsgRecv.setImageResource(R.drawable.ic_audio_pause);
                holder._sbAudioRecv.setProgress(nMillisecond);
                mValues.get(nPosition)._nAudioPosition = nMillisecond;

                chatItemPlayAudio = null;
            }
        }
    }

    /**
     * Tints the seek bar for the given mode. The whole progress drawable is first made gray, and
     * then layer 2 and the thumb get the mode colour. The cast needs the progress drawable to be a
     * LayerDrawable with at least three layers. An unknown mode leaves the bar unchanged.
     */
    public void doVoiceSeekBar(SeekBar seekBar, int status) {
        // Voice Seekbar color per Recv / Send and read state
        if (status == SEEKBAR_VOICE_COLOR_SEND) {
            seekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            ((LayerDrawable) seekBar.getProgressDrawable()).getDrawable(2).setColorFilter(Color.GRAY,
                    PorterDuff.Mode.SRC_IN);

            seekBar.getThumb().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        } else if (status == SEEKBAR_VOICE_COLOR_NOT_READ) {
            int nColor = ResourcesCompat.getColor(mListener.getResources(), R.color.color_red, null);

            // unread voice: red bar
            seekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            ((LayerDrawable) seekBar.getProgressDrawable()).getDrawable(2).setColorFilter(nColor,
                    PorterDuff.Mode.SRC_IN);

            seekBar.getThumb().setColorFilter(nColor, PorterDuff.Mode.SRC_IN);
        } else if (status == SEEKBAR_VOICE_COLOR_READ) {
            int nColor = ResourcesCompat.getColor(mListener.getResources(), R.color.color_light_blue, null);

            // read voice: blue bar
            seekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            ((LayerDrawable) seekBar.getProgressDrawable()).getDrawable(2).setColorFilter(nColor,
                    PorterDuff.Mode.SRC_IN);

            seekBar.getThumb().setColorFilter(nColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requests the thumbnail and full image again into the linked holder's image view, choosing
     * the half by layout side; items that are not on screen are skipped.
     */
    public void refreshImage(ChatListItem chatItem) {
        int nPosition = getItemPosition(chatItem);
        if (nPosition == -1) {
            return;
        }

        ViewHolder holder = mValues.get(nPosition)._viewHolder;
        ImageView iv;

        if (mValues.get(nPosition)._nLayoutSide == LAYOUT_SIDE_RECV) {
            iv = holder._ivMsgRecv;
        } else {
            iv = holder._ivMsgSend;
        }

        clsApp gApp = ((clsApp) mListener.getApplication());
        gApp._downloadImgCtl.addDownload(chatItem._szTNFileToken, Storage.getChatTNDir(mListener), iv, true,
                (int) chatItem._lImgWidth, (int) chatItem._lImgHeight,
                chatItem._szFSFileToken, Storage.getChatImgDir(mListener));
    }

    /**
     * Appends without notifying the RecyclerView, so the caller has to notify it after adding.
     */
    public void addItemNoRefresh(ChatListItem chatItem) {
        mValues.add(chatItem);
    }

    /**
     * Appends one item and notifies its insertion. It returns true when the last visible position
     * plus 4 reaches the new item's index, which tells the caller to scroll. Example: with 50
     * items already present, a last visible position of 47 gives 51 ≥ 50, so true; 40 gives false.
     * The cast needs a LinearLayoutManager.
     */
    public boolean addItem(ChatListItem chatItem) {
        int nCount = mValues.size();
        mValues.add(chatItem);
        notifyItemInserted(nCount);
        int nLastPos = ((LinearLayoutManager) mListener._recyclerView.getLayoutManager()).findLastVisibleItemPosition();

        // True when the last shown row is within four rows of the new one, so the caller scrolls
        // to it.
        if ((nLastPos + 4) >= nCount) {
            return true;

        }
        return false;
    }

    /**
     * With bTop, each item is inserted at index 0 in turn, so [a, b] ends up as b, a ahead of the
     * old items, and the whole list is redrawn. Otherwise the items are appended in order and only
     * the inserted range is notified.
     */
    public void addItem(List<ChatListItem> chatList, boolean bTop) {
        int nCount = mValues.size();
        for (int i = 0; i < chatList.size(); i++) {
            if (bTop == true) {
                mValues.add(0, chatList.get(i));
            } else {
                mValues.add(chatList.get(i));
            }
        }

        if (bTop == true) {
            notifyDataSetChanged();

        } else {
            notifyItemRangeInserted(nCount, chatList.size());
        }
    }

    /**
     * Replaces the item with the same _dbid with the given object and returns false. If there is
     * none, the item is appended and addItem's scroll hint is returned. Refresh is notified only
     * when bRefresh is true.
     */
    public boolean updateItem(ChatListItem chatItem, boolean bRefresh) {

        int nPos = -1;

        // The search runs from the end and stops at the first match.
        for (int nCount = (mValues.size() - 1); nCount >= 0; nCount--) {
            if (chatItem._dbid == mValues.get(nCount)._dbid) {
                // UI state lives on the item object, so the holder link, selection flag, download
                // failure and refresh flag are copied from the old object to the new one.
                // Otherwise the visible row would lose its link and state.
                chatItem._viewHolder = mValues.get(nCount)._viewHolder;
                chatItem._bSelect = mValues.get(nCount)._bSelect;
                chatItem._bDownloadFail = mValues.get(nCount)._bDownloadFail;
                chatItem._bNeedRefresh = mValues.get(nCount)._bNeedRefresh;

                // Side carried over: an item still unsent stays UNSEND, an old UNSEND becomes SEND
                // because the server has now assigned an ID, SYSTEM is kept, and every other case
                // is stored as RECV. The next bind works the side out again.
                if (chatItem._lChatMsgID == Long.MAX_VALUE) {
                    chatItem._nLayoutSide = LAYOUT_SIDE_UNSEND;
                } else if (mValues.get(nCount)._nLayoutSide == LAYOUT_SIDE_UNSEND) {
                    chatItem._nLayoutSide = LAYOUT_SIDE_SEND;
                } else if (mValues.get(nCount)._nLayoutSide == LAYOUT_SIDE_SYSTEM) {
                    chatItem._nLayoutSide = LAYOUT_SIDE_SYSTEM;
                } else {
                    chatItem._nLayoutSide = LAYOUT_SIDE_RECV;
                }

                mValues.set(nCount, chatItem);
                nPos = nCount;
                break;
            }
        }

        // not found: add as a new item
        if (nPos == -1) {
            return addItem(chatItem);
        } else {

            if (bRefresh == true) {
                notifyItemChanged(nPos);
            }
            return false;
        }

    }

    /**
     * Recomputes the status icon of a linked own message in place, using the same rules as
     * binding.
     */
    private void doAction(ViewHolder holder, int position) {
        if (mValues.get(position)._lChatMsgID == Long.MAX_VALUE) {
            holder._ivWaitSend.setImageResource(R.drawable.ic_sending_right);
        } else if (mValues.get(position)._nMsgType == 3) {
            if (mValues.get(position)._bVoiceAllRead == true) {
                holder._ivWaitSend.setImageResource(R.drawable.ic_chat_read);
            } else {
                if (_lUserRecvTime >= mValues.get(position)._lSvrCreateTime) {
                    holder._ivWaitSend.setImageResource(R.drawable.ic_chat_recv);
                } else {
                    holder._ivWaitSend.setImageResource(R.drawable.ic_chat_send);
                }
            }
        } else {
            if (_lUserReadTime >= mValues.get(position)._lSvrCreateTime) {
                holder._ivWaitSend.setImageResource(R.drawable.ic_chat_read);
            } else if (_lUserRecvTime >= mValues.get(position)._lSvrCreateTime) {
                holder._ivWaitSend.setImageResource(R.drawable.ic_chat_recv);
            } else {
                holder._ivWaitSend.setImageResource(R.drawable.ic_chat_send);
            }
        }
    }

    /**
     * Clears the selection, copies _lDeleteUser onto the items with the same server ID, and
     * redraws everything so deleted items show as centred labels.
     */
    public void setDelete(List<ChatListItem> chatList) {
        // Item State Refresh
        clearSelection();
        for (int nCount1 = (chatList.size() - 1); nCount1 >= 0; nCount1--) {
            for (int nCount2 = (mValues.size() - 1); nCount2 >= 0; nCount2--) {
                // Each incoming item updates only the first matching item found from the end.
                if (chatList.get(nCount1)._lChatMsgID == mValues.get(nCount2)._lChatMsgID) {
                    mValues.get(nCount2)._lDeleteUser = chatList.get(nCount1)._lDeleteUser;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the first item found from the end with this server ID and redraws; nothing changes
     * when no item matches.
     */
    public void removeItem(long lChatMsgID) {
        // Item State Refresh
        for (int nCount2 = (mValues.size() - 1); nCount2 >= 0; nCount2--) {
            if (lChatMsgID == mValues.get(nCount2)._lChatMsgID) {
                mValues.remove(nCount2);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Unsent items all share Long.MAX_VALUE as their server ID, so they are matched by local row
     * ID instead.
     */
    public void removeItem(ChatListItem chatListItem) {
        // Item State Refresh
        for (int nCount = (mValues.size() - 1); nCount >= 0; nCount--) {
            if (chatListItem._lChatMsgID != Long.MAX_VALUE) {
                if (chatListItem._lChatMsgID == mValues.get(nCount)._lChatMsgID) {
                    mValues.remove(nCount);
                    notifyDataSetChanged();
                    break;
                }
            } else {
                if (chatListItem._dbid == mValues.get(nCount)._dbid) {
                    mValues.remove(nCount);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Copies the heard-by-all flag for every match, without stopping at the first, and redraws the
     * status icon of each linked own message.
     */
    public void setReadVoice(List<ChatListItem> chatList) {
        // Item State Refresh
        for (int nCount1 = (chatList.size() - 1); nCount1 >= 0; nCount1--) {
            for (int nCount2 = (mValues.size() - 1); nCount2 >= 0; nCount2--) {
                if (chatList.get(nCount1)._lChatMsgID == mValues.get(nCount2)._lChatMsgID) {
                    mValues.get(nCount2)._bVoiceAllRead = chatList.get(nCount1)._bVoiceAllRead;
                    int position = nCount2;

                    ViewHolder holder = mValues.get(nCount2)._viewHolder;

                    if (holder != null) {
                        if (mValues.get(position)._lFromUserID == SharedPrefManager.getUserID(mListener)) {
                            doAction(holder, position);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the first match from the end as heard by the current user. It updates the status icon
     * if the message is the user's own and recolours its bar: gray on the send side, light blue on
     * the receive side.
     */
    public void setReadMyVoice(long lChatMsgID) {
        // Item State Refresh
        for (int nCount2 = (mValues.size() - 1); nCount2 >= 0; nCount2--) {
            if (lChatMsgID == mValues.get(nCount2)._lChatMsgID) {
                mValues.get(nCount2)._bVoiceMyRead = true;
                int position = nCount2;

                ViewHolder holder = mValues.get(nCount2)._viewHolder;

                if (holder != null) {
                    if (mValues.get(position)._lFromUserID == SharedPrefManager.getUserID(mListener)) {
                        doAction(holder, position);
                    }
                }

                if (holder != null) {
                    if (mValues.get(position)._nLayoutSide != LAYOUT_SIDE_RECV) {
                        doVoiceSeekBar(holder._sbAudioSend, SEEKBAR_VOICE_COLOR_SEND);

                    } else {
                        doVoiceSeekBar(holder._sbAudioRecv, SEEKBAR_VOICE_COLOR_READ);
                    }
                }

                break;
            }
        }
    }

    /**
     * Gets a sender, checking the cache first. On a miss, the user comes from UserDB and the
     * chat-account detail row is read with a query built from the two numeric IDs. A nonempty name
     * in that detail row replaces the user's name. Only users that are found are cached, so a
     * missing user is looked up again on every call.
     */
    private UserDB.UserItem getUser(long lUserID, long lChatAccHdrID) {
        // Search already selected user
        for (int nCount = 0; nCount < _useritem.size(); nCount++) {
            // The cache is searched by user ID alone, so a user cached under one chat account is
            // reused for any other account ID passed in.
            if (_useritem.get(nCount)._userid == lUserID) {
                return _useritem.get(nCount);
            }
        }

        // check chat account detail DB
        ChatListDB chatListdb = new ChatListDB(mListener);
        List<ChatListDB.ChatAccDtlItem> list = chatListdb.getChatAccDtlList("SELECT  * FROM TblChatAccDtl" +
                " WHERE UserID=" + lUserID + " and ChatAccHdrID=" + lChatAccHdrID + "; ");

        // Get User info
        UserDB db = new UserDB(mListener);
        UserDB.UserItem item = db.getUser(lUserID);

        // 저장된 화자 이름이 지정되어있으면, 화자명을 수정한다.
        if (item != null && list.size() > 0) {
            // The name from the detail row replaces the name on the UserDB item that will be
            // cached.
            if (list.get(0).getUserName(mListener).length() > 0) {
                item._szUserName = list.get(0).getUserName(mListener);
            }
        }

        if (item != null) {
            _useritem.add(item);
        }

        return item;
    }

    /**
     * Stores the new receive and read times and redraws the status icon of every linked own
     * message, which covers every message on screen.
     */
    public void updateChatAction(long lUserRecvTime, long lUserReadTime) {
        _lUserRecvTime = lUserRecvTime;
        _lUserReadTime = lUserReadTime;

        int position;
        ViewHolder holder;

        // Item State Refresh
        for (int nCount = (mValues.size() - 1); nCount >= 0; nCount--) {
            position = nCount;
            holder = mValues.get(nCount)._viewHolder;

            if (holder != null) {
                if (mValues.get(position)._lFromUserID == SharedPrefManager.getUserID(mListener)) {
                    doAction(holder, position);
                }
            }

        }
    }

    /**
     * Sets the bytes-so-far count on the progress bar of a receive-side voice row that is still
     * linked; send-side bars and other types are not updated here.
     */
    @Override
    public void onDownloadProgressListener(Fragment FragmentCaller, String szUrl, String szLocalUrl, long fileSize,
                                           Object objPara1, Object objPara2, Object objPara3) {
        ChatListItem chatitem = (ChatListItem) objPara1;
        if (chatitem != null) {
            if (chatitem._nLayoutSide == LAYOUT_SIDE_RECV) {
                if (chatitem._nMsgType == 3) {
                    if (chatitem._viewHolder != null) {
                        if (chatitem._viewHolder._pbRecv != null) {
                            chatitem._viewHolder._pbRecv.setProgress((int) fileSize);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a finished download. A network error, with or without an "Error: " prefix, hides the
     * bar, shows the download icon again for another try and shows a toast. A deleted-file error
     * marks the item as failed and shows the error icon. Any other result, success included, just
     * hides the bar. The bar passed as the second extra parameter decides which half is changed.
     */
    @Override
    public void onDownloadListener(String szErr, Fragment FragmentCaller, String szUrl, String szLocalUrl,
                                   long fileSize, Object objPara1, Object objPara2, Object objPara3) {
        ChatListItem chatitem = (ChatListItem) objPara1;
        if (chatitem != null) {
            if (szErr.length() > 0 &&
                    (szErr.equals(mListener.getString(R.string.internet_error_try_later)) ||
                            szErr.equals("Error: " + mListener.getString(R.string.internet_error_try_later)))) {

                if (objPara2 != null) {
                    if (chatitem._viewHolder != null && objPara2.equals(chatitem._viewHolder._pbSend)) {
                        chatitem._viewHolder._pbSend.setVisibility(View.INVISIBLE);
                        chatitem._viewHolder._ivDownloadSend.setVisibility(View.VISIBLE);

                    } else if (chatitem._viewHolder != null && objPara2.equals(chatitem._viewHolder._pbRecv)) {
                        chatitem._viewHolder._pbRecv.setVisibility(View.INVISIBLE);
                        chatitem._viewHolder._ivDownloadRecv.setVisibility(View.VISIBLE);
                    }
                }

                if (szErr.length() > 0) {
                    Toast.makeText(mListener, szErr, Toast.LENGTH_LONG).show();
                }

            } else if (szErr.length() > 0 && szErr.equals(mListener.getString(R.string.error_url_file_already_deleted))) {

                // This flag stops later binds from queuing the same download again.
                chatitem._bDownloadFail = true;
                if (objPara2 != null) {
                    if (chatitem._viewHolder != null && objPara2.equals(chatitem._viewHolder._pbSend)) {
                        chatitem._viewHolder._pbSend.setVisibility(View.INVISIBLE);
                        chatitem._viewHolder._ivFileErrorSend.setVisibility(View.VISIBLE);

                    } else if (chatitem._viewHolder != null && objPara2.equals(chatitem._viewHolder._pbRecv)) {
                        chatitem._viewHolder._pbRecv.setVisibility(View.INVISIBLE);
                        chatitem._viewHolder._ivFileErrorRecv.setVisibility(View.VISIBLE);
                    }
                }

            } else {

                // This path also handles a successful download, where only the progress bar needs
                // hiding.
                if (objPara2 != null) {
                    if (chatitem._viewHolder != null && objPara2.equals(chatitem._viewHolder._pbSend)) {
                        chatitem._viewHolder._pbSend.setVisibility(View.INVISIBLE);
                    } else if (chatitem._viewHolder != null && objPara2.equals(chatitem._viewHolder._pbRecv)) {
                        chatitem._viewHolder._pbRecv.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Holds the view references of one row. Because it is an inner class, its constructor also
     * sets two adapter fields and applies the size settings from Comm.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView _txtid;
        public final TextView _txtMsgRecv;
        public final TextView _txtMsgSend;
        public final ImageView _ivImgRecv;
        public final TextView _txtUserNameSend;
        public final TextView _txtUserNameRecv;
        public final ImageView _ivMsgRecv;
        public final ImageView _ivWaitSend;
        public final ImageView _ivImgSend;
        public final ImageView _ivMsgSend;
        public final ImageView _ivAudioMsgSend, _ivAudioMsgRecv;
        public final ImageView _ivPlayImgSend, _ivPlayImgRecv;
        public final ImageView _ivDownloadRecv;
        public final ImageView _ivDownloadSend;

        public final ImageView _ivFileErrorSend;
        public final ImageView _ivFileErrorRecv;

        public final ProgressBar _pbRecv;
        public final ProgressBar _pbSend;

        public final TextView _tvTimeSend, _tvTimeRecv;
        public final TextView _txtAudioDurationSend;
        public final TextView _txtAudioDurationRecv;
        public final TextView _lbDate;
        public final RelativeLayout _layoutSend;
        public final RelativeLayout _layoutRecv;
        public final RelativeLayout _layoutMsgContent;
        public final FrameLayout _layoutFrameRecv;
        public final FrameLayout _layoutFrameSend;
        public final LinearLayout _layoutSendDoc;
        public final ImageView _ivSendDoc;
        public final TextView _tvSendDoc;
        public final LinearLayout _layoutRecvDoc;
        public final ImageView _ivRecvDoc;
        public final TextView _tvRecvDoc;
        public final FrameLayout _frmImgSendFrame;
        public final FrameLayout _frmImgRecvFrame;
        public final FrameLayout _layoutAudioSend;
        public final FrameLayout _layoutAudioRecv;
        public final FrameLayout _layoutSendFrame;
        public final WebView _wvSend;
        public final WebView _wvRecv;
        public final SeekBar _sbAudioSend;
        public final SeekBar _sbAudioRecv;

        /**
         * Looks up every child view once, so binding never has to search the layout again.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            _txtid = (TextView) view.findViewById(R.id.id);
            _ivPlayImgRecv = view.findViewById(R.id.ivPlayImgRecv);
            _ivPlayImgSend = view.findViewById(R.id.ivPlayImgSend);
            _txtMsgRecv = view.findViewById(R.id.txtMsgRecv);
            _ivImgRecv = view.findViewById(R.id.ivImgRecv);
            _txtMsgSend = (TextView) view.findViewById(R.id.txtMsgSend);
            _ivMsgSend = (ImageView) view.findViewById(R.id.ivMsgSend);
            _ivMsgRecv = view.findViewById(R.id.ivMsgRecv);
            _ivImgSend = (ImageView) view.findViewById(R.id.ivImgSend);

            _ivWaitSend = (ImageView) view.findViewById(R.id.ivWaitSend);
            _ivDownloadRecv = (ImageView) view.findViewById(R.id.ivDownloadRecv);
            _ivDownloadSend = (ImageView) view.findViewById(R.id.ivDownloadSend);

            _ivFileErrorSend = (ImageView) view.findViewById(R.id.ivFileErrorSend);
            _ivFileErrorRecv = (ImageView) view.findViewById(R.id.ivFileErrorRecv);

            _pbRecv = (ProgressBar) view.findViewById(R.id.pbRecv);
            _pbSend = (ProgressBar) view.findViewById(R.id.pbSend);

            _tvTimeSend = (TextView) view.findViewById(R.id.tvTimeSend);
            _tvTimeRecv = (TextView) view.findViewById(R.id.tvTimeRecv);

            _ivAudioMsgSend = (ImageView) view.findViewById(R.id.ivAudioMsgSend);
            _ivAudioMsgRecv = (ImageView) view.findViewById(R.id.ivAudioMsgRecv);
            _txtAudioDurationSend = (TextView) view.findViewById(R.id.txtAudioDurationSend);
            _txtAudioDurationRecv = (TextView) view.findViewById(R.id.txtAudioDurationRecv);
            _txtUserNameRecv = (TextView) view.findViewById(R.id.txtUserNameRecv);
            _txtUserNameSend = (TextView) view.findViewById(R.id.txtUserNameSend);

            _lbDate = (TextView) view.findViewById(R.id.lbDate);
            // TextView.setTextSize(float) takes sp, so the label's pixel size is converted to sp
            // here. That way the later setTextSize calls keep the size from the layout.
            _fSystemDateFontSize = Comm.convertPixelsToSp(_lbDate.getTextSize(), mListener);

            _layoutSend = (RelativeLayout) view.findViewById(R.id.layoutSend);
            _layoutRecv = (RelativeLayout) view.findViewById(R.id.layoutRecv);

            _layoutMsgContent = (RelativeLayout) view.findViewById(R.id.layoutMsgContent);
            _layoutFrameRecv = (FrameLayout) view.findViewById(R.id.layoutFrameRecv);
            _layoutFrameSend = (FrameLayout) view.findViewById(R.id.layoutFrameSend);

            _layoutSendDoc = (LinearLayout) view.findViewById(R.id.layoutSendDoc);
            _ivSendDoc = (ImageView) view.findViewById(R.id.ivSendDoc);
            _tvSendDoc = (TextView) view.findViewById(R.id.tvSendDoc);

            _layoutRecvDoc = (LinearLayout) view.findViewById(R.id.layoutRecvDoc);
            _ivRecvDoc = (ImageView) view.findViewById(R.id.ivRecvDoc);
            _tvRecvDoc = (TextView) view.findViewById(R.id.tvRecvDoc);

            _frmImgSendFrame = (FrameLayout) view.findViewById(R.id.frmImgSendFrame);
            _frmImgRecvFrame = (FrameLayout) view.findViewById(R.id.frmImgRecvFrame);

            _layoutAudioSend = (FrameLayout) view.findViewById(R.id.layoutAudioSend);
            _layoutAudioRecv = (FrameLayout) view.findViewById(R.id.layoutAudioRecv);

            _layoutSendFrame = (FrameLayout) view.findViewById(R.id.layoutSendFrame);

            _wvSend = (WebView) view.findViewById(R.id.wvSend);
            _wvRecv = (WebView) view.findViewById(R.id.wvRecv);

            _sbAudioSend = (SeekBar) view.findViewById(R.id.sbAudioSend);
            _sbAudioRecv = (SeekBar) view.findViewById(R.id.sbAudioRecv);

            // Default Chat item Width
            _frmImgSendFrameWidth = _frmImgSendFrame.getLayoutParams().width;

            int nSdkVersion = Build.VERSION.SDK_INT;
            // Both web views are sized through Comm, with the receive text view passed along with
            // each; the two text views then get their text size through Comm as well.
            Comm.setWebViewSize(mListener, _txtMsgRecv, _wvSend);
            Comm.setWebViewSize(mListener, _txtMsgRecv, _wvRecv);
            Comm.setTextDiffSize(mListener, _txtMsgRecv, 0);
            Comm.setTextDiffSize(mListener, _txtMsgSend, 0);
        }

        /**
         * Shows the receive text, which is useful when logging holders.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + _txtMsgRecv.getText() + "'";
        }
    }

    /**
     * One chat message as loaded from the database, plus UI state that the adapter keeps on it:
     * the holder link, selection, side, download failure, refresh flag and audio position. _dbid
     * identifies the local row, and _lChatMsgID is the server ID.
     */
    public static class ChatListItem {
        public long _dbid;
        public long _lBurnTime;
        public long _lFromUserID;
        public long _lToUserID;
        /**
         * Long.MAX_VALUE means the server has not assigned an ID yet; the adapter treats such an
         * item as unsent throughout.
         */
        public long _lChatMsgID;
        public long _lSendRefID;
        public long _lChatAccHdrID;
        /**
         * Types the adapter renders: 1 text, 2 image, 3 voice, 4 video, 5 document, 6 scaled
         * thumbnail, 7 HTML, and 21, 22, 25 and 26 as system labels; any other value shows the
         * update-version text.
         */
        public int _nMsgType;
        public int _nFlowType;
        public long _lOriginUserID;
        public String _szMsg;
        /**
         * Thumbnail size in pixels for media. For type 7, _lImgHeight instead holds the measured
         * page content height, with 0 meaning not yet measured.
         */
        public long _lImgWidth;
        public long _lImgHeight;
        /**
         * Length in milliseconds, used for duration labels, seek bar maximums and voice bar width.
         */
        public long _lDuration;
        public long _lSizeCS;
        /**
         * For sent items this is a server token for the thumbnail; for unsent image, video and
         * type 6 items it is a local file path that gets decoded directly.
         */
        public String _szTNFileToken;
        public long _lSizeTN;
        public String _szFSFileToken;
        public String _szFSFileName;
        public long _lSizeFS;
        public String _szCSFileToken;
        public String _szCSFileName;
        public long _lSvrCreateTime;
        public long _lLocalCreateTime;
        public String _szJsonSendData;
        public String _szJsonSendFile;

        /**
         * The holder currently showing this item, or null. doBindViewHolder sets it and unlinks
         * stale items; refresh methods and download callbacks act only through it.
         */
        public ViewHolder _viewHolder;
        public boolean _bSelect;
        /**
         * One of the LAYOUT_SIDE codes, worked out at bind time and read by click handlers and
         * refresh methods.
         */
        public int _nLayoutSide;
        public boolean _bDownloadFail;
        public boolean _bNeedRefresh;

        public float _locX;
        /**
         * A positive value makes links in sent text tappable.
         */
        public float _locY;
        public boolean _bVoiceAllRead;
        public boolean _bVoiceMyRead;
        public boolean _bVoiceReadUnsend;
        /**
         * The ID of the user who deleted the message; any nonzero value makes binding show the row
         * as a deleted label.
         */
        public long _lDeleteUser;

        /**
         * Loaded lazily; fromUserItem is filled by getFromUserItem.
         */
        private ChatListDB.ChatAccDtlItem senderChatAccDtlItem = null;
        private UserDB.UserItem fromUserItem = null;

        /**
         * Last seek position in milliseconds, saved when a drag ends and on pause.
         */
        public int _nAudioPosition = 0;

        /**
         * Loads the sender from UserDB on first use and keeps it; a null result is not kept, so
         * the next call tries again.
         */
        public UserDB.UserItem getFromUserItem(Context context) {
            if (fromUserItem == null) {
                UserDB db = new UserDB(context);
                fromUserItem = db.getUser(_lFromUserID);
            }
            return fromUserItem;
        }

        @Override
        public String toString() {
            return Long.toString(_lChatMsgID);
        }
    }
}
