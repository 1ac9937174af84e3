/*
 * Feeds a RecyclerView with gate check-in records, inflating one row layout per item and filling
 * it in onBindViewHolder from a shared list of GateDB.GateItem. The host is either an Activity or
 * a Fragment, and it is used to reach the application object, to format times and to receive row
 * clicks through its DoItemSelected method. The view-by mode swaps which name line shows the
 * visitor and whose thumbnail is loaded. The add, update and remove methods edit the list in place
 * and then post the matching RecyclerView notification.
 */
package com.dormetro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.Storage;

import java.util.List;

public class GateListAdapter extends RecyclerView.Adapter<GateListAdapter.ViewHolder> {

    private final Activity _activity;
    private final Fragment _fragment;

    private final List<GateDB.GateItem> mValues;
    private boolean _bCheckInOnly;
    private long _lOrgID;

    /**
     * Layout mode compared against VIEWBY_VISITOR in onBindViewHolder; any other value gets the
     * non-visitor layout.
     */
    private int _nViewBy; //  1. by guard, 2 = by inviter, 3 = by visitor
    public static int VIEWBY_GUARD = 1;
    public static int VIEWBY_INVITOR = 2;
    public static int VIEWBY_VISITOR = 3;
    private Bitmap _bmProfileDummyBitmap;
    public GateListAdapter(Activity activity, List<GateDB.GateItem> items,
                           long lOrgID,
                           boolean bCheckInOnly,
                           int nViewBy)
    {
        _lOrgID = lOrgID;
        _bCheckInOnly = bCheckInOnly;

        mValues = items;
        _activity = activity;
        _fragment = null;
        _nViewBy = nViewBy;

        // Placeholder passed to every thumbnail download started by this adapter.
        _bmProfileDummyBitmap = Comm.getProfileDummyBitmap(_activity,200,200);
    }

    /**
     * Fragment-hosted variant: it never assigns _nViewBy, so it stays 0 and rows take the
     * non-visitor layout.
     */
    public GateListAdapter(Activity activity,Fragment fragment, List<GateDB.GateItem> items,long lOrgID, boolean bCheckInOnly) {
        _lOrgID = lOrgID;
        _bCheckInOnly = bCheckInOnly;

        mValues = items;
        _activity = activity;
        _fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_gate_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Resolves the application object from whichever host was supplied, preferring the Activity;
     * with a null Activity the Fragment must already be attached.
     */
    private  clsApp getClsApp()
    {
        clsApp gApp;
        if(_activity != null)
            gApp = (( clsApp) _activity.getApplication());
        else
            gApp = (( clsApp) _fragment.getActivity().getApplication());

        return gApp;
    }

    @Override
    public void onBindViewHolder(GateListAdapter.ViewHolder holder, int position) {
        // Keeps the bound item on the holder so the click listener below reports the item
        // currently shown, even after the holder is recycled.
        holder.mItem = mValues.get(position);

         clsApp gApp = getClsApp();

        if (gApp._DEBUG)
            holder.mIdView.setText(mValues.get(position).toString());
        else
            holder.mIdView.setVisibility(View.GONE);


        // an item without a header id marks the end of the list
        if(mValues.get(position)._lGateHdrID == 0L)
        {
            // The end-marker row shows only the end text and clears any click listener left over
            // from an earlier binding of this holder.
            holder._tvEnd.setVisibility(View.VISIBLE);
            holder._layoutItem.setVisibility(View.GONE);
            holder.mView.setOnClickListener(null);
            return;
        }
        else {
            holder._tvEnd.setVisibility(View.GONE);
            holder._layoutItem.setVisibility(View.VISIBLE);
        }
        // Forwards the click to the host's DoItemSelected (or DoItemSelected_Gate for fragments);
        // a host of any other type ignores the click.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_activity != null) {
                    if (_activity instanceof GateListActivity) {
                        (( GateListActivity) _activity).DoItemSelected(holder.mItem, 0);
                    }
                    else if(_activity instanceof OrgRptVisitorActivity) {
                        (( OrgRptVisitorActivity) _activity).DoItemSelected(holder.mItem, 0);
                    }
                } else {
                    if (_fragment instanceof InviteSendListFragment) {
                        (( InviteSendListFragment) _fragment).DoItemSelected_Gate(holder.mItem, 0);
                    }
                    else if (_fragment instanceof MyVisitFragment) {
                        (( MyVisitFragment) _fragment).DoItemSelected_Gate(holder.mItem, 0);
                    }
                }
            }
        });

        holder._tvCheckInTime.setText(Comm.TimeStampToLString(gApp,mValues.get(position)._lLocalCheckInTime));

        String szInvitor;
        String szInvitorTNToken;
        if (mValues.get(position)._listInvitor == null)
        {
            szInvitor = "";
            szInvitorTNToken = "";
        }
        else {

            // A single inviter gives both name and thumbnail token; otherwise the first name gets
            // a "+..." suffix and no token, so the visitor layout shows the no-user icon.
            if (mValues.get(position)._listInvitor.size() == 1) {
                szInvitor = mValues.get(position)._listInvitor.get(0)._szInvitorName;
                szInvitorTNToken =  mValues.get(position)._listInvitor.get(0)._szInvitorTNFileToken ;
            }
            else {
                szInvitor = mValues.get(position)._listInvitor.get(0)._szInvitorName + "+...";
                szInvitorTNToken = "" ;
            }
        }

        String szVisitorName;
        String szInvitorName;

        // Access type picks the label pair: 3 gives visitor and verifier, 1 gives member with no
        // second label, and every other value gives visitor and inviter.
        if (mValues.get(position)._nAccessType == 3) //verifier
        {
            szVisitorName = gApp.getResources().getString(R.string.org_report_title_visitor) + ": ";
            szInvitorName = gApp.getResources().getString(R.string.org_report_title_verifier) + ": ";
        }
        else if (mValues.get(position)._nAccessType == 1) { //staff
            szVisitorName = gApp.getResources().getString(R.string.org_report_title_member) + ": ";
            szInvitorName = "";
        }
        else {  //invitor
            szVisitorName = gApp.getResources().getString(R.string.org_report_title_visitor) + ": ";
            szInvitorName = gApp.getResources().getString(R.string.org_report_title_inviter) + ": ";
        }

        // In visitor mode the visitor goes on the second line and the inviter's thumbnail is
        // loaded; the other mode swaps the lines and loads the visitor's thumbnail.
        if(_nViewBy == VIEWBY_VISITOR)
        {
            holder._tvName2.setText(szVisitorName+mValues.get(position)._szVisitorName);
            holder._tvName1.setText(szInvitorName+szInvitor);

            // An empty label only comes from access type 1, so the inviter line is hidden for
            // staff rows.
            if(szInvitorName.length() == 0)
                holder._tvName1.setVisibility(View.GONE);
            else
                holder._tvName1.setVisibility(View.VISIBLE);

            if (szInvitorTNToken.length() > 0) {
                    gApp._downloadImgCtl.addDownload(szInvitorTNToken, Storage.getProfileDir(gApp), holder._ivImg, false, _bmProfileDummyBitmap);
            } else
                holder._ivImg.setImageResource(R.drawable.ic_no_user);
        }
        else
        {
            holder._tvName1.setText(szVisitorName+mValues.get(position)._szVisitorName);
            holder._tvName2.setText(szInvitorName+szInvitor);

            if(szInvitorName.length() == 0)
                holder._tvName2.setVisibility(View.GONE);
            else
                holder._tvName2.setVisibility(View.VISIBLE);

            if (mValues.get(position)._szVisitorTNFileToken.length() > 0) {
                String tokenImg = mValues.get(position)._szVisitorTNFileToken;
                    gApp._downloadImgCtl.addDownload(tokenImg, Storage.getProfileDir(gApp), holder._ivImg, false, _bmProfileDummyBitmap);
            }
            else
                holder._ivImg.setImageResource(R.drawable.ic_no_user);
        }

        Activity act;
        if(_activity != null)
            act = _activity;
        else
            act = _fragment.getActivity();

        // Uses the server check-in time; the host Activity is needed for formatting.
        holder._tvCheckInTime.setText(Comm.TimeGate(act,mValues.get(position)._lSvrCheckInTime));
        holder._tvCheckInTitle.setText(R.string.org_report_filter_checkin_time);
        // A check-out time of 0 means not checked out yet, so both check-out views are blanked
        // rather than left with text from a recycled row.
        if(mValues.get(position)._lSvrCheckOutTime != 0L) {
            holder._tvCheckOutTime.setText(Comm.TimeGate(act, mValues.get(position)._lSvrCheckOutTime));
            holder._tvCheckOutTitle.setText(R.string.org_report_filter_checkout_time);
        }
        else {
            holder._tvCheckOutTime.setText("");
            holder._tvCheckOutTitle.setText("");
        }

        // The wait icon appears whenever the item carries a nonzero send reference id.
        if(mValues.get(position)._lSendRefID == 0L)
            holder._ivWait.setVisibility(View.GONE);
        else
            holder._ivWait.setVisibility(View.VISIBLE);

    }

    /**
     * Returns null on an empty list, so callers must check before reading fields.
     */
    public  GateDB.GateItem getLastItem()
    {
        if(mValues.size() == 0)
            return null;

        return mValues.get(mValues.size()-1);
    }

    /**
     * Removes only the first item with this send reference id, then redraws the whole list.
     */
    public void removeItemFromSendRefID(long lSendRefID)
    {
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i)._lSendRefID == lSendRefID) {
                mValues.remove(i);
                break;
            }
        }

        notifyDataSetChanged();
    }
    /**
     * Same as removeItemFromSendRefID but matched on the header id; an id that is absent still
     * triggers a full redraw.
     */
    public void removeItem(long lGateHdrID)
    {
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i)._lGateHdrID == lGateHdrID) {
                mValues.remove(i);
                break;
            }
        }

        notifyDataSetChanged();
    }
    public void clearAll()
    {
        mValues.clear();
        notifyDataSetChanged();
    }
    /**
     * Matches on _dbid: a known item is replaced at its position, and an unknown one is put at the
     * top. With bNeedRefresh false no notification is sent, so the caller must notify later.
     */
    public void updateItem(GateDB.GateItem gateItem, boolean bNeedRefresh)
    {
        boolean bAdd = true;
        int nPos = 0;
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i)._dbid == gateItem._dbid) {
                nPos = i;
                bAdd = false;
                break;
            }
        }
        if (bAdd) {
            mValues.add(0, gateItem);
            if (bNeedRefresh)
                notifyDataSetChanged();
        } else {
            mValues.set(nPos, gateItem);
            if (bNeedRefresh)
                notifyItemChanged(nPos);
        }
    }
    /**
     * Each new item is put at index 0 in turn, so new entries [A, B] end up as B, A at the top;
     * one full redraw follows the loop.
     */
    public void addItem(List<GateDB.GateItem> list)
    {

        for(int i=0;i<list.size();i++) {
            GateDB.GateItem gateItem = list.get(i);
            updateItem(gateItem,false);
        }

        notifyDataSetChanged();
    }

    /**
     * Appends a page at the end. With 10 items and 5 new ones, row 9 is redrawn and rows 10 to 14
     * are announced as inserted.
     */
    public void addLoadItem(List<GateDB.GateItem> list) {

        int nCount;
        nCount = mValues.size();

        for(int i=0;i<list.size();i++)
        {
            mValues.add(list.get(i));
        }
        notifyItemChanged(nCount-1);
        notifyItemRangeInserted(nCount,list.size());
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up every row view once at creation; mIdView and _id both refer to the same view id.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final RelativeLayout _layoutItem;
        public final TextView _tvName1;
        public final TextView _tvName2;
        public final TextView _tvCheckInTitle;
        public final TextView _tvCheckInTime;
        public final TextView _tvCheckOutTitle;
        public final  TextView _tvCheckOutTime;
        public final TextView _id;
        public final ImageView _ivImg;
        public final TextView _tvEnd;
        public final ImageView _ivWait;

        public GateDB.GateItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            _tvName1 = (TextView) view.findViewById(R.id.tvName1);
            _tvName2 = (TextView) view.findViewById(R.id.tvName2);
            _tvCheckInTitle = (TextView) view.findViewById(R.id.tvCheckInTitle);
            _tvCheckInTime = (TextView) view.findViewById(R.id.tvCheckInTime);

            _tvCheckOutTitle = (TextView) view.findViewById(R.id.tvCheckOutTitle);
            _tvCheckOutTime = (TextView) view.findViewById(R.id.tvCheckOutTime);

            _id = (TextView) view.findViewById(R.id.id);
            _ivImg = (ImageView) view.findViewById(R.id.ivImg);
            _ivWait = (ImageView) view.findViewById(R.id.ivWait);

            _tvEnd = (TextView) view.findViewById(R.id.tvEnd);
            _layoutItem  = (RelativeLayout) view.findViewById(R.id.layoutItem);
        }

        @Override
        public String toString() {
            // Adds the id text to the default description, which helps when logging holders.
            return super.toString() + " '" + _id.getText() + "'";
        }
    }

}
