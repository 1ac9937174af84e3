/*
 * Turns the GetDeviceList reply into device rows and binds them into item views. The constructor
 * copies each entry of the JK_ListOfDevice array into a DeviceItem. onBindViewHolder fills the
 * text fields and hides the remove control on the row whose token matches this device's stored
 * token. A tap on remove goes back to the activity's DoItemSelected, and removeItem drops a row
 * after the server confirms the delete.
 */
package com.dormetro;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingDeviceListAdapter extends RecyclerView.Adapter<SettingDeviceListAdapter.ViewHolder> {
    private SettingDeviceListActivity _activity;
    private final List<DeviceItem> mValues;
    private long                        _lOrgID;

    /**
     * Because the catch sits outside the loop, items read before a bad entry are kept and the rest
     * are dropped. For example, with three entries where the second lacks JK_Model, the list holds
     * only the first.
     */
    public SettingDeviceListAdapter(SettingDeviceListActivity activity, JSONObject jsonObj) {

        List<DeviceItem> items = new ArrayList<DeviceItem>();
        try {
            JSONArray jsonAry = jsonObj.getJSONArray(JK.JK_ListOfDevice);
            for(int i=0;i<jsonAry.length();i++) {
                DeviceItem item = new DeviceItem();
                item._lDeviceId     = jsonAry.getJSONObject(i).getLong(JK.JK_DeviceID);
                item._szDeviceBrand = jsonAry.getJSONObject(i).getString(JK.JK_Brand);
                item._szDeviceModel = jsonAry.getJSONObject(i).getString(JK.JK_Model);
                item._lLastAccess   = jsonAry.getJSONObject(i).getLong(JK.JK_LastAccess);
                // Any non-zero JK_DeviceOnline counts as online.
                item._bDeviceOnline = jsonAry.getJSONObject(i).getInt(JK.JK_DeviceOnline)==0 ? false : true;
                item._szDeviceToken = jsonAry.getJSONObject(i).getString(JK.JK_DeviceToken);

                items.add(item);
            }
        }
        catch (JSONException e) {
            Comm.AppendLog(activity, "xxx", e);

            Toast.makeText(activity,e.toString() ,Toast.LENGTH_LONG).show();
            Log.d("------", e.toString());
        }

        _activity = activity;
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = null;
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_setting_device_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        Comm.RecyclerViewSetBottomMargin(holder.itemView, getItemCount(), position);

        clsApp gApp = (clsApp)_activity.getApplication();

        // mItem is saved so the click listener below reports the item bound now, even after the
        // holder is reused for another row.
        holder.mItem = mValues.get(position);

        // The numeric device ID is shown only when clsApp._DEBUG is true; otherwise the view is
        // GONE and takes no space.
        if(gApp._DEBUG==true)
            holder._tvDeviceId.setText(Long.toString(mValues.get(position)._lDeviceId));
        else
            holder._tvDeviceId.setVisibility(View.GONE);

        holder._tvDeviceBrand.setText(mValues.get(position)._szDeviceBrand);
        holder._tvDeviceModel.setText(mValues.get(position)._szDeviceModel);
        holder._tvLastAccess.setText(Comm.TimeStampToLString(_activity, mValues.get(position)._lLastAccess));

        String szDeviceToken = SharedPrefManager.getDeviceToken(_activity);
        // The row for the device this app runs on gets an INVISIBLE remove control, which keeps
        // its space, so that device cannot be removed from this list.
        if(szDeviceToken.equals(mValues.get(position)._szDeviceToken)) {
            holder._tvRemove.setVisibility(View.INVISIBLE);
        }
        else {
            holder._tvRemove.setVisibility(View.VISIBLE);
        }

        holder._tvRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _activity.DoItemSelected(holder.mItem, 0);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }
    /**
     * Removes the first row with the given ID and notifies its position. notifyItemChanged on the
     * row before it binds that row again with the new item count; for example, removing index 2
     * rebinds index 1.
     */
    public void removeItem(long lDeviceID) {
        int nPos = -1;
        for(int i=0;i<mValues.size();i++) {
            if(mValues.get(i)._lDeviceId == lDeviceID) {
                nPos = i;
                mValues.remove(i);

                break;
            }
        }

        if(nPos < 0)
            return;

        notifyItemRemoved(nPos);
        if(nPos > 0)
            notifyItemChanged(nPos - 1);
    }
    /**
     * Looks up each row's views once, so a bind does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView _tvDeviceId;
        public final TextView _tvDeviceBrand;
        public final TextView _tvDeviceModel;
        public final TextView _tvLastAccess;
        public final TextView _tvRemove;

        public DeviceItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            _tvDeviceBrand  = (TextView)view.findViewById(R.id.tvDeviceBrand);
            _tvDeviceModel  = (TextView)view.findViewById(R.id.tvDeviceModel);
            _tvLastAccess   = (TextView)view.findViewById(R.id.tvLastAccess);
            _tvRemove       = (TextView)view.findViewById(R.id.tvRemove);
            _tvDeviceId     = (TextView)view.findViewById(R.id.tvDeviceId);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + _tvDeviceId.getText() + "'";
        }
    }
    /**
     * One device parsed from the reply; toString gives its ID.
     */
    public static class DeviceItem {
        public long         _lDeviceId;
        public String       _szDeviceBrand;
        public String       _szDeviceModel;
        public long         _lLastAccess;
        public boolean      _bDeviceOnline;
        public String       _szDeviceToken;


        @Override
        public String toString() {
            return Long.toString(_lDeviceId);
        }
    }
}
