/*
 * Feeds a RecyclerView from its own list of group-member rows and forwards row taps to
 * OrgGrpListActivity.DoItemSelected. OrgGpListItem holds one row and decodes its _lGrpLevel
 * bitmask with the constants in OrgGpLevelActivity.enumGrpLevel. The update and remove methods
 * edit mValues in place, matching rows by _dbid, _grpid or _orgid, and then send the matching
 * notify calls so the view rebinds.
 */
package com.dormetro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.PhoneContact;
import com.dormetro.utility.Storage;

import java.util.ArrayList;
import java.util.List;

public class OrgGpListAdapter extends RecyclerView.Adapter<OrgGpListAdapter.ViewHolder> {

    /**
     * Copies the references into a new list, so adding or removing in the caller's list does not
     * change mValues. The item objects themselves are shared.
     */
    public OrgGpListAdapter(List<OrgGpListItem> orgListItem, OrgGrpListActivity listener) {
        List<OrgGpListItem> items = new ArrayList<OrgGpListItem>();
        if (orgListItem.size()>0) {
            for (int i=0; i<orgListItem.size(); i++) {
                items.add(orgListItem.get(i));
            }
        }
        mValues = items;
        mListener = listener;
    }

    /**
     * The first row whose _userid matches decides the answer; with no match the result is false.
     */
    public boolean IsAdmin(long _userID) {
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i)._userid == _userID)
                return mValues.get(i).IsAdmin();
        }
        return false;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_orggplist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        Comm.RecyclerViewSetBottomMargin(holder.itemView, getItemCount(), position);

        clsApp gApp = (clsApp)mListener.getApplication();

        holder.mItem = mValues.get(position);
        // The group id shows only in debug builds; otherwise its view is removed from layout.
        if (gApp._DEBUG) {
            holder.mIdView.setText(Long.toString(mValues.get(position)._grpid));
        }
        else {
            holder.mIdView.setVisibility(View.GONE);
        }

        // Name precedence is the group display name, then the phone-contact name for the user id,
        // then the account user name. A row with no user item shows the group display name even
        // when it is empty.
        String szUserGrpDisplayName = mValues.get(position)._szUserGrpDispName;
        if (mValues.get(position)._userItem!=null) {
            String s = mValues.get(position)._userItem._szUserName;
            if (szUserGrpDisplayName.length()==0) { //no user group name
                String szDispName = PhoneContact.getContactNameByUserID(mListener, mValues.get(position)._userItem._userid);
                if (szDispName.length()==0) {
                    holder._txtName.setText(mValues.get(position)._userItem._szUserName);
                }
                else {
                    holder._txtName.setText(szDispName);
                }
            }
            else { //has user group name
                holder._txtName.setText(szUserGrpDisplayName);
            }

            // A non-empty thumbnail token queues a download into this image view; otherwise the
            // placeholder icon is shown.
            if (mValues.get(position)._userItem._szTNFileToken.length() > 0) {
                gApp._downloadImgCtl.addDownload(mValues.get(position)._userItem._szTNFileToken, Storage.getProfileDir(mListener), holder._ivImg, false);
            } else {
                holder._ivImg.setImageResource(R.drawable.ic_no_user);
            }
        }
        else {
            holder._txtName.setText(szUserGrpDisplayName);
            holder._ivImg.setImageResource(R.drawable.ic_no_user);
        }

        // The listener reads holder.mItem when tapped, so a recycled holder reports the row it is
        // currently bound to.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listening activity that an item has been selected.
                    mListener.DoItemSelected(holder.mItem,0,0);
                }
            }
        });
    }

    /**
     * A row whose _dbid is already present is replaced in place. A new row is appended, and the
     * former last row is rebound because onBindViewHolder passes position and count to the
     * bottom-margin helper.
     */
    public void updateItem(OrgGpListItem orgItem){

        boolean bAdd = true;
        int nPos = 0;
        for (int i=0; i<mValues.size(); i++) {
            if (mValues.get(i)._dbid==orgItem._dbid) {
                bAdd = false;
                nPos = i;
                break;
            }
        }
        if (bAdd == true) {
            nPos = mValues.size();
            mValues.add(mValues.size(), orgItem); //add to bottom
            notifyItemInserted(nPos);
            if (nPos > 0)
                notifyItemChanged(nPos-1);
        }
        else {
            mValues.set(nPos, orgItem);
            notifyItemChanged(nPos);
        }
    }

    /**
     * Two passes merge in the new list. The first drops rows absent from it and replaces rows
     * whose _lRowVersion differs; i-- keeps the index on the element that shifted down. The second
     * appends unseen rows at the bottom, so [1,2,3] merged with [3,4,1] becomes [1,3,4].
     */
    public void updateAllItem(List<OrgGpListAdapter.OrgGpListItem> orgItemList) {
        boolean bSuccess;
        for (int i=0; i<mValues.size(); i++) {
            bSuccess = false;
            for (int j=0; j<orgItemList.size(); j++) {
                if (mValues.get(i)._dbid == orgItemList.get(j)._dbid) {
                    if (mValues.get(i)._lRowVersion!=orgItemList.get(j)._lRowVersion)
                        mValues.set(i, orgItemList.get(j));
                    bSuccess = true;
                    break;
                }
            }
            if (bSuccess==false) {//remove
                mValues.remove(i);
                i--;
            }
        }

        for (int j=0; j<orgItemList.size(); j++) {
            bSuccess = false;
            for (int i=0; i<mValues.size(); i++) {
                if (mValues.get(i)._dbid == orgItemList.get(j)._dbid) {
                    if (mValues.get(i)._lRowVersion!=orgItemList.get(j)._lRowVersion)
                        mValues.set(i, orgItemList.get(j));
                    bSuccess = true;
                    break;
                }
            }
            if (bSuccess==false) {//add
                mValues.add(mValues.size(), orgItemList.get(j)); //add to bottom
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Removes only the first row with this _grpid. If it was the last row, the new last row is
     * rebound so its bottom margin is recomputed.
     */
    public void removeItem(long lGrpID) {
        for (int i=0; i<mValues.size(); i++) {
            if (mValues.get(i)._grpid==lGrpID) {
                mValues.remove(i);
                notifyItemRemoved(i);
                if (i > 0 && i == mValues.size())
                    notifyItemChanged(i-1);
                break;
            }
        }
    }

    /**
     * Removes only the first row whose _orgid equals id; the whole list is refreshed even when
     * nothing matched.
     */
    public void RemoveItem(int id) {
        for (int i=0; i<mValues.size(); i++) {
            if (mValues.get(i)._orgid==id) {
                mValues.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView _txtName;
        public final ImageView _ivImg;
        public OrgGpListItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            _txtName = (TextView) view.findViewById(R.id.txtName);
            _ivImg = (ImageView) view.findViewById(R.id.ivVisitor);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + _txtName.getText() + "'";
        }
    }

    /**
     * Each flag method tests one bit of _lGrpLevel. A level of 0x91 makes IsAdmin, CanSendInvite
     * and CanSeeVisitorHistoryList true and the rest false.
     */
    public static class OrgGpListItem {
        //db
        public long _dbid;
        public long _lRowVersion;
        public long _lLastModTime;
        public long _lDeleteTime;
        //val
        public long _orgid;
        public long _grpid;
        public long _userid;
        public long _lGrpLevel;
        public String _szUserGrpDispName;
        public String _szMemo;
        public String _szAddress;
        //extra
        public int _nIndex;
        public UserDB.UserItem _userItem;
        public List<OrgGpListAdapter.CarPlateItem> _CarPlateList;

        public Boolean IsAdmin() {
            return (_lGrpLevel & OrgGpLevelActivity.enumGrpLevel.IsAdmin)!=0;
        }
        public Boolean IsHide() {
            return (_lGrpLevel & OrgGpLevelActivity.enumGrpLevel.IsHide)!=0;
        }
        public Boolean IsGate() {
            return (_lGrpLevel &  OrgGpLevelActivity.enumGrpLevel.IsGate)!=0;
        }
        public Boolean IsOfficer() {
            return (_lGrpLevel &  OrgGpLevelActivity.enumGrpLevel.IsOfficial)!=0;
        }
        public Boolean CanSendInvite() {
            return (_lGrpLevel &  OrgGpLevelActivity.enumGrpLevel.CanSendinvite)!=0;
        }
        public Boolean CanVerifyVisitor() {
            return (_lGrpLevel &  OrgGpLevelActivity.enumGrpLevel.CanVerifyVisitor)!=0;
        }
        public Boolean CanSeeinvitorList() {
            return (_lGrpLevel & OrgGpLevelActivity.enumGrpLevel.CanSeeInvitorReport)!=0;
        }
        public Boolean CanSeeVisitorHistoryList() {
            return (_lGrpLevel & OrgGpLevelActivity.enumGrpLevel.CanSeeVisitorReport)!=0;
        }
        public Boolean IsFinancial() {
            return (_lGrpLevel & OrgGpLevelActivity.enumGrpLevel.IsFinancial)!=0;
        }

        @Override
        public String toString() {
            return Long.toString(_grpid);
        }
    }

    public static class CarPlateItem {
        public long _dbid;
        public int _nIndex;
        public String _szCarPlate;

        @Override
        public String toString() {
            return Long.toString(_dbid);
        }

    }

    /**
     * Owned by the adapter and changed only through the methods above, each of which notifies the
     * RecyclerView afterwards.
     */
    private final List<OrgGpListAdapter.OrgGpListItem> mValues;
    private final OrgGrpListActivity mListener;
}
