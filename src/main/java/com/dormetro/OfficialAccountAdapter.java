/*
 * Binds a list of official-account headers to RecyclerView rows. Each row shows a title and a
 * memo, loads a thumbnail through the application's download controller or falls back to a
 * placeholder bitmap, and reports taps to the listener. The listener is also cast to Activity: the
 * constructor uses it for the placeholder bitmap, and onBindViewHolder uses it for the application
 * object and the profile directory, so it must be an Activity. OAHdrItem parses one header from
 * JSON, along with up to five entries in each of three groups held as OAItem. addItem appends
 * parsed headers and redraws the whole list. An OAItem can keep a reference to a TextView so that
 * getItem can find the entry later, and clrTextView clears those references.
 */
package com.dormetro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class OfficialAccountAdapter extends RecyclerView.Adapter<OfficialAccountAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, so the appends made by addItem are also visible to whoever
     * passed the list in.
     */
    private final List<OAHdrItem> mValues;
    private final OfficialAccountFragment.OnListFragmentInteractionListener mListener;
    /**
     * Built once at 200 by 200 and shared by every row, both as the placeholder during a download
     * and as the image for rows without a thumbnail token.
     */
    private Bitmap _bmProfileDummyBitmap;

    public OfficialAccountAdapter(List<OAHdrItem> items, OfficialAccountFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        // This cast throws ClassCastException if the listener is not an Activity, so the adapter
        // fails at construction rather than at the first bind.
        _bmProfileDummyBitmap = Comm.getProfileDummyBitmap((Activity)mListener,200,200);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_officialaccount, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so the click listener reports the item bound when the tap happens,
        // not an item captured when the listener was made.
        holder.mItem = mValues.get(position);
        // The application object is cast to clsApp to reach the shared download controller.
        clsApp gApp = (clsApp)(((Activity) mListener).getApplication());

        holder._id.setText(String.valueOf(mValues.get(position)._loahdrid));

        holder._tvTitle.setText(mValues.get(position)._szoahdrTitle);
        holder._tvMemo.setText(mValues.get(position)._szoahdrMemo);

        // Profile image
        if(mValues.get(position)._szoahdrImgTNToken.length()>0) {
            gApp._downloadImgCtl.addDownload(
                    mValues.get(position)._szoahdrImgTNToken,
                    Storage.getProfileDir((Activity) mListener),
                    holder._ivImg,
                    false,
                    _bmProfileDummyBitmap);
        } else {
            // Recycled views keep their last bitmap, so the placeholder is set explicitly here to
            // avoid showing a previous row's image.
            holder._ivImg.setImageBitmap(_bmProfileDummyBitmap);
        }

        // Hidden on every bind. Its text is only read by ViewHolder.toString.
        holder._id.setVisibility(View.GONE);

        // A fresh listener is attached on each bind and replaces the one left by the row's
        // previous item.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                     mListener.onOfficialAccountFragmentInteraction(holder.mItem,0);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Each array element becomes one appended header. OAHdrItem catches its own missing-key
     * errors, so only a non-object element throws here. That stops the loop but keeps the items
     * already appended.
     */
    public void addItem(JSONArray jsonAry) {
        try {
            JSONObject jsonObj;
            for (int i = 0; i < jsonAry.length(); i++) {
                jsonObj = jsonAry.getJSONObject(i);
                mValues.add(new OAHdrItem(jsonObj));
            }
        } catch (JSONException e) {
            Log.e("------JSONException", e.toString());
        }
        // Runs even after a partial failure, because the number of new rows is not tracked and the
        // whole list is redrawn.
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views once per inflated layout so binding does not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView _id;
        public final ImageView _ivImg;
        public final TextView _tvTitle;
        public final TextView _tvMemo;

        public OAHdrItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            _id = (TextView) view.findViewById(R.id.id);

            _ivImg = (ImageView) view.findViewById(R.id.ivImg);
            _tvTitle = (TextView)view.findViewById(R.id.tvTitle);
            _tvMemo = (TextView)view.findViewById(R.id.tvMemo);

        }

        @Override
        public String toString() {
            // Adds the hidden id text so a holder can be told apart in logs.
            return super.toString() + " '" + _id.getText() + "'";
        }
    }
    
    /**
     * One named entry of a header group, holding a type code and two data strings exactly as read
     * from JSON.
     */
    public static class OAItem {
        public String _szName;
        public int _nType;
        public String _szData;
        public String _szDataEx;

        /**
         * Starts null. getItem matches against it and clrTextView resets it.
         */
        public TextView _tv;

        @Override
        public String  toString() {
            return _szName;
        }

        public OAItem(String szName, int nType, String szData, String szDataEx) {
            _szName = szName;
            _nType = nType;
            _szData = szData;
            _szDataEx = szDataEx;
        }


    }

    /**
     * One header record plus three groups of entries (_listC1 to _listC3), each group with its own
     * display name.
     */
    public static class OAHdrItem {
        public long _loahdrid;
        public long _loahdrCreateDate;
        public long _loahdrLastModify;
        public String _szoahdrTitle;
        public String _szoahdrMemo;
        public String _szoahdrURLAccessCode;
        public String _szoahdrURL;
        /**
         * The "" default keeps the adapter's length check from hitting null when parsing stops
         * before this key.
         */
        public String _szoahdrImgTNToken = "";
        public String _szoahdrImgFSToken;
        public String _szoahdrErrorURL;

        /**
         * Created up front so getItem and clrTextView work on an item whose parse failed early.
         */
        List<OAItem> _listC1 = new ArrayList<OAItem>();
        List<OAItem> _listC2 = new ArrayList<OAItem>();
        List<OAItem> _listC3 = new ArrayList<OAItem>();

        public String _szOAC1Name;
        public String _szOAC2Name;
        public String _szOAC3Name;

        @Override
        public String  toString() {
            return Long.toString(_loahdrid);
        }

        /**
         * Searches C1, then C2, then C3, and returns the first entry whose stored TextView equals
         * the given one, or null if none does. For example, if the same view is stored in both C1
         * and C3, the C1 entry is returned.
         */
        public OAItem getItem(TextView tv) {
            for(int i=0;i<_listC1.size();i++) {
                if(_listC1.get(i)._tv != null && _listC1.get(i)._tv.equals(tv)) {
                    return _listC1.get(i);
                }
            }

            for(int i=0;i<_listC2.size();i++) {
                if(_listC2.get(i)._tv != null && _listC2.get(i)._tv.equals(tv)) {
                    return _listC2.get(i);
                }
            }

            for(int i=0;i<_listC3.size();i++) {
                if(_listC3.get(i)._tv != null && _listC3.get(i)._tv.equals(tv)) {
                    return _listC3.get(i);
                }
            }
            return null;
        }

        /**
         * Clears the stored TextView of every entry in all three groups. The return value is
         * always null.
         */
        public OAItem clrTextView() {
            for(int i=0;i<_listC1.size();i++) {
                _listC1.get(i)._tv  = null;
            }

            for(int i=0;i<_listC2.size();i++) {
                _listC2.get(i)._tv  = null;
            }

            for(int i=0;i<_listC3.size();i++) {
                _listC3.get(i)._tv  = null;
            }
            return null;
        }

        /**
         * Every field is read with a throwing getter, so a missing key aborts the rest of the
         * parse and only logs it. Fields after the failing key stay null, except the thumbnail
         * token and the lists, which keep their empty defaults.
         */
        public OAHdrItem(JSONObject jsonObj) {
            // Keys are read in order, and a missing key skips everything after it. For example, if
            // the title key is missing, the id is set but the memo, URLs, groups and group names
            // all stay unset.
            try {
                _loahdrid = jsonObj.getLong(JK.JK_oahdrid);
                _szoahdrTitle = jsonObj.getString(JK.JK_oahdrTitle);
                _szoahdrMemo = jsonObj.getString(JK.JK_oahdrMemo);
                _szoahdrURLAccessCode = jsonObj.getString(JK.JK_oahdrURLAccessCode);
                _szoahdrURL = jsonObj.getString(JK.JK_oahdrURL);
                _szoahdrImgTNToken = jsonObj.getString(JK.JK_TNFileToken);
                _szoahdrImgFSToken = jsonObj.getString(JK.JK_FSFileToken);
                _szoahdrErrorURL = jsonObj.getString(JK.JK_oahdrErrorURL);
                _szoahdrErrorURL = jsonObj.getString(JK.JK_oahdrErrorURL);

                // The lists are created anew only after all header fields parse, so a failure above
                // leaves them empty.
                _listC1 = new ArrayList<OAItem>();
                _listC2 = new ArrayList<OAItem>();
                _listC3 = new ArrayList<OAItem>();

                // Each group row needs its Name key present even when empty, and a row is added
                // only if that name is non-empty. Rows keep their JSON order, so names "A", "",
                // "B" for C1 rows 1 to 3 give _listC1 = [A, B], and B sits at index 1.
                if(jsonObj.getString(JK.JK_OAC1R1Name).length()>0) {
                    _listC1.add(new OAItem(jsonObj.getString(JK.JK_OAC1R1Name),jsonObj.getInt(JK.JK_OAC1R1Type),jsonObj.getString(JK.JK_OAC1R1Data),jsonObj.getString(JK.JK_OAC1R1DataEx)));
                }
                if(jsonObj.getString(JK.JK_OAC1R2Name).length()>0) {
                    _listC1.add(new OAItem(jsonObj.getString(JK.JK_OAC1R2Name),jsonObj.getInt(JK.JK_OAC1R2Type),jsonObj.getString(JK.JK_OAC1R2Data),jsonObj.getString(JK.JK_OAC1R2DataEx)));
                }
                if(jsonObj.getString(JK.JK_OAC1R3Name).length()>0) {
                    _listC1.add(new OAItem(jsonObj.getString(JK.JK_OAC1R3Name),jsonObj.getInt(JK.JK_OAC1R3Type),jsonObj.getString(JK.JK_OAC1R3Data),jsonObj.getString(JK.JK_OAC1R3DataEx)));
                }
                if(jsonObj.getString(JK.JK_OAC1R4Name).length()>0) {
                    _listC1.add(new OAItem(jsonObj.getString(JK.JK_OAC1R4Name),jsonObj.getInt(JK.JK_OAC1R4Type),jsonObj.getString(JK.JK_OAC1R4Data),jsonObj.getString(JK.JK_OAC1R4DataEx)));
                }
                if(jsonObj.getString(JK.JK_OAC1R5Name).length()>0) {
                    _listC1.add(new OAItem(jsonObj.getString(JK.JK_OAC1R5Name),jsonObj.getInt(JK.JK_OAC1R5Type),jsonObj.getString(JK.JK_OAC1R5Data),jsonObj.getString(JK.JK_OAC1R5DataEx)));
                }

                // A key missing in a later row leaves the earlier groups filled and the later ones
                // partly filled or empty.
                if(jsonObj.getString(JK.JK_OAC2R1Name).length()>0) {
                    _listC2.add(new OAItem(jsonObj.getString(JK.JK_OAC2R1Name),jsonObj.getInt(JK.JK_OAC2R1Type),jsonObj.getString(JK.JK_OAC2R1Data),jsonObj.getString(JK.JK_OAC2R1DataEx)));
                }
                if(jsonObj.getString(JK.JK_OAC2R2Name).length()>0) {
                    _listC2.add(new OAItem(jsonObj.getString(JK.JK_OAC2R2Name),jsonObj.getInt(JK.JK_OAC2R2Type),jsonObj.getString(JK.JK_OAC2R2Data),jsonObj.getString(JK.JK_OAC2R2DataEx)));
                }
                if(jsonObj.getString(JK.JK_OAC2R3Name).length()>0) {
                    _listC2.add(new OAItem(jsonObj.getString(JK.JK_OAC2R3Name),jsonObj.getInt(JK.JK_OAC2R3Type),jsonObj.getString(JK.JK_OAC2R3Data),jsonObj.getString(JK.JK_OAC2R3DataEx)));
                }
                if(jsonObj.getString(JK.JK_OAC2R4Name).length()>0) {
                    _listC2.add(new OAItem(jsonObj.getString(JK.JK_OAC2R4Name),jsonObj.getInt(JK.JK_OAC2R4Type),jsonObj.getString(JK.JK_OAC2R4Data),jsonObj.getString(JK.JK_OAC2R4DataEx)));
                }
                if(jsonObj.getString(JK.JK_OAC2R5Name).length()>0) {
                    _listC2.add(new OAItem(jsonObj.getString(JK.JK_OAC2R5Name),jsonObj.getInt(JK.JK_OAC2R5Type),jsonObj.getString(JK.JK_OAC2R5Data),jsonObj.getString(JK.JK_OAC2R5DataEx)));
                }

                if(jsonObj.getString(JK.JK_OAC3R1Name).length()>0) {
                    _listC3.add(new OAItem(jsonObj.getString(JK.JK_OAC3R1Name),jsonObj.getInt(JK.JK_OAC3R1Type),jsonObj.getString(JK.JK_OAC3R1Data),jsonObj.getString(JK.JK_OAC3R1DataEx)));
                }
                if(jsonObj.getString(JK.JK_OAC3R2Name).length()>0) {
                    _listC3.add(new OAItem(jsonObj.getString(JK.JK_OAC3R2Name),jsonObj.getInt(JK.JK_OAC3R2Type),jsonObj.getString(JK.JK_OAC3R2Data),jsonObj.getString(JK.JK_OAC3R2DataEx)));
                }
                if(jsonObj.getString(JK.JK_OAC3R3Name).length()>0) {
                    _listC3.add(new OAItem(jsonObj.getString(JK.JK_OAC3R3Name),jsonObj.getInt(JK.JK_OAC3R3Type),jsonObj.getString(JK.JK_OAC3R3Data),jsonObj.getString(JK.JK_OAC3R3DataEx)));
                }
                if(jsonObj.getString(JK.JK_OAC3R4Name).length()>0) {
                    _listC3.add(new OAItem(jsonObj.getString(JK.JK_OAC3R4Name),jsonObj.getInt(JK.JK_OAC3R4Type),jsonObj.getString(JK.JK_OAC3R4Data),jsonObj.getString(JK.JK_OAC3R4DataEx)));
                }
                if(jsonObj.getString(JK.JK_OAC3R5Name).length()>0) {
                    _listC3.add(new OAItem(jsonObj.getString(JK.JK_OAC3R5Name),jsonObj.getInt(JK.JK_OAC3R5Type),jsonObj.getString(JK.JK_OAC3R5Data),jsonObj.getString(JK.JK_OAC3R5DataEx)));
                }

                // The group names are read last, so a failure in any row leaves all three names
                // null.
                _szOAC1Name = jsonObj.getString(JK.JK_OAC1Name);
                _szOAC2Name = jsonObj.getString(JK.JK_OAC2Name);
                _szOAC3Name = jsonObj.getString(JK.JK_OAC3Name);
            } catch (JSONException e) {
                // The error is only logged, so the object is still used with whatever fields were
                // set. The id stays 0 if its key was missing.
                Log.e("------JSONException", e.toString());
            }
        }
    }
}
