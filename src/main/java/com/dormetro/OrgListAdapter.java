/*
 * Feeds a RecyclerView with organization rows. The constructor copies the given items in reverse
 * order, and onBindViewHolder fills each row's name, memo, optional ID and thumbnail, then
 * forwards taps to the listener. The update, remove and clear methods edit that same list in place
 * and send the matching change notification. The listener must also be a DrawerActivity, because
 * binding casts it to reach the application object and the image folder.
 */
package com.dormetro;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.Storage;

import java.util.ArrayList;
import java.util.List;

public class OrgListAdapter extends RecyclerView.Adapter<OrgListAdapter.ViewHolder> {

    /**
     * Plain holder for one organization row, with fields in the TblOrgList column order that
     * OrgListDB.getOrgList fills; toString yields only the local database id.
     */
    public static class OrgListItem {
        public long _dbid;
        public long _orgid;
        public String _szName;
        public String _szMemo;
        public long _lRowVersion;
        public String _szKeyword;
        public String _szTNFileToken;
        public String _szFSFileToken;
        public long _lLastModTime;
        public long _lDeleteTime;
        public int _nSystemOrgStatus;
        public long _lExpireTime;
        public long _lSystemPermission;
        public long _lOrgLevel;
        public int _nInviteMaxDay;
        public int _nInviteMaxDuration;
        public int _nInviteAppMaxDay;
        public int _nInviteAppMaxDuration;
        public int _nTotalDtl;
        public ViewHolder _viewHolder;

        @Override
        public String toString() {
            return Long.toString(_dbid);
        }
    }

    /**
     * The adapter's own list, built in the constructor, so updateItem, RemoveItem and clear change
     * it without touching the caller's list object.
     */
    private final List<OrgListItem> mValues;
    private final OrgListFragment.OnListFragmentInteractionListener mListener;
    /**
     * Chooses the binding branch: only 0, 2 and 5 are bound, any other value leaves the row
     * unfilled and logs an error. The value is also passed back on each click.
     */
    private final int _nType;

    public OrgListAdapter(List<OrgListItem> items, OrgListFragment.OnListFragmentInteractionListener listener, int nType) {
        _nType = nType;
        List<OrgListItem> buf = new ArrayList<>();
        //Keep the items in reverse order
        if (items.size() > 0) {
            // Example: items [A, B, C] are stored as [C, B, A].
            for (int i = items.size() - 1; i >= 0; i--) {
                buf.add(items.get(i));
            }
        }
        mValues = buf;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_orglist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        Comm.RecyclerViewSetBottomMargin(holder.itemView, getItemCount(), position);

        // Binding needs mListener to be a DrawerActivity whose application is a clsApp; otherwise
        // this cast throws ClassCastException.
        clsApp gApp = (clsApp) ((DrawerActivity) mListener).getApplication();

        if (_nType == 0 || _nType == 2 || _nType == 5) {

            holder.mItem = mValues.get(position);
            // The organization ID is shown only when gApp._DEBUG is set; otherwise its view is
            // removed from the layout.
            if (gApp._DEBUG) {
                holder._txtID.setText(Long.toString(mValues.get(position)._orgid));
            } else {
                holder._txtID.setVisibility(View.GONE);
            }
            holder._txtName.setText(mValues.get(position)._szName);
            holder._txtDesp.setText(mValues.get(position)._szMemo);

            // A non-empty thumbnail token is handed to the shared download controller with the org
            // info folder and this row's image view; an empty token shows the placeholder
            // drawable.
            if (mValues.get(position)._szTNFileToken.length() > 0)
                gApp._downloadImgCtl.addDownload(mValues.get(position)._szTNFileToken, Storage.getOrgInfoDir((DrawerActivity) mListener), holder._ivImg, false);
            else
                holder._ivImg.setImageResource(R.drawable.ic_no_user);
            // The click reads holder.mItem when tapped, so a recycled holder reports the item it
            // was last bound to.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onOrgListFragmentInteraction(holder.mItem, 0, _nType);
                    }
                }
            });
        } else {
            Log.e("------error", "not handle onBindViewHolder");
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Matches by _dbid: an unknown item is inserted at the top with a full refresh, and a known
     * one is replaced at its position with a single-row change notification.
     */
    public void updateItem(OrgListAdapter.OrgListItem orgItem) {
        boolean bAdd = true;
        int nPos=0;
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i)._dbid == orgItem._dbid) {
                bAdd = false;
                nPos=i;
                break;
            }
        }
        if (bAdd) {
            mValues.add(0, orgItem);
            notifyDataSetChanged();
        } else {
            mValues.set(nPos, orgItem);
            notifyItemChanged(nPos);
        }
    }

    //Merge the given items and drop those no longer in the given list
    public void updateItem(List<OrgListItem> orgListItem) {
        // New items are each inserted at index 0, so several new ones end up in reverse order of
        // the given list: new [C, D] gives [D, C, ...].
        for (int j = 0; j < orgListItem.size(); j++) {
            OrgListAdapter.OrgListItem orgItem = orgListItem.get(j);
            boolean bAdd = true;
            int nPos=0;
            for (int i = 0; i < mValues.size(); i++) {
                if (mValues.get(i)._dbid == orgItem._dbid) {
                    bAdd = false;
                    nPos=i;
                    break;
                }
            }
            if (bAdd) {
                mValues.add(0, orgItem);
            } else {
                mValues.set(nPos, orgItem);
            }
        }

        // Walks backward so that removing index i does not shift the indices still to be checked.
        // Example: current [A, B] and given [B, C] become [C, A, B] after merging, then A is
        // dropped, leaving [C, B].
        for (int i = mValues.size() - 1; i >= 0; i--) {
            boolean bExist = false;
            for (int j = 0; j < orgListItem.size(); j++) {
                OrgListAdapter.OrgListItem orgItem = orgListItem.get(j);
                if (mValues.get(i)._dbid == orgItem._dbid) {
                    bExist = true;
                    break;
                }
            }
            if (!bExist) {
                mValues.remove(i);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Matches on _orgid rather than _dbid, removes only the first match and notifies just that
     * row; an unknown ID changes nothing.
     */
    public void RemoveItem(long lOrgID) {
        for (int i=0;i<mValues.size();i++) {
            if (mValues.get(i)._orgid==lOrgID)
            {
                mValues.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's child views once by their layout ids, so binding only sets values; mItem
     * is assigned during onBindViewHolder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView _txtID;
        public final TextView _txtName;
        public final TextView _txtDesp;
        public final ImageView _ivImg;

        public OrgListItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            _txtID = view.findViewById(R.id.id);
            _txtName = view.findViewById(R.id.txtName);
            _txtDesp = view.findViewById(R.id.txtDesp);
            _ivImg = view.findViewById(R.id.ivVisitor);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + _txtName.getText() + "'";
        }
    }
}
