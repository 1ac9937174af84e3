/*
 * Binds invite rows for GateInviteSendListActivity and keeps its own list of the rows it is given.
 * A row with _lDtlID 0 is the end-of-list marker: it hides the normal layout, and the activity
 * stops paging when that row is last. The activity appends pages through addLoadItem and reads
 * getLastItem for the next paging cursor. The remove, update and clear methods change mValues
 * first and then send the matching RecyclerView notification, and row taps go to the activity's
 * DoItemSelected with click type 0.
 */
package com.dormetro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.Storage;

import java.util.ArrayList;
import java.util.List;

public class GateInviteSendListAdapter extends RecyclerView.Adapter<GateInviteSendListAdapter.ViewHolder> {

    private final List<InviteListDB.InviteItem> mValues;
    private long _lOrgID;
    private GateInviteSendListActivity _activity;
    public GateInviteSendListAdapter(GateInviteSendListActivity activity, List<InviteListDB.InviteItem> invListItem, long lOrgID) {
        // Copies the given rows into a new list, so additions and removals here don't change the
        // caller's list.
        List<InviteListDB.InviteItem> items = new ArrayList<InviteListDB.InviteItem>();
        _lOrgID = lOrgID;
        _activity = activity;
        items.addAll(invListItem);
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_gate_invite_send_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The margin depends on position and item count, which is why the remove and append
        // methods also re-bind a neighbouring row.
        Comm.RecyclerViewSetBottomMargin(holder.itemView, getItemCount(), position);
        clsApp gApp = (clsApp)_activity.getApplication();

        holder.mItem = mValues.get(position);
        holder.mIdView.setText(Long.toString(mValues.get(position)._lDtlID));

        // End-marker row: the item layout is hidden, the end label appears only in debug builds,
        // and binding stops here.
        if(mValues.get(position)._lDtlID == 0) {
            if(gApp._DEBUG) {
                holder._tvEnd.setVisibility(View.VISIBLE);
            } else {
                holder._tvEnd.setVisibility(View.GONE);
            }
            holder._layoutItem.setVisibility(View.GONE);
            return;
        } else {
            holder._tvEnd.setVisibility(View.GONE);
            holder._layoutItem.setVisibility(View.VISIBLE);
        }

        InviteListDB.InviteItem retItem = mValues.get(position);
        holder._tvOrgName.setText(mValues.get(position)._szOrgName);
        holder._tvVisitorName.setText(retItem._szVisitorName);

        String szTime = Comm.TimeStampToLString(_activity, mValues.get(position)._lTargetStartTime);
        holder._tvTimeStart.setText(szTime);
        szTime = Comm.TimeStampToLString(_activity, mValues.get(position)._lTargetEndTime);
        holder._tvTimeEnd.setText(szTime);

        if(mValues.get(position)._lDtlID == 0) {
            holder._ivWait.setVisibility(View.VISIBLE);
        } else {
            holder._ivWait.setVisibility(View.GONE);
        }

        // Replaces whatever image a recycled view still shows before the thumbnail request or
        // placeholder below.
        holder._ivVisitor.setImageResource(R.mipmap.logo_main);
        if(mValues.get(position)._szVisitorImgTNFileToken.length() > 0) {
            gApp._downloadImgCtl.addDownload(mValues.get(position)._szVisitorImgTNFileToken, Storage.getProfileDir(_activity), holder._ivVisitor, false);

        } else {
            holder._ivVisitor.setImageResource(R.drawable.ic_no_user);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _activity.DoItemSelected(holder.mItem, 0);
            }
        });
    }
    /**
     * Returns null on an empty list; the activity reads the result's _lDtlID as its paging cursor.
     */
    public InviteListDB.InviteItem getLastItem() {
        if(mValues.size() == 0) return null;
        return mValues.get(mValues.size() - 1);
    }
    /**
     * When no row matches nothing is removed and nothing is notified;
     * notifyItemChanged(-1) is posted for a first-row removal.
     */
    public void removeItemFromInvDtlID(long lInvDtlID) {
        int nPos = -1;
        for(int i=0; i<mValues.size(); i++) {
            if(mValues.get(i)._lDtlID == lInvDtlID) {
                nPos = i;
                mValues.remove(i);
                break;
            }
        }
        if(nPos < 0) return;
        notifyItemRemoved(nPos);
        // Re-binds the row now at nPos - 1 so its margin fits the new count; e.g. removing index 3
        // from four rows refreshes index 2, the new last row.
        notifyItemChanged(nPos - 1);
    }
    /**
     * Removes only the first row with this send reference, then inserts each given item at index
     * 0, so [a, b, c] lands at the top as c, b, a; a full redraw follows.
     */
    public void removeItemFromSendRefID(long lSendRefID, List<InviteListDB.InviteItem> invItem) {
        for(int i=0; i<mValues.size(); i++) {
            if(mValues.get(i)._lSendRefID == lSendRefID) {
                mValues.remove(i);
                break;
            }
        }
        for(int i=0; i<invItem.size(); i++) {
            InviteListDB.InviteItem retItem = invItem.get(i);
            mValues.add(0, retItem);
        }
        notifyDataSetChanged();
    }
    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }
    /**
     * Matches on _dbid: an unknown invite goes to the top with a full redraw, and a known one is
     * replaced in place with only that row redrawn.
     */
    public void updateItem(InviteListDB.InviteItem invItem) {
        int nPos = 0;
        boolean bAdd = true;

        for(int i=0; i<mValues.size(); i++) {
            if(mValues.get(i)._dbid == invItem._dbid) {
                bAdd = false;
                nPos = i;
                break;
            }
        }
        if(bAdd) {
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

    public void addLoadItem(List<InviteListDB.InviteItem> invItem) {
        int nCount = mValues.size();

        for(int i=0; i<invItem.size(); i++) {
            InviteListDB.InviteItem retItem = invItem.get(i);
            mValues.add(retItem);
        }
        // Re-binds the previous last row so its bottom margin is recomputed for the larger count.
        notifyItemChanged(nCount - 1);
        // The new rows begin at index nCount.
        notifyItemRangeInserted(nCount, invItem.size());
    }

    /**
     * Caches the row's views; mItem is the invite last bound, which the click listener passes to
     * the activity.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView _tvVisitorName;
        public final TextView _tvOrgName;
        public final TextView _tvTimeStart;
        public final TextView _tvTimeEnd;
        public final ImageView _ivVisitor;
        public final ImageView _ivWait;
        public final TextView _tvEnd;
        public final ImageView _btOption;
        public final RelativeLayout _layoutItem;
        public InviteListDB.InviteItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            _tvVisitorName = (TextView) view.findViewById(R.id.tvVisitorName);
            _tvOrgName = (TextView) view.findViewById(R.id.tvOrgName);
            _tvTimeStart = (TextView) view.findViewById(R.id.tvTimeStart);
            _tvTimeEnd = (TextView) view.findViewById(R.id.tvTimeEnd);
            _ivVisitor = (ImageView)view.findViewById(R.id.ivVisitor);
            _ivWait = (ImageView)view.findViewById(R.id.ivWait);
            _btOption = (ImageView)view.findViewById(R.id.btOption);
            _tvEnd = (TextView) view.findViewById(R.id.tvEnd);
            _layoutItem = (RelativeLayout) view.findViewById(R.id.layoutItem);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + _tvVisitorName.getText() + "'";
        }
    }
}
