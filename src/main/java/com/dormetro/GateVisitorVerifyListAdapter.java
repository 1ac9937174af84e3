/*
 * Turns a server JSON array of gate visitor records into RecyclerView rows, each showing a
 * reference number, check-in time, visitor name and thumbnail. The constructor parses the array
 * once into mValues. onBindViewHolder reads from that list, while removeItem and searchItem edit
 * the same list in place and then notify the view. Tapping a row hands its GateItem to the owning
 * activity's DoItemSelected. The activity reference is also used for strings, time formatting and
 * the application object that queues image downloads.
 */
package com.dormetro;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.JK;
import com.dormetro.utility.Storage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GateVisitorVerifyListAdapter extends RecyclerView.Adapter<GateVisitorVerifyListAdapter.ViewHolder> {

    private final List<GateDB.GateItem> mValues;
    /**
     * Set once by the constructor; no other method shown here reads it.
     */
    private long _lOrgID;
    private final GateVisitorVerifyListActivity _Activity;

    public GateVisitorVerifyListAdapter(GateVisitorVerifyListActivity Activity, JSONArray jsonAry, long lOrgID){
        List<GateDB.GateItem> items = new ArrayList<GateDB.GateItem>();
        _lOrgID = lOrgID;
        JSONObject jsonObj;
        // Each getLong or getString throws when a key is missing or has the wrong type. The loop
        // then stops: rows parsed before the failing entry are kept and later ones are dropped.
        try {
            for (int i = 0; i < jsonAry.length(); i++) {
                jsonObj = jsonAry.getJSONObject(i);

                // The phone number is not read here, so rows built by the constructor leave
                // _szVisitorPhoneNumber at its default, unlike rows built by searchItem.
                GateDB.GateItem gi = new GateDB.GateItem();
                gi._lGateHdrID = jsonObj.getLong(JK.JK_GateHdrID);
                gi._szVisitorName = jsonObj.getString(JK.JK_VisitorName);
                gi._szVisitorRefNum = jsonObj.getString(JK.JK_VisitorRefNum);
                gi._lSvrCheckInTime = jsonObj.getLong(JK.JK_SvrCheckInTime);
                gi._szVisitorTNFileToken = jsonObj.getString(JK.JK_VisitorTNFileToken);
                gi._szVisitorFSFileToken = jsonObj.getString(JK.JK_VisitorFSFileToken);

                gi._lOrgID = jsonObj.getLong(JK.JK_OrgID);
                items.add(gi) ;
            }
        }catch(JSONException e){
            Log.d("------", e.toString());
            e.printStackTrace();
        }

        mValues = items;

        _Activity = Activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_gate_visitor_verify_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so the click listener below reads whichever item the holder is
        // bound to at tap time, not the position captured during this bind.
        holder.mItem = mValues.get(position);
        holder.mIdView.setText(mValues.get(position).toString());

        final clsApp gApp = (clsApp) _Activity.getApplication();

        // Reset to visible on every bind because holders are reused across rows.
        holder._layoutItem.setVisibility(View.VISIBLE);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_Activity != null) {
                    _Activity.DoItemSelected(holder.mItem, 0);
                }
            }
        });

        holder._tvRefNum.setText(_Activity.getString(R.string.gate_visitor_ref_num_short) + ": " + mValues.get(position)._szVisitorRefNum);
        holder._tvTimeCheckIn.setText(Comm.TimeStampToLString(_Activity, mValues.get(position)._lSvrCheckInTime));
        holder._tvVisitorName.setText(mValues.get(position)._szVisitorName);

        // Picks the avatar. A null name gives the app logo. Otherwise a non-empty thumbnail token
        // queues a download into the image view, and an empty token shows the default user icon;
        // for example, a name of "A" with token "" shows ic_no_user.
        if (mValues.get(position)._szVisitorName == null) {
            holder._ivVisitor.setImageResource(R.mipmap.logo_main);
        } else {
            String szFileToken = "";
            if (mValues.get(position)._szVisitorTNFileToken.length() > 0) {
                szFileToken = mValues.get(position)._szVisitorTNFileToken;
            }
            if (szFileToken.length() > 0) {
                gApp._downloadImgCtl.addDownload(szFileToken, Storage.getProfileDir(_Activity), holder._ivVisitor, true);
            } else {
                holder._ivVisitor.setImageResource(R.drawable.ic_no_user);
            }
        }

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Returns the live list, not a copy, so a caller's changes reach the rows only after the
     * adapter is notified.
     */
    public List<GateDB.GateItem> getList(){
        return mValues;
    }

    /**
     * Linear scan that removes only the first row whose header ID matches; with no match, the list
     * and the view are left untouched.
     */
    public void removeItem(long lGateHdrID ){
        for(int i=0; i<mValues.size(); i++){
            if ( mValues.get(i)._lGateHdrID == lGateHdrID){
                //  remove
                mValues.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Rebuilds the rows from a full array, keeping entries whose reference number, phone number or
     * name contains szSch. The match is case-sensitive, and an empty szSch keeps every entry; for
     * example, "07" keeps reference "A07", while "a07" would not match "A07".
     */
    public void searchItem(JSONArray jsonAry, String szSch ){
        // Because the list is cleared first, a JSON error part way through leaves only the matches
        // found before it, and the view is still refreshed by the call after the catch.
        mValues.clear();
        JSONObject jsonObj;
        try {
            for (int i = 0; i < jsonAry.length(); i++) {
                jsonObj = jsonAry.getJSONObject(i);

                String szRefNum1 = jsonObj.getString(JK.JK_VisitorRefNum);
                String szVisitorPhoneNumber = jsonObj.getString(JK.JK_VisitorPhoneNumber);
                String szVisitorName1 = jsonObj.getString(JK.JK_VisitorName);

                // The phone number is read from every entry, so an entry without that key throws
                // and ends the search, even if its other fields would match.
                if (szRefNum1.contains(szSch) ||  szVisitorPhoneNumber.contains(szSch) || szVisitorName1.contains(szSch) ){
                    GateDB.GateItem gi = new GateDB.GateItem();
                    gi._lGateHdrID = jsonObj.getLong(JK.JK_GateHdrID);
                    gi._szVisitorName = jsonObj.getString(JK.JK_VisitorName);
                    gi._szVisitorPhoneNumber = jsonObj.getString(JK.JK_VisitorPhoneNumber);

                    gi._szVisitorRefNum = jsonObj.getString(JK.JK_VisitorRefNum);
                    gi._lSvrCheckInTime = jsonObj.getLong(JK.JK_SvrCheckInTime);
                    gi._szVisitorTNFileToken = jsonObj.getString(JK.JK_VisitorTNFileToken);
                    gi._szVisitorFSFileToken = jsonObj.getString(JK.JK_VisitorFSFileToken);

                    gi._lOrgID = jsonObj.getLong(JK.JK_OrgID);
                    mValues.add(gi);
                }
            }
        }catch(JSONException e){
            Log.d("------", e.toString());
            e.printStackTrace();
        }

        notifyDataSetChanged();

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;

        public final TextView _tvRefNum;
        public final TextView _tvTimeCheckIn;
        public final TextView _tvVisitorName;
        public final TextView _id;
        public final ImageView   _ivVisitor;

        public final RelativeLayout _layoutItem;

        public GateDB.GateItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // mIdView and _id both look up R.id.id, so they refer to the same view.
            mIdView = (TextView) view.findViewById(R.id.id);

            _tvRefNum = (TextView) view.findViewById(R.id.tvRefNum);
            _tvTimeCheckIn = (TextView) view.findViewById(R.id.tvTimeCheckIn);
            _tvVisitorName = (TextView) view.findViewById(R.id.tvVisitorName);
            _id = (TextView) view.findViewById(R.id.id);
            _ivVisitor = (ImageView) view.findViewById(R.id.ivVisitor);

            _layoutItem = (RelativeLayout)view.findViewById(R.id.layoutItem);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + _id.getText() + "'";
        }
    }
}
