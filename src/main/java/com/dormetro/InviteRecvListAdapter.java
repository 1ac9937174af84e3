/*
 * Feeds a RecyclerView with received invitations, each showing the invitor name, organization,
 * start and end times and a thumbnail; divider rows are reduced to a bare end marker. The adapter
 * keeps the list object it was given and edits it in place through clear, updateItem, addLoadItem,
 * refresh and addItem, each followed by its own change notice. Tapping a row passes its item to
 * the listener. The listener is also cast to DrawerActivity to reach the application object, time
 * formatting and the profile directory.
 */
package com.dormetro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.Storage;

import java.util.List;

public class InviteRecvListAdapter  extends RecyclerView.Adapter<InviteRecvListAdapter.ViewHolder> {

    private final List<InviteListDB.InviteItem> mValues;
    private final InviteRecvListFragment.OnListFragmentInteractionListener mListener;

    /**
     * The caller's list is kept rather than copied, so later edits made here also change that
     * list.
     */
    public InviteRecvListAdapter(List<InviteListDB.InviteItem> items, InviteRecvListFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_inviterecv, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Count and position are passed so the margin depends on the row's place in the list; this
        // is why the append methods below redraw the old last row.
        Comm.RecyclerViewSetBottomMargin(holder.itemView, getItemCount(), position);

        // The listener must be a DrawerActivity, or this cast throws.
        final clsApp gApp = (clsApp) ((DrawerActivity)mListener).getApplication();

        holder.mItem = mValues.get(position);
        // The row ID is shown only when the application's _DEBUG flag is set.
        if (gApp._DEBUG){
            holder.mIdView.setText(Long.toString(mValues.get(position)._lDtlID));
        }else{
            holder.mIdView.setVisibility(View.GONE);
        }


        // date divider item
        if (mValues.get(position)._nDateType == 25) {
            if (gApp._DEBUG){
                holder._tvEnd.setVisibility(View.VISIBLE);
            }else{
                holder._tvEnd.setVisibility(View.GONE);
            }
            holder._layoutItem.setVisibility(View.GONE);
            return;

        }else {
            // Normal rows reset both views because a recycled holder may last have shown a
            // divider.
            holder._tvEnd.setVisibility(View.GONE);
            holder._layoutItem.setVisibility(View.VISIBLE);
        }

        holder._tvUserName.setText(mValues.get(position)._szInvitorName);
        holder._lbOrgName.setText(mValues.get(position)._szOrgName);
        //----
        String szTime = Comm.TimeGate(((DrawerActivity)mListener), mValues.get(position)._lTargetStartTime);
        holder._tvTimeStart.setText(szTime);
        szTime = Comm.TimeGate(((DrawerActivity)mListener), mValues.get(position)._lTargetEndTime);

        holder._tvTimeEnd.setText(szTime);
        //----
        if (mValues.get(position)._szInvitorImgTNFileToken.length() > 0) {
            gApp._downloadImgCtl.addDownload(mValues.get(position)._szInvitorImgTNFileToken, Storage.getProfileDir(((DrawerActivity)mListener)), holder._ivImg, false);
        }else {
            holder._ivImg.setImageResource(R.drawable.ic_no_user);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onInviteRecvListFragmentInteraction(holder.mItem, 0);
                }
            }
        });
    }

    public InviteListDB.InviteItem getLastItem(){
        // Returns null for an empty list rather than throwing.
        if ( mValues.size() == 0)
            return null;
        return mValues.get(mValues.size()-1);
    }

    public void clear(){
        mValues.clear();

        notifyDataSetChanged();
    }

    /**
     * Matches on _dbid. A matching row is replaced at its position and redrawn alone; otherwise
     * the item goes to the top and the whole list is refreshed. With ids [5,3], updating id 3
     * replaces position 1, while id 7 gives [7,5,3].
     */
    public void updateItem(InviteListDB.InviteItem invItem){
        int nPos = 0;
        boolean bAdd = true;
        for (int i=0; i<mValues.size(); i++){
            if ( mValues.get(i)._dbid == invItem._dbid ){
                bAdd = false;
                nPos = i;
                break;
            }
        }

        if (bAdd){
            mValues.add(0, invItem);
            notifyDataSetChanged();
        }else{
            mValues.set(nPos, invItem);
            notifyItemChanged(nPos);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView _tvUserName;
        public final TextView _lbOrgName;
        public final TextView _tvTimeStart;
        public final TextView _tvTimeEnd;

        public final FrameLayout _tvEnd;
        public final RelativeLayout _layoutItem;

        public InviteListDB.InviteItem mItem;

        public final ImageView         _ivImg;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            _tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            _lbOrgName = (TextView) view.findViewById(R.id.tvOrgName);

            _tvTimeStart = (TextView) view.findViewById(R.id.tvTimeStart);
            _tvTimeEnd = (TextView) view.findViewById(R.id.tvTimeEnd);

            _ivImg =(ImageView) view.findViewById(R.id.ivVisitor);

            _tvEnd = (FrameLayout)view.findViewById(R.id.tvEnd);
            _layoutItem = (RelativeLayout)view.findViewById(R.id.layoutItem);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + _tvUserName.getText() + "'";
        }
    }

    /**
     * Appends one page. With 10 rows and 5 new ones, row 9 is redrawn and rows 10 to 14 are
     * announced as inserted. On an empty list, the redraw targets position -1.
     */
    public void addLoadItem(
            List<InviteListDB.InviteItem> invItem){
        //for load more(Paging)
        int nCount = mValues.size();
        //----
        for(int i=0; i< invItem.size(); i++){
            InviteListDB.InviteItem retItem = invItem.get(i);
            mValues.add(retItem);
        }
        ////
        notifyItemChanged(nCount -1);
        notifyItemRangeInserted(nCount, invItem.size());
    }

    // refresh
    public void refresh(
            List<InviteListDB.InviteItem> invItem){
        // Clears and refills the same list object rather than adopting the new one, so the list
        // given to the constructor is updated too.
        mValues.clear();

        for(int i=0; i< invItem.size(); i++){
            InviteListDB.InviteItem retItem = invItem.get(i);
            mValues.add(retItem);
        }

        notifyDataSetChanged();
    }

    /**
     * Appends one row: the previous last row is redrawn, to refresh its margin, and the new row is
     * announced as an insert.
     */
    public void addItem(InviteListDB.InviteItem invItem){
        int nCount = mValues.size();
        mValues.add(invItem);
        notifyItemChanged(nCount -1);
        notifyItemInserted(nCount);
    }
}
