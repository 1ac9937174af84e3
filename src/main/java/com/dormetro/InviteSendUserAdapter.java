/*
 * Backs the invite list: it holds the items, draws each row and tracks which rows are ticked. When
 * a row is first bound, its phone number is looked up in the local user database to fetch the
 * user's image tokens, the user id and membership of the organisation; the result is cached on the
 * item. Rows of existing members show a " -Member" suffix and cannot be ticked. RefreshItem merges
 * each new search result while keeping ticked items, and getSelectedList returns the ticked ones
 * for the activity's save step.
 */
package com.dormetro;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Storage;

import java.util.ArrayList;
import java.util.List;

public class InviteSendUserAdapter
        extends RecyclerView.Adapter<InviteSendUserAdapter.ViewHolder> {

    /**
     * Owned list, changed by RefreshItem and filled in lazily by onBindViewHolder.
     */
    private final List<InviteSendUserItem> mValues;
    private long _lOrgID;
    /**
     * Used as a Context for database access and to read its _bReRun flag.
     */
    private final InviteSendUserActivity mListener;

    public InviteSendUserAdapter(InviteSendUserActivity listener, long lOrgID) {
        List<InviteSendUserAdapter.InviteSendUserItem> list=new ArrayList<InviteSendUserAdapter.InviteSendUserItem>();
        _lOrgID=lOrgID;
        mValues = list;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_invite_send_user_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, @SuppressLint("RecyclerView") int position) {

        clsApp gApp=(clsApp)mListener.getApplication();

        // Holders are recycled, so the click listeners read _Item to act on the item bound now.
        holder._Item = mValues.get(position);
        holder._txtPhoneNum.setText(mValues.get(position)._szPhoneNumber);
        holder._ckSelect.setChecked(mValues.get(position)._bSel);

        // The lookup runs once per item; later binds reuse the cached fields.
        if(mValues.get(position)._bSearched==false){
            UserDB dbUser = new UserDB(mListener);
            UserDB.UserItem itemUser=dbUser.getUserItemByPhone(mValues.get(position)._szPhoneNumber);
            if(itemUser!=null) {
                mValues.get(position)._szTNFileToken = itemUser._szTNFileToken;
                mValues.get(position)._szFSFileToken = itemUser._szFSFileToken;
                mValues.get(position)._lUserID=itemUser._userid;

                OrgGpListDB ogDb=new OrgGpListDB(mListener);
                if(ogDb.isMemberByUserID(_lOrgID, itemUser._userid))
                    mValues.get(position)._isMember=true;
            }
            else {
                // Empty tokens make the row show the default picture below.
                mValues.get(position)._szTNFileToken = "";
                mValues.get(position)._szFSFileToken = "";
            }
            mValues.get(position)._bSearched=true;
        }
        if(mValues.get(position)._isMember)
        {
            holder._txtName.setText(mValues.get(position)._szDispName+" -Member");
            // INVISIBLE keeps the checkbox's space, so member rows stay aligned with others.
            holder._ckSelect.setVisibility(View.INVISIBLE);
        }
        else {
            holder._txtName.setText(mValues.get(position)._szDispName);
            holder._ckSelect.setVisibility(View.VISIBLE);
        }

        if(mValues.get(position)._szTNFileToken.length()>0) {
            // Starts the thumbnail download into the profile folder, targeting this row's image
            // view.
            gApp._downloadImgCtl.addDownload(mValues.get(position)._szTNFileToken, Storage.getProfileDir(mListener), holder._ivVisitor, false);
        }
        else {
            holder._ivVisitor.setImageResource(R.drawable.ic_no_user);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!holder._Item._isMember) {
                    // Toggles from the checkbox's shown state and keeps item and box in step;
                    // member rows ignore clicks.
                    holder._Item._bSel = !holder._ckSelect.isChecked();
                    holder._ckSelect.setChecked(holder._Item._bSel);
                }

            }
        });
        holder._ckSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A direct tap has already flipped the box, so the item just copies it.
                holder._Item._bSel = holder._ckSelect.isChecked();
            }
        });
    }

    /**
     * Returns the same item objects in list order, not copies.
     */
    public List<InviteSendUserItem> getSelectedList() {
        List<InviteSendUserAdapter.InviteSendUserItem> list=new ArrayList<InviteSendUserAdapter.InviteSendUserItem>();
        for(int i=0; i< mValues.size(); i++) {
            if(mValues.get(i)._bSel)
                list.add(mValues.get(i));
        }
        return list;
    }

    /**
     * Drops unticked items, then appends result items whose number is not already present, e.g. [A
     * ticked, B] with result [B, C, A] becomes [A, B, C]. New items are created fresh, so their
     * database lookup runs again.
     */
    public void RefreshItem(List<InviteSendUserAdapter.InviteSendUserItem> listRefresh, InviteSendUserActivity ctl)
    {
        List<InviteSendUserAdapter.InviteSendUserItem> listTmp=new ArrayList<InviteSendUserAdapter.InviteSendUserItem>();

        for(int i=0; i<mValues.size(); i++) {
            // Each step checks _bReRun and returns at once when a newer search is waiting.
            if(ctl._bReRun)
                return;
            if(mValues.get(i)._bSel == false)
                listTmp.add(mValues.get(i));
        }
        mValues.removeAll(listTmp);
        listTmp.clear();
        for(int i = 0; i< listRefresh.size(); i++) {
            if(ctl._bReRun)
                return;
            boolean bFind=false;
            for(int j = 0; j< mValues.size(); j++) {
                if(listRefresh.get(i)._szPhoneNumber.equals(mValues.get(j)._szPhoneNumber))
                {
                    bFind=true;
                    break;
                }
            }
            if(bFind ==false)
                listTmp.add(new InviteSendUserItem(listRefresh.get(i)._szPhoneNumber, listRefresh.get(i)._szDispName));
        }
        mValues.addAll(listTmp);

        if(ctl._bReRun)
            return;
        // Redraws the list only after a merge that ran to the end.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView _txtPhoneNum;
        public final TextView _txtName;
        public final ImageView _ivVisitor;
        public final CheckBox _ckSelect;

        public InviteSendUserItem _Item;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            _txtPhoneNum = view.findViewById(R.id.txtPhoneNum);
            _txtName = view.findViewById(R.id.txtName);
            _ivVisitor = view.findViewById(R.id.ivVisitor);
            _ckSelect= view.findViewById(R.id.ckSelect);
        }

        @Override
        @NonNull
        public String toString() {
            return super.toString() + " '" + _txtName.getText() + "'";
        }
    }

    /**
     * One contact row; _lUserID stays 0 and _isMember false until a matching user is found while
     * binding.
     */
    public static class InviteSendUserItem {
        public long _lUserID;
        public String _szPhoneNumber;
        public String _szDispName;
        public String _szTNFileToken;
        public String _szFSFileToken;
        /**
         * Marks that the database lookup has run, whether a user was found or not.
         */
        public boolean _bSearched;
        public boolean _isMember;
        public boolean _bSel;

        public InviteSendUserItem(String szPhoneNumber, String szName) {
            _szPhoneNumber = szPhoneNumber;
            _szDispName = szName;

            _szTNFileToken="";
            _szFSFileToken="";
            _bSearched=false;
            _bSel=false;
        }

        @Override
        @NonNull
        public String toString() {
            return _szPhoneNumber;
        }
    }
}
