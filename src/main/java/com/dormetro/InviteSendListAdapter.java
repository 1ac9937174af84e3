/*
 * Backs a RecyclerView of sent invites with its own copy of the item list and binds each item to a
 * row showing the visitor, the title, the time window, a receive-state icon and a photo. Visitors
 * without a name get one from the phone's contacts, matched by phone number, or fall back to the
 * number itself. The public mutators change the private list and then send the matching
 * RecyclerView notification, so the rows and the data stay in step. Taps on a row and on its share
 * icon go to the fragment listener with codes 0 and 1. The listener is also cast to DrawerActivity
 * for the application object and for time formatting, so it must be one.
 */
package com.dormetro;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.PhoneContact;
import com.dormetro.utility.Storage;

import java.util.ArrayList;
import java.util.List;

public class InviteSendListAdapter  extends RecyclerView.Adapter<InviteSendListAdapter.ViewHolder> {

    private Activity _activity;
    private final List<InviteListDB.InviteItem> mValues;
    private final InviteSendListFragment.OnListFragmentInteractionListener mListener;
    /**
     * Contacts are loaded once in the constructor and reused by setPhoneNum for every item added
     * later.
     */
    private List<ContactSelectAdapter.ContactUserItem> _listContacts;

    public InviteSendListAdapter(Activity activity, List<InviteListDB.InviteItem> invListItem, InviteSendListFragment.OnListFragmentInteractionListener listener, long lOrgID)
    {
        // The incoming list is copied, so the caller's list is not affected when this adapter adds
        // or removes rows.
        List<InviteListDB.InviteItem> items = new ArrayList<InviteListDB.InviteItem>();
        _activity=activity;
        if (_listContacts==null)
            _listContacts=PhoneContact.loadContactUserItem(_activity,"");

        items.addAll(invListItem);
        mValues = items;
        mListener = listener;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_invitesend, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Gives the last row its own bottom margin, which is why the removal and load methods also
        // redraw the neighbouring row.
        Comm.RecyclerViewSetBottomMargin(holder.itemView, getItemCount(), position);
        final clsApp gApp = ((clsApp) ((DrawerActivity) mListener).getApplication());
        // mItem is set before the placeholder check, so even placeholder rows carry their item.
        holder.mItem = mValues.get(position);
        if (gApp._DEBUG) {
            holder.mIdView.setText(Long.toString(mValues.get(position)._lDtlID));
            holder.mIdView.setVisibility(View.VISIBLE);
        }
        // Load-more placeholder row
        if (mValues.get(position)._nDateType == 25) {
            if (gApp._DEBUG)
                holder._tvEnd.setVisibility(View.VISIBLE);
            else
                holder._tvEnd.setVisibility(View.GONE);
            // The real content is hidden on a placeholder row; in debug builds only the end marker
            // shows.
            holder._layoutItem.setVisibility(View.GONE);
            return;
        }
        holder._tvEnd.setVisibility(View.GONE);
        holder._layoutItem.setVisibility(View.VISIBLE);

        InviteListDB.InviteItem retItem=setPhoneNum(mValues.get(position));

        holder._tvTitle.setText(mValues.get(position)._szTitle);
        // An empty name after setPhoneNum means the phone number was empty too, so a generic
        // unknown-visitor label is used.
        if (retItem._szVisitorName.length()==0)
            holder._tvVisitorName.setText(_activity.getResources().getString(R.string.org_unknow_visitor));
        else
            holder._tvVisitorName.setText(retItem._szVisitorName);
        String szTime = Comm.TimeGate((DrawerActivity) mListener, mValues.get(position)._lTargetStartTime) ;
        holder._tvTimeStart.setText(szTime);

        szTime = Comm.TimeGate((DrawerActivity) mListener, mValues.get(position)._lTargetEndTime) ;
        holder._tvTimeEnd.setText(szTime);

        // The receive-time check below only applies to rows with a detail id, so the sending icon
        // stays for rows with no detail id.
        if (mValues.get(position)._lDtlID==0) {
            holder._ivReceived.setVisibility(View.VISIBLE);
            holder._ivReceived.setImageResource(R.drawable.ic_sending_right);
        }
        else if (mValues.get(position)._lRecvTime==0)
            holder._ivReceived.setVisibility(View.GONE);
        else {
            holder._ivReceived.setVisibility(View.VISIBLE);
            holder._ivReceived.setImageResource(R.drawable.ic_chat_recv);
        }

        // The placeholder image is set explicitly because recycled holders would otherwise keep
        // the previous row's photo.
        if (mValues.get(position)._szVisitorImgTNFileToken.length() > 0)
            gApp._downloadImgCtl.addDownload(mValues.get(position)._szVisitorImgTNFileToken, Storage.getProfileDir((DrawerActivity) mListener), holder._ivVisitor, false);
        else
            holder._ivVisitor.setImageResource(R.drawable.ic_no_user);

        holder._ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // holder.mItem is read at tap time, so a recycled holder reports the item
                    // bound to it now, not the one it first showed.
                    mListener.onInviteSendListFragmentInteraction(holder.mItem, 1);
                }
            }
        });
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onInviteSendListFragmentInteraction(holder.mItem, 0);
                }
            }
        });
    }

    public InviteListDB.InviteItem getLastItem() {
        if (mValues.size()==0)
            return null;
        // Returns null on an empty list; otherwise the last row, which may be a placeholder.
        return mValues.get(mValues.size()-1);
    }
    /**
     * If no row matches, nothing is taken out of the list and nothing is reported.
     */
    public void removeItemFromInvDtlID(long lInvDtlID) {
        int nPos=-1;
        for (int i=0;i<mValues.size();i++) {
            // Stops at the first match, so any later rows with the same detail id remain.
            if (mValues.get(i)._lDtlID == lInvDtlID) {
                nPos=i;
                mValues.remove(i);
                break;
            }
        }
        if (nPos<0)
            return;
        notifyItemRemoved(nPos);
        // Redraws the row before the removed one, so its bottom margin is recomputed now that it
        // may be the last row; for position 0 there is no such row.
        if (nPos>0)
            notifyItemChanged(nPos - 1);
    }
    /**
     * Removes the first row with that send reference id, then puts each new item at the top one at
     * a time, so they end up reversed: given A then B, the list starts B, A. The whole list is
     * redrawn.
     */
    public void removeItemFromSendRefID(long lSendRefID,List<InviteListDB.InviteItem> invItem) {
        for (int i=0;i<mValues.size();i++) {
            if (mValues.get(i)._lSendRefID == lSendRefID) {
                mValues.remove(i);
                break;
            }
        }
        for (int i=0;i<invItem.size();i++) {
            InviteListDB.InviteItem retItem=setPhoneNum(invItem.get(i));
            mValues.add(0,retItem);
        }
        notifyDataSetChanged();
    }
    public void refreshItem(InviteListDB.InviteItem invItem) {
        int nPos=0;
        for (int i=0;i<mValues.size();i++) {
            // Rows are matched by detail id and the first match is replaced by the new object.
            if (mValues.get(i)._lDtlID == invItem._lDtlID) {
                nPos=i;
                mValues.set(i,invItem);
                break;
            }
        }
        notifyItemChanged(nPos);
    }
    public void clear()
    {
        mValues.clear();
        notifyDataSetChanged();
    }
    public void updateItem(InviteListDB.InviteItem invItem)
    {
        int nPos=0;
        boolean bAdd=true;
        for (int i=0;i<mValues.size();i++) {
            // Rows are matched by database id rather than detail id. A new item goes to the top
            // and triggers a full redraw because every position shifts; a known one is replaced in
            // place.
            if (mValues.get(i)._dbid==invItem._dbid) {
                bAdd=false;
                nPos=i;
                break;
            }
        }
        if (bAdd) {
            mValues.add(0, invItem);
            notifyDataSetChanged();
        } else {
            mValues.set(nPos, invItem);
            notifyItemChanged(nPos);
        }
    }
    @Override
    public int getItemCount() {
        return mValues.size();
    }
    public void addLoadItem(List<InviteListDB.InviteItem> invItem)
    {
        int nCount=mValues.size();
        for (int i=0;i<invItem.size(); i++) {
            InviteListDB.InviteItem retItem=invItem.get(i);
            // Only rows with a detail id get a contact name filled in; others are appended as they
            // are.
            if (invItem.get(i)._lDtlID!=0) {
                retItem = setPhoneNum(invItem.get(i));
            }
            mValues.add(retItem);
        }
        // Redraws the old last row so its bottom margin is reset: with 10 rows and 3 new ones, row
        // 9 is changed and rows 10 to 12 are inserted.
        notifyItemChanged(nCount-1);
        // The insert starts where the new rows really begin, at nCount.
        notifyItemRangeInserted(nCount,invItem.size());
    }

    /**
     * Changes the item in place and returns the same object; items that already have a name, or
     * any item when contacts failed to load, pass through unchanged.
     */
    private InviteListDB.InviteItem setPhoneNum(InviteListDB.InviteItem items) {
        if (_listContacts==null)
            return items;

        if (items._szVisitorName.length() == 0) {
            for (int i = 0; i < _listContacts.size(); i++) {
                ContactSelectAdapter.ContactUserItem ci = _listContacts.get(i);
                String s = ci._szPhoneNumber;
                // Keeps only letters, digits and '+', so a contact number written as "+1 (555)
                // 123-4567" compares as "+15551234567". It then has to equal the stored visitor
                // number exactly.
                String szContactFilterNumber = s.replaceAll("[^a-zA-Z0-9+]", "");
                if (szContactFilterNumber.equals(items._szVisitorPhoneNum)) {
                    items._szVisitorName = ci._szPhoneDispName;
                    return items;
                }
            }
            // When no contact matches, the phone number itself becomes the display name, so later
            // binds need no second lookup.
            if (items._szVisitorName.length() == 0) {
                items._szVisitorName = items._szVisitorPhoneNum;
            }
        }
        return items;
    }
    /**
     * Caches the row's views once per inflated layout, so binding does not repeat the view
     * lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView _tvVisitorName;
        public final TextView _tvTitle;
        public final TextView _tvTimeStart,_tvTimeEnd;
        public final ImageView _ivVisitor,_ivShare,_ivReceived;
        public final TextView _tvEnd;
        public final RelativeLayout _layoutItem;

        public InviteListDB.InviteItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            _tvVisitorName = (TextView) view.findViewById(R.id.tvVisitorName);
            _tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            _tvTimeStart = (TextView) view.findViewById(R.id.tvTimeStart);
            _tvTimeEnd = (TextView) view.findViewById(R.id.tvTimeEnd);
            _ivVisitor = (ImageView) view.findViewById(R.id.ivVisitor);
            _ivShare = (ImageView) view.findViewById(R.id.ivShare);
            _ivReceived = (ImageView) view.findViewById(R.id.ivReceived);
            _tvEnd = (TextView) view.findViewById(R.id.tvEnd);
            _layoutItem = (RelativeLayout) view.findViewById(R.id.layoutItem);
        }

        @Override
        public String toString() {
            // Adds the visitor name shown in the row to the default description, which helps when
            // logging holders.
            return super.toString() + " '" + _tvVisitorName.getText() + "'";
        }
    }
}
