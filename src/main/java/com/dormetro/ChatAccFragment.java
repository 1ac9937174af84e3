/*
 * Shows the signed-in user's chats in a RecyclerView, built from local SQLite tables through
 * ChatListDB, and lets the user search the list, start new chats and clear, hide or leave a chat
 * from a long-press popup. Text typed in the action-bar SearchView is debounced and passed to
 * getList. getList first tries the text as a private code and otherwise filters visible chats by
 * display name. It then gives the rows to a ChatAccAdapter, which it creates once and afterwards
 * updates in place. A broadcast receiver reloads the list or clears a badge when the chat database
 * changes. The shared fields _szPrevSearch and _bGetListExit carry the search text and cancel a
 * list build that a newer query has overtaken.
 */
package com.dormetro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.EncUtil;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAccFragment extends Fragment {

    /**
     * Set in onCreateView; getList and DoActivityResult read its adapter, so getList needs
     * onCreateView to have run first.
     */
    private RecyclerView _recyclerView;
    private View _view;
    private OnListFragmentInteractionListener mListener;
    /**
     * Listens for "TOKEN_BROADCAST_UPDATE_DB_CHAT". It stays null when the inflated root is not a
     * RecyclerView, and then both registering and unregistering are skipped.
     */
    private BroadcastReceiver _broadcastReceiverDBUpdate;
    private MenuItem _menuSearchViewItem;
    private SearchView _searchView;
    /**
     * Lets the anonymous classes below reach this fragment, where `this` would mean the inner
     * object.
     */
    private ChatAccFragment _me=this;
    /**
     * Set by getList when the search text matched at least one private code; it is passed to the
     * adapter and turns off the name filter.
     */
    public boolean _bPrivateSch=false;
    /**
     * When true, onCreateOptionsMenu hides the three new-chat menu items.
     */
    public boolean _bForward=false;
    /**
     * Cancel flag shared with getList. Every query change sets it to true, and it is cleared just
     * before the delayed getList runs, so a build already in progress returns at its next check
     * instead of overwriting the list.
     */
    public boolean _bGetListExit=false;
    /**
     * Current search text; it also works as a one-shot value that onPrepareOptionsMenu puts back
     * into the SearchView and then clears.
     */
    public String _szPrevSearch="";
    /**
     * Posts the delayed search; null when no search is pending.
     */
    Handler _hGetListExit=null;

    private View _viewAddFromPhoneNum;
    private AlertDialog _dlgAddFromPhoneNum;
    private PopupWindow mPopupWindow;


    /**
     * Stores the starting search text and the forward flag as arguments; onCreate reads them back.
     */
    public static ChatAccFragment newInstance(String szPrevSearch, boolean bForward) {
        ChatAccFragment fragment = new ChatAccFragment();
        Bundle args = new Bundle();
        args.putString("PrevSearch", szPrevSearch);
        args.putBoolean("Forward", bForward);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // _szPrevSearch starts empty, so the argument is used only when setSearch has not
            // already supplied text.
            if (_szPrevSearch.length()==0) {
                _szPrevSearch = getArguments().getString("PrevSearch");
            }
            // The forward flag is read only when the search text is still empty, so a non-empty
            // PrevSearch leaves _bForward false.
            if (_szPrevSearch.length()==0) {
                _bForward = getArguments().getBoolean("Forward");
            }
        }
        getActivity().setTitle(getString(R.string.drawermenu_chat));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chatacc_list, container, false);
        // The list and the receiver are set up only when the layout root is a RecyclerView.
        if (view instanceof RecyclerView) {
            _recyclerView = (RecyclerView) view.findViewById(R.id.list);
            _view=view;

            if (_broadcastReceiverDBUpdate != null) {
                getActivity().unregisterReceiver(_broadcastReceiverDBUpdate);
            }
            _broadcastReceiverDBUpdate = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // A missing extra gives 0. Only type 3 avoids a reload: it clears the
                        // badge of one header ID through the adapter. Types 2, 4 and every other
                        // value rebuild the list with the current search text.
                        int BCType = intent.getIntExtra("BCType", 0);
                        if (BCType == 2) {
                            getList(context, _szPrevSearch);
                        } else if (BCType == 3) {
                            long lChatAccHdrID = intent.getLongExtra("ChatAccHdrID", 0);
                            ChatAccAdapter chatAccAdapter = (ChatAccAdapter) _recyclerView.getAdapter();
                            chatAccAdapter.hideBadge(lChatAccHdrID);
                        } else if (BCType == 4) {
                            intent.getLongExtra("ChatAccHdrID", 0);
                            getList(context, _szPrevSearch);
                        } else {
                            getList(context, _szPrevSearch);
                        }
                    } catch (Exception e) {
                        // Errors are logged and swallowed so a failed reload or badge update does
                        // not crash the receiver.
                        Comm.AppendLog(_me.getContext(), "BroadcastReceiver", e);
                        Log.d("------", e.toString());
                        e.printStackTrace();
                    }
                }
            };
            // Registered on the activity, not the fragment, which is why onDetach unregisters it
            // through getActivity().
            getActivity().registerReceiver(_broadcastReceiverDBUpdate, new IntentFilter("TOKEN_BROADCAST_UPDATE_DB_CHAT"));
        }
        return view;
    }

    /**
     * Consumes the stored text: the field is cleared first, then the text is put back with
     * setQuery. Setting the text fires onQueryTextChange, and because the field is now empty the
     * two differ, so a debounced search runs. For example, PrevSearch "ann" becomes "",
     * setQuery("ann") fires a change, and getList("ann") runs after 200 ms. With no stored text,
     * the full list loads at once with an empty search.
     */
    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        String szPrevSearch =_szPrevSearch;
        _szPrevSearch="";
        if (szPrevSearch.length()>0) {
            _menuSearchViewItem.expandActionView();
            _searchView.setIconified(false);
            _searchView.setQuery(szPrevSearch, false);
        } else {
            getList(getActivity(), _szPrevSearch);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from the activity or an earlier inflate from being
        // duplicated.
        menu.clear();
        inflater.inflate(R.menu.chat_acc, menu);
        _menuSearchViewItem = menu.findItem(R.id.action_search);
        _searchView = (SearchView) _menuSearchViewItem.getActionView();

        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (_searchView.isIconified() == false) {
                    _searchView.setIconified(true);
                }
                _menuSearchViewItem.collapseActionView();
                _szPrevSearch="";
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Skips callbacks that repeat the text already in effect, such as the one caused
                // by setQuery in onPrepareOptionsMenu.
                if (_szPrevSearch.equals(s)) return false;

                // debounce: stop any running search and start the latest one after 200 ms
                _szPrevSearch=s;
                // Makes any getList already running return at its next _bGetListExit check.
                _bGetListExit =true;
                if (_hGetListExit==null) {
                    _hGetListExit = new Handler();
                } else {
                    // Drops the earlier pending search, so only the last change within 200 ms is
                    // run. Typing "a", "ab", "abc" quickly leads to a single getList("abc").
                    _hGetListExit.removeCallbacksAndMessages(null);
                }
                _hGetListExit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Must be cleared before the call, or getList would return at its first
                        // check.
                        _bGetListExit =false;
                        getList(getActivity(), s);
                        // Reset so the next change creates a new Handler rather than clearing this
                        // one.
                        _hGetListExit=null;
                    }
                }, 200);
                return false;
            }

        });

        if (_bForward) {
            menu.findItem(R.id.chat_new_chat).setVisible(false);
            menu.findItem(R.id.chat_new_group).setVisible(false);
            menu.findItem(R.id.chat_new_post_chat).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All three items open ContactSelectActivity in edit mode 1, with ChatAccType 1, 2 or 3
        // and request codes 35, 36 or 39. Only 36 and 39 get extra handling in DoActivityResult.
        switch (item.getItemId()) {
            case R.id.chat_new_chat: {
                Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
                intent.putExtra("EditMode", 1);
                intent.putExtra("ChatAccType", 1);
                startActivityForResult(intent, 35);
                break;
            }
            case R.id.chat_new_group: {
                Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
                intent.putExtra("EditMode", 1);
                intent.putExtra("ChatAccType", 2);
                startActivityForResult(intent, 36);
                break;
            }
            case R.id.chat_new_post_chat: {
                Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
                intent.putExtra("EditMode", 1);
                intent.putExtra("ChatAccType", 3);
                startActivityForResult(intent, 39);
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        // Returning true marks the item as handled, so it is not passed on.
        return true;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener, or attaching fails with a
        // RuntimeException. If onCreateView has already built the receiver, it is registered again
        // here.
        if (context instanceof OnListFragmentInteractionListener) {
            if (_broadcastReceiverDBUpdate != null) {
                getActivity().registerReceiver(_broadcastReceiverDBUpdate, new IntentFilter("TOKEN_BROADCAST_UPDATE_DB_CHAT"));
            }
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Matches the activity-level registration. After this the fragment can no longer reach its
        // activity.
        if (_broadcastReceiverDBUpdate != null) {
            getActivity().unregisterReceiver(_broadcastReceiverDBUpdate);
        }
        super.onDetach();
        // The adapter keeps the listener it was given when it was created; only the fragment's
        // reference is dropped here.
        mListener = null;
    }

    /**
     * Takes precedence over the constructor argument when called before onCreate, and is restored
     * into the SearchView by onPrepareOptionsMenu.
     */
    public void setSearch(String szPrevSearch) {
        _szPrevSearch=szPrevSearch;
    }

    /**
     * Reloads the list using whatever search text is current.
     */
    public void updateList() {
        getList(getActivity(), _szPrevSearch);
    }
    /**
     * Builds the list synchronously on the calling thread in stages. It lowercases the text,
     * collects header IDs from either a private-code match or the visible-chat query, loads those
     * headers newest first, fills in names and thumbnails, filters by name and pushes the result
     * to the adapter. It returns without touching the adapter whenever _bGetListExit has been set
     * in the meantime.
     */
    public void getList(Context context, String szSearch) {
        szSearch=szSearch.toLowerCase();
        ChatListDB chatListDB = new ChatListDB(context);

        List<Long> listChatAccHdrID=null;

        if (_bGetListExit) return;

        //-- sch private: the search text is matched against the encoded private codes.
        _bPrivateSch=false;
        // Blank or whitespace-only text skips the private lookup and goes straight to the normal
        // list.
        if (szSearch.trim().length()>0) {
            // Reads the detail ID, header ID and stored code of every non-deleted chat row of the
            // current user that has a private code. The column indices used below follow this
            // select order.
            String selectQuery = "" +
                    "select " +
                    "TblChatAccMeHdr.ChatAccDtlID, " +
                    "TblChatAccMeHdr.ChatAccHdrID, " +
                    "TblChatAccMeHdr.PrivateCode  " +
                    "from TblChatAccMeHdr " +
                    "INNER JOIN TblChatAccDtl ON TblChatAccMeHdr.ChatAccDtlID=TblChatAccDtl.ChatAccDtlID " +
                    " WHERE   TblChatAccMeHdr.UserID=" + Comm.getMyID(context) + " AND TblChatAccDtl.DeleteTime=0 " +
                    " AND length(TblChatAccMeHdr.PrivateCode)>0";

            listChatAccHdrID = new ArrayList<Long>();
            List<Long> listChatAccHdrIDPrivate = new ArrayList<Long>();
            SQLiteDatabase db = chatListDB.getReadDB();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    listChatAccHdrIDPrivate.add(cursor.getLong(1));
                    // A header matches only when encoding the lowercased search text with that
                    // row's header and detail IDs gives exactly the stored code.
                    String scEncode=EncUtil.encodePw(szSearch, cursor.getLong(1), cursor.getLong(0));
                    if (scEncode.equals(cursor.getString(2))) {
                        listChatAccHdrID.add(cursor.getLong(1));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

            if (_bGetListExit) return;

            // If anything matched, only the matched private chats and their child post chats are
            // shown.
            if (listChatAccHdrID.size() > 0) {
                _bPrivateSch = true;

                //--- add the child post chats of the matched private chats.
                List<Long> listChildID = new ArrayList<Long>();
                for (int i = 0; i < listChatAccHdrID.size(); i++) {
                    // getPostChatChildID appends child header IDs to listChildID, which is merged
                    // in after the loop so the list being iterated does not grow.
                    chatListDB.getPostChatChildID(listChatAccHdrID.get(i), listChildID);
                }
                listChatAccHdrID.addAll(listChildID);
            }
        }//-- sch private.

        if (!_bPrivateSch) {
            // Visible chats are the user's non-deleted rows with no private code and HideHdr 0. A
            // level-4 detail row on a top-level header (parent 0) is kept only when that header
            // has no non-deleted child headers. Level 4 on a child header, and every other level,
            // are always kept. For example, a top-level level-4 chat with two live children is
            // left out.
            String selectQuery = "" +
                    "select v.ChatAccHdrID " +
                    " from TblChatAccMeHdr v " +
                    "INNER JOIN TblChatAccDtl d ON v.ChatAccDtlID=d.ChatAccDtlID " +
                    "INNER JOIN TblChatAccHdr h ON h.ChatAccHdrID=d.ChatAccHdrID " +
                    " WHERE   v.UserID=" + Comm.getMyID(context) + " AND d.DeleteTime=0 " +
                    " AND (CASE " +
                    "WHEN d.ChatAccDtlLevel=4 THEN " +
                    "    (CASE WHEN h.ChatAccHdrParentID=0 THEN " +
                    "      (select CASE WHEN count(*)=0 then 1 else 0 end from TblChatAccHdr v1 where v1.ChatAccHdrParentID=v.ChatAccHdrID AND v1.DeleteTime=0) " +
                    "      ELSE 1 END) " +
                    "              ELSE 1 END) " +
                    " AND length(v.PrivateCode)=0 AND v.HideHdr=0";

            listChatAccHdrID = chatListDB.getLongList(selectQuery);
        }

        // Joins the IDs for the IN clause, so [12, 7, 30] becomes "12,7,30".
        String strHdrID="";
        for (int i=0;i<listChatAccHdrID.size();i++) {
            if (listChatAccHdrID.get(i) == 60) {
            }
            if (i>0) strHdrID=strHdrID+",";
            strHdrID=strHdrID+listChatAccHdrID.get(i);
        }

        if (_bGetListExit) return;

        // Loads the final headers, skipping deleted ones, with the newest LastMsgSvrTime first.
        String selectQuery= "select * from TblChatAccHdr where  ChatAccHdrID IN (" +strHdrID+
                ") AND DeleteTime=0 order by LastMsgSvrTime desc;";
        List<ChatListDB.ChatAccHdrItem> listChatAccHdrItem =chatListDB.getChatAccHdrList(selectQuery);


        //-- get name and img of post chat and temp private post chat.
        String strPost="";
        String strChat="";
        for (int i=0; i< listChatAccHdrItem.size();i++) {
            // The adapter ID starts out equal to the header ID. Child headers (parent not 0) are
            // collected into strPost, and top-level one-to-one chats (type 1) into strChat.
            listChatAccHdrItem.get(i)._lAdpChatAccHdrID=listChatAccHdrItem.get(i)._lChatAccHdrID;
            if (listChatAccHdrItem.get(i)._lChatAccHdrParentID!=0) {//--- private post chat and temp private post chat
                if (strPost.length() > 0) strPost = strPost + ",";
                strPost = strPost + listChatAccHdrItem.get(i)._lChatAccHdrID;
            } else {
                if (listChatAccHdrItem.get(i)._ChatAccType==1) {
                    if (strChat.length() > 0) strChat = strChat + ",";
                    strChat = strChat + listChatAccHdrItem.get(i)._lChatAccHdrID;
                }
            }
        }

        if (_bGetListExit) return;

        // Member and sibling details are fetched once for all rows, instead of querying for each
        // row inside the loop.
        List<ChatListDB.PostChatMemberDtl> listPostChatMemberDtl =chatListDB.getPostChatMemberDtlList(strPost);

        List<ChatListDB.PostChatMemberDtl> listPostChatChat =chatListDB.getSiblingChatAccDtlByHdrID(strChat);

        for (int i=0; i< listChatAccHdrItem.size();i++) {
            if (_bGetListExit) return;
            if (listChatAccHdrItem.get(i)._lChatAccHdrID==675) {
            }

            // For a child header, the first member detail with the same header ID decides the
            // result. Level 4 marks the row as single-member and copies the parent's thumbnail
            // token through one extra query. Any other level moves the chat name into
            // _szChatAccPostChatName, shows the member's user name instead, and uses the member's
            // thumbnail as the full-size token when it is non-empty.
            if (listChatAccHdrItem.get(i)._lChatAccHdrParentID!=0) {
                if (listPostChatMemberDtl!=null) {
                    for (int j = 0; j < listPostChatMemberDtl.size(); j++) {
                        if (listChatAccHdrItem.get(i)._lChatAccHdrID ==listPostChatMemberDtl.get(j)._lChatAccHdrID ) {
                            if (listChatAccHdrItem.get(i)._lChatAccHdrID==675) {
                            }
                            if (listPostChatMemberDtl.get(j)._lChatAccDtlLevel==4) {
                                listChatAccHdrItem.get(i)._bPostChatSingleMember=true;

                                String selectQuery1= "select * from TblChatAccHdr where  ChatAccHdrID="+listChatAccHdrItem.get(i)._lChatAccHdrParentID;
                                List<ChatListDB.ChatAccHdrItem> listParentChatAccHdrItem =chatListDB.getChatAccHdrList(selectQuery1);
                                listChatAccHdrItem.get(i)._szTNFileToken= listParentChatAccHdrItem.get(0)._szTNFileToken;
                                break;
                            }

                            listChatAccHdrItem.get(i)._szChatAccPostChatName=listChatAccHdrItem.get(i)._szChatAccHdrName;
                            listChatAccHdrItem.get(i)._szChatAccHdrName=listPostChatMemberDtl.get(j)._szUserName;
                            String szTNToken=listPostChatMemberDtl.get(j)._szTNFileToken;
                            if (szTNToken.length()>0) {
                                listChatAccHdrItem.get(i)._szFSFileToken =szTNToken;
                            }
                            break;
                        }
                    }
                }
                // This always runs for child headers, including after the level-4 branch. If the
                // parent header is also in the loaded list, its non-empty thumbnail token replaces
                // the row's.
                for (int j = 0; j < listChatAccHdrItem.size(); j++) {
                    if (listChatAccHdrItem.get(i)._lChatAccHdrParentID ==listChatAccHdrItem.get(j)._lChatAccHdrID ) {
                        String szTNToken=listChatAccHdrItem.get(j)._szTNFileToken;
                        if (szTNToken.length()>0) {
                            listChatAccHdrItem.get(i)._szTNFileToken=szTNToken;
                        }
                        break;
                    }
                }
            } else if (listChatAccHdrItem.get(i)._ChatAccType==1) {
                if (listPostChatChat!=null) {
                    for (int j = 0; j < listPostChatChat.size(); j++) {
                        if (listChatAccHdrItem.get(i)._lChatAccHdrID ==listPostChatChat.get(j)._lChatAccHdrID ) {
                            listChatAccHdrItem.get(i)._szChatAccHdrName = listPostChatChat.get(j)._szPhoneUserName;
                            listChatAccHdrItem.get(i)._szChatAccPostChatName = "";
                            listChatAccHdrItem.get(i)._szTNFileToken=listPostChatChat.get(j)._szTNFileToken;
                            break;
                        }
                    }
                }
            }
        }
        //-- get name and img of post chat and temp private post chat.

        boolean bExit=_bGetListExit;
        if (bExit) return;

        if (bExit) return;
        // The name filter applies only to the normal list. An empty search keeps every row,
        // because contains("") is always true.
        if (!_bPrivateSch) {
            // Goes backwards so removing a row does not shift rows that have not been checked yet.
            for(int i = listChatAccHdrItem.size() -1; i >= 0; i--) {
                // Uses the display name after the fill-in above, so a one-to-one chat is found by
                // the other user's name; for example "an" keeps "Dana".
                if (!listChatAccHdrItem.get(i)._szChatAccHdrName.toLowerCase().contains(szSearch)) {
                    listChatAccHdrItem.remove(i);
                }
            }
        }

        bExit=_bGetListExit;
        if (bExit) return;
        if (bExit) return;

        RecyclerView recyclerView = _recyclerView;
        // The first load creates the layout manager and the adapter. Later loads pass the new rows
        // and the private flag to the existing adapter.
        if (recyclerView.getAdapter()==null) {
            // Set the adapter
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(new ChatAccAdapter(listChatAccHdrItem, mListener, _bPrivateSch));
            recyclerView.scrollToPosition(0);
        } else {
            ChatAccAdapter chatAccAdapter = (ChatAccAdapter) _recyclerView.getAdapter();
            chatAccAdapter.deleteAndUpdateItem(listChatAccHdrItem, _bPrivateSch);
        }
    }

    /**
     * Handles only long clicks (nClickType 1), by showing a popup. Type 1 offers delete and clear.
     * Type 2, single-member post chats and top-level type 3 offer clear and delete-and-leave.
     * Child type 3 offers only clear. Types 1 and 2 are tested first, so they never reach the
     * single-member branch.
     */
    public void DoItemSelected(final ChatListDB.ChatAccHdrItem item, int nClickType, int nType , View viewItem)
    {
        if (nClickType==1) //nClickType==1 long click
        {

            PopupMenu popup = new PopupMenu(getActivity(), viewItem, Gravity.END);

            if (item._ChatAccType==1) {
                popup.getMenu().add(getResources().getString(R.string.chat_menu_delete));
                popup.getMenu().add(getResources().getString(R.string.chat_menu_clear_chat));
            } else if (item._ChatAccType==2) {
                popup.getMenu().add(getResources().getString(R.string.chat_menu_clear_chat));
                popup.getMenu().add(getResources().getString(R.string.chat_menu_delete_and_left_group));
            } else if (item._bPostChatSingleMember==true) {
                popup.getMenu().add(getResources().getString(R.string.chat_menu_clear_chat));
                popup.getMenu().add(getResources().getString(R.string.chat_menu_delete_and_left_group));
            } else if (item._ChatAccType==3 && item._lChatAccHdrParentID ==0) {
                popup.getMenu().add(getResources().getString(R.string.chat_menu_clear_chat));
                popup.getMenu().add(getResources().getString(R.string.chat_menu_delete_and_left_group));
            } else if (item._ChatAccType==3 && item._lChatAccHdrParentID !=0) {
                popup.getMenu().add(getResources().getString(R.string.chat_menu_clear_chat));
            }

            // Copied into final locals so the anonymous listeners below can use them.
            final long lChatAccHdrID = item._lChatAccHdrID;
            final long lChatAccHdrParentID = item._lChatAccHdrParentID;


            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Menu items are told apart by comparing their titles, so the three resource
                    // strings must stay distinct.
                    if (item.getTitle().equals(getResources().getString(R.string.chat_menu_delete))) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Delete does not remove the chat locally; it sends a hide
                                        // request with bHideHdr true.
                                        doHideHdr(lChatAccHdrID, lChatAccHdrParentID, true);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getResources().getString(R.string.chat_delete_msg))
                                .setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                                .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
                    } else if (item.getTitle().equals(getResources().getString(R.string.chat_menu_clear_chat))) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Runs only after the user confirms; the negative button
                                        // does nothing.
                                        doClearMsg(lChatAccHdrID);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getResources().getString(R.string.chat_delete_msg))
                                .setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                                .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
                    } else if (item.getTitle().equals(getResources().getString(R.string.chat_menu_delete_and_left_group))) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Confirming leaves the chat through doLeftGroup;
                                        // cancelling does nothing.
                                        doLeftGroup(lChatAccHdrID);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getResources().getString(R.string.chat_menu_delete_and_left_group))
                                .setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                                .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
                    }
                    return true;
                }
            });
            popup.show();

        }
    }

    /**
     * Sends a clear request carrying the standard parameters, ChatMsgID 0 and the header ID
     * through the app-wide HttpURLCtrl, tagged with the header ID. It returns false and shows a
     * toast with _szErr only when run refuses the request.
     */
    private boolean doClearMsg(long lChatAccHdrID) {
        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(getActivity(), postDataParams);
            postDataParams.put(JK.JK_ChatMsgID, 0);
            postDataParams.put(JK.JK_ChatAccHdrID, lChatAccHdrID);
        } catch (JSONException e) {
            Comm.AppendLog(getActivity(), "doClearMsg", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return true;
        }

        String szLastConnURL = "Chat/ClearChatMsg";
        String szLastConnName = "ClearChatMsg";
        clsApp gApp = (clsApp) getActivity().getApplication();
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
        httpURLItem.setpassingID(lChatAccHdrID);

        if (!((clsApp) getActivity().getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(getActivity(), ((clsApp) getActivity().getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Checks the network first, then sends the header ID, the parent ID and the hide flag to
     * "Chat/ChatAccHideHdr". It returns false, with a toast where one is shown, when there is no
     * network, the JSON cannot be built or run refuses the request.
     */
    private boolean doHideHdr(long lChatAccHdrID, long lChatAccHdrParentID, boolean bHideHdr) {


        if (!Comm.isDeviceNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.internet_error_try_later), Toast.LENGTH_LONG).show();
            return false;
        }

        clsApp gApp = (clsApp) getActivity().getApplication();

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(getActivity(), postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, lChatAccHdrID);
            postDataParams.put(JK.JK_ParentChatAccHdrID, lChatAccHdrParentID);
            postDataParams.put(JK.JK_ChatAccMeHdrHideHdr, bHideHdr);
        } catch (JSONException e) {
            Comm.AppendLog(getActivity(), "onOptionsItemSelected", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }


        String szLastConnURL = "Chat/ChatAccHideHdr";
        String szLastConnName = "ChatAccHideHdr";

        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);


        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            Toast.makeText(getActivity(), gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    /**
     * Leaves a group by sending the header ID and the user's own ID to
     * "Chat/DeleteChatAccDtlList". Unlike doClearMsg, the request is tagged with the user ID, and
     * its connection name marks it as the leave-group call from this fragment.
     */
    private boolean doLeftGroup(long lChatAccHdrID) {

        if (!Comm.isDeviceNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.internet_error_try_later), Toast.LENGTH_LONG).show();
            return false;
        }
        long lUser = Comm.getMyID(getActivity());

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(getActivity(), postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, lChatAccHdrID);
            postDataParams.put(JK.JK_UserID, lUser);
        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }


        String szLastConnURL = "Chat/DeleteChatAccDtlList";
        String szLastConnName = "DeleteChatAccDtlList_QuitGroup_Fragment";
        clsApp gApp = (clsApp) getActivity().getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL , postDataParams);
        httpURLItem1.setpassingID(lUser);

        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            Toast.makeText(getActivity(), gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Ignores any result that is not RESULT_OK. For request codes 36 and 39 it loads the newly
     * created header by the returned ID and adds or updates it in the adapter without a full
     * reload, then opens its chat screen. Code 35 opens the chat with the picked user.
     */
    public void DoActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode==35) {//new chat
            Intent in = new Intent(getActivity(), ChatListActivity.class);
            in.putExtra("ChatAccHdrID", data.getLongExtra("ChatAccHdrID", 0));
            in.putExtra("UserID", data.getLongExtra("UserID", 0));
            startActivity(in);
        }

        if (requestCode==36 || requestCode==39) {//new group or new post chat
            final long lChatAccHdrID = data.getLongExtra("ChatAccHdrID", 0);

            ChatListDB db = new ChatListDB(getActivity());
            String selectQuery = "select * from TblChatAccHdr where ChatAccHdrID=" + lChatAccHdrID + ";";
            List<ChatListDB.ChatAccHdrItem> list = db.getChatAccHdrList(selectQuery);
            ChatListDB.ChatAccHdrItem chatAccHdrItem = list.get(0);
            // The adapter needs the same ID field that getList fills in for every row.
            chatAccHdrItem._lAdpChatAccHdrID=chatAccHdrItem._lChatAccHdrID;

            RecyclerView recyclerView = _me._recyclerView;
            ChatAccAdapter chatAccAdapter = (ChatAccAdapter) recyclerView.getAdapter();
            chatAccAdapter.updateItem(chatAccHdrItem);
            // Posting the start with a 5 ms delay means it runs only after this call and the
            // adapter update have returned.
            Handler hSchTyping = new Handler();
            hSchTyping.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clsApp gApp = (clsApp) _me.getActivity().getApplication();
                    // The chat screen is started from the app's drawer activity, with zero user
                    // and parent IDs and both entry flags false.
                    Intent in = new Intent(gApp._drawerActivity, ChatListActivity.class);
                    in.putExtra("ChatAccHdrID", lChatAccHdrID);
                    in.putExtra("UserID", 0L);
                    in.putExtra("ChatAccHdrParentID", 0L);
                    in.putExtra("FromJoin", false);
                    in.putExtra("FromPrivate", false);
                    startActivity(in);
                }
            }, 5);
        }
    }

    /**
     * The host activity must implement this; it is handed to the adapter, which reports item
     * clicks through it with the same arguments DoItemSelected takes.
     */
    public interface OnListFragmentInteractionListener {
        void onChatAccFragmentInteraction(ChatListDB.ChatAccHdrItem item, int nClickType, int nType, View viewItem);
    }
}
