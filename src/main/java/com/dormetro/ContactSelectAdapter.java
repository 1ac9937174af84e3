/*
 * Backs a contact picker list for ContactSelectActivity: each row shows a contact's number, a
 * name, a profile thumbnail and a check box that mirrors the item's _bSel flag. Row and check-box
 * taps flip that flag and report the item to the activity's DoItemSelected, and getSelectedList
 * later collects the flagged items. With _ChatAccType 1 the check box is hidden but row taps still
 * toggle selection; otherwise contacts the activity reports as members can't be selected.
 */
package com.dormetro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Storage;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectAdapter extends RecyclerView.Adapter<ContactSelectAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so the activity and this adapter share the same
     * items and _bSel flags.
     */
    public final List<ContactUserItem> mValues;
    private final ContactSelectActivity mListener;
    public int _ChatAccType;
    int _SelType;

    public ContactSelectAdapter(ContactSelectActivity listener, List<ContactUserItem> items, int ChatAccType, int SelType) {
        this._ChatAccType = ChatAccType;
        _SelType = SelType;
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_contact_select_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        clsApp gApp = (clsApp) mListener.getApplication();
        holder._Item = mValues.get(position);

        holder._tvPhoneNum.setText(mValues.get(position)._szPhoneNumber);
        // With _ChatAccType 1 the check box is also collapsed to zero width, so it takes no room
        // in the row.
        if(_ChatAccType == 1) {
            holder._ckSelect.getLayoutParams().width = 0;
        }
        holder._ckSelect.setChecked(mValues.get(position)._bSel);
        // The phone's display name wins when non-empty, otherwise _szDispName is shown;
        // _szPhoneDispName must not be null because length() is called on it.
        if(mValues.get(position)._szPhoneDispName.length() > 0) {
            holder._tvName.setText(mValues.get(position)._szPhoneDispName);
        } else {
            holder._tvName.setText(mValues.get(position)._szDispName);
        }
        if(_ChatAccType == 1) {
            holder._ckSelect.setVisibility(View.INVISIBLE);
        } else {
            holder._ckSelect.setVisibility(View.VISIBLE);
            // A member keeps an invisible check box, and that also makes the click handler below
            // ignore taps on the row.
            if(mListener.isUserMember(holder._Item._lUserID)) {
                holder._ckSelect.setVisibility(View.INVISIBLE);
            }
        }
        // A non-empty thumbnail token queues a download into the profile directory aimed at this
        // row's image view; an empty token shows the placeholder.
        if(mValues.get(position)._szTNFileToken.length() > 0) {
            gApp._downloadImgCtl.addDownload(mValues.get(position)._szTNFileToken, Storage.getProfileDir(mListener), holder._ivUser, false);

        } else {
            holder._ivUser.setImageResource(R.drawable.ic_no_user);
        }
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside _ChatAccType 1 a hidden box marks a member, so the tap is dropped; with
                // type 1 the box is always hidden and taps still toggle.
                if(_ChatAccType != 1) {
                    if (!holder._ckSelect.isShown()) {
                        return;
                    }
                }

                // The new state is the inverse of what the box shows, e.g. unchecked becomes
                // selected, and the box is updated before the activity is told.
                holder._Item._bSel = !holder._ckSelect.isChecked();
                holder._ckSelect.setChecked(holder._Item._bSel);
                mListener.DoItemSelected(holder._Item, 0, 0);
            }
        });
        holder._ckSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox has already toggled itself when its click listener runs, so
                // isChecked() is the new state to store.
                holder._Item._bSel = holder._ckSelect.isChecked();
                mListener.DoItemSelected(holder._Item, 0, 0);
            }
        });
    }
    /**
     * Builds a new list on each call with the items whose _bSel is set, in adapter order; it is
     * empty when nothing is selected.
     */
    public List<ContactUserItem> getSelectedList() {
        List<ContactUserItem> listTmp = new ArrayList<>();
        for(int i=0; i<mValues.size(); i++) {
            if(mValues.get(i)._bSel) {
                listTmp.add(mValues.get(i));
            }
        }
        return listTmp;
    }

    /**
     * Refills the shared list in place; when the activity's _bReRun is set the redraw is skipped
     * and the view keeps its old rows until another notify.
     */
    public void RefreshItem(List<ContactUserItem> contactUserItemList, ContactSelectActivity contactSelectActivity) {
        mValues.clear();
        mValues.addAll(contactUserItemList);
        if(contactSelectActivity._bReRun) {
            return;
        }

        notifyDataSetChanged();
    }

    /**
     * Redraws only the first row with this user ID; no match does nothing.
     */
    public void RefreshItem(long lUserID) {
        for(int i=0; i<mValues.size(); i++) {
            if(mValues.get(i)._lUserID == lUserID) {
                notifyItemChanged(i);
                return;
            }
        }
    }
    /**
     * Matches by phone number and clears every matching row, not just the first, redrawing each
     * one.
     */
    public void deSelectItem(ContactUserItem item) {
        for(int i=0; i<mValues.size(); i++) {
            if(mValues.get(i)._szPhoneNumber.equals(item._szPhoneNumber)) {
                mValues.get(i)._bSel = false;
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final TextView _tvPhoneNum;
        public final TextView _tvName;
        public final ImageView _ivUser;
        public final CheckBox _ckSelect;
        public ContactUserItem _Item;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            _tvPhoneNum = (TextView) view.findViewById(R.id.tvPhoneNum);
            _tvName = (TextView) view.findViewById(R.id.tvName);
            _ivUser = (ImageView)view.findViewById(R.id.ivUser);
            _ckSelect = (CheckBox)view.findViewById(R.id.ckSelect);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + _tvName.getText() + "'";
        }
    }
    /**
     * Data for one contact row; the constructor sets _szFSFileToken to an empty string and _bSel
     * and _bSearched to false, and _isMember keeps its default false.
     */
    public static class ContactUserItem {
        public String _szPhoneNumber;
        public String _szDispName;
        public String _szTNFileToken;
        public String _szFSFileToken;
        public boolean _bSearched;

        public boolean _bSel;
        public long _lUserID;
        public boolean _isMember;
        public String _szPhoneDispName;

        public ContactUserItem(long lUserID, String szPhoneNumber, String szDispName, String szPhoneDispName, String szTNFileToken) {
            this._szPhoneNumber = szPhoneNumber;
            this._szDispName = szDispName;
            this._szPhoneDispName = szPhoneDispName;
            this._szTNFileToken = szTNFileToken;
            this._szFSFileToken = "";
            this._bSearched = false;

            this._bSel = false;
            this._lUserID = lUserID;
        }

        @Override
        public String toString() {
            return _szPhoneNumber;
        }
    }
}
