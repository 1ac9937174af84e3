/*
 * Binds organisation-member rows to list items for GateSelectMemberActivity. The adapter keeps its
 * own list, which RefreshItem replaces wholesale before notifying the view. Each bound row shows a
 * phone number, a display name, an address and a thumbnail fetched through the application's image
 * downloader. A tap reports the row's item back to the activity with click type 0.
 */
package com.dormetro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Storage;

import java.util.ArrayList;
import java.util.List;

public class GateSelectMemberAdapter extends RecyclerView.Adapter<GateSelectMemberAdapter.ViewHolder> {

    /**
     * The list object is fixed for the adapter's lifetime; only its contents change, through
     * RefreshItem.
     */
    private final List<OrgGpListAdapter.OrgGpListItem> mValues;
    /**
     * The hosting activity, used to reach the application object, as the context for the profile
     * directory and as the target for clicks.
     */
    private final GateSelectMemberActivity mListener;
    public GateSelectMemberAdapter(GateSelectMemberActivity act) {
        mValues = new ArrayList<OrgGpListAdapter.OrgGpListItem>();
        mListener = act;

    }

    @Override
    public GateSelectMemberAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_gate_select_member, parent, false);
        GateSelectMemberAdapter.ViewHolder holder = new GateSelectMemberAdapter.ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final GateSelectMemberAdapter.ViewHolder holder, int position) {
        clsApp gApp = (clsApp) mListener.getApplication();
        // Stored on the holder so that a click reports the item currently bound to this view, even
        // after recycling rebinds it.
        holder._Item = mValues.get(position);
        holder._tvPhoneNum.setText(mValues.get(position)._userItem._szPhoneNum);

        String szDispName = mValues.get(position)._szUserGrpDispName;
        // Falls back to the user's name when the group display name is empty; the display name is
        // expected to be non-null.
        if(szDispName.length() == 0) szDispName = mValues.get(position)._userItem._szUserName;

        holder._tvName.setText(szDispName);

        //--setup download
        String szTNFileToken = mValues.get(position)._userItem._szTNFileToken;
        // A download starts only when there is a thumbnail token; otherwise the image view is
        // cleared so an earlier recycled row's picture is not shown.
        if (szTNFileToken.length() > 0) {
            // Downloads into the profile directory and draws into this row's image view.
            gApp._downloadImgCtl.addDownload(mValues.get(position)._userItem._szTNFileToken,
                    Storage.getProfileDir(this.mListener), holder._ivMember, false);
        } else {
            holder._ivMember.setImageDrawable(null);
        }

        holder._tvAddress.setText(mValues.get(position)._szAddress);


        // A new listener is attached on every bind and replaces the one from this view's previous
        // binding.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Reads holder._Item at click time rather than capturing the position at bind time.
               mListener.DoItemSelected(holder._Item,0,0);
            }
        });

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView _tvPhoneNum;
        public final TextView _tvName;
        public final TextView _tvAddress;
        public final ImageView _ivMember;
        public OrgGpListAdapter.OrgGpListItem _Item;
        public ViewHolder(View view) {
            super(view);
            mView = view;
            _tvPhoneNum = (TextView) view.findViewById(R.id.tvPhoneNum);
            _tvName = (TextView) view.findViewById(R.id.tvName);
            _ivMember = (ImageView) view.findViewById(R.id.ivMember);
            _tvAddress = (TextView) view.findViewById(R.id.tvAddress);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + _tvName.getText() + "'";
        }
    }

    /**
     * Returns the live list; changes made through it are not followed by notifyDataSetChanged.
     */
    public List<OrgGpListAdapter.OrgGpListItem> getList(){
        return this.mValues;
    }

    public void RefreshItem(List<OrgGpListAdapter.OrgGpListItem> orgListItems) {

        this.mValues.clear();
        this.mValues.addAll(orgListItems);
        // A full refresh, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }
}
