/*
 * Shows the list of official accounts. When the view is created, it posts a list request through
 * the application's HTTP controller and shows a progress bar until the reply handler hides it. The
 * reply arrives in the static DoHttpURLConnectionResponseListener, which receives the fragment as
 * a parameter, parses the JSON object, and builds the adapter from the first non-empty reply. An
 * "AddOAHdr" reply instead appends to an existing adapter. The hosting Activity must implement
 * OnListFragmentInteractionListener; onAttach enforces this, and the listener is handed to each
 * adapter the handler creates.
 */
package com.dormetro;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficialAccountFragment extends Fragment {

    /**
     * Visible from the request until the reply handler or a failed send hides it.
     */
    private ProgressBar _pg;
    /**
     * Public so the static reply handler can reach it through the fragment reference.
     */
    public RecyclerView _recyclerView;
    private View _view;

    /**
     * Set in onAttach and cleared in onDetach. Each adapter receives whatever value this holds
     * when the adapter is built.
     */
    private OnListFragmentInteractionListener mListener;

    public OfficialAccountFragment() {
    }

    @SuppressWarnings("unused")
    public static OfficialAccountFragment newInstance(int columnCount) {
        OfficialAccountFragment fragment = new OfficialAccountFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // Runs in onCreate, where the fragment is already attached, so getActivity and
        // getResources are available.
        getActivity().setTitle(getResources().getString(R.string.drawermenu_official_account));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_officialaccount_list, container, false);

        _view = view;
        _recyclerView = (RecyclerView) _view.findViewById(R.id.list);
        // Fails only if the layout has no view with this id. In that case no request is sent and
        // the progress bar is never shown.
        if (_recyclerView instanceof RecyclerView) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            _recyclerView.setLayoutManager(linearLayoutManager);

            // Show progress while the list is requested
            _pg = (ProgressBar) view.findViewById(R.id.pbProgress);
            _pg.setVisibility(View.VISIBLE);
            // A failed send hides the bar right away. Otherwise only the reply handler hides it.
            if(!getList()) {
                _pg.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here stops the attach, so the adapter's cast of the listener to Activity can
        // rely on the host implementing this interface.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        /**
         * The adapter passes the tapped header with action 0.
         */
        void onOfficialAccountFragmentInteraction(OfficialAccountAdapter.OAHdrItem item,int action);
    }

    /**
     * Returns true when the controller accepts the request. The list itself arrives later through
     * DoHttpURLConnectionResponseListener.
     */
    public boolean getList() {
        JSONObject postDataParams = new JSONObject();

        // Standard parameters are added before the request item is built, so they are included in
        // the post.
        Comm.putStandardDataParams(getActivity(),postDataParams);

        // The reply handler chooses its branch by the item's _szFunc, and its GetOAList branch
        // uses this same name.
        String szLastConnURL = "OfficialAccount/GetOAList";
        String szLastConnName = "GetOAList";

        // Send to Http url Controller
        clsApp gApp = (clsApp) getActivity().getApplication();
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(
                gApp,
                szLastConnName,
                false,
                szLastConnURL,
                postDataParams);
        if(! ((clsApp)getActivity().getApplication())._httpURLCtrl.run(httpURLItem)) {
            // Shows the controller's own error text, then reports failure so the caller hides the
            // progress bar.
            Toast.makeText(getActivity(), ((clsApp)getActivity().getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    // HttpURLConnection Complete Event ///////////////////////////////////////////////////////////////////////////////////////
    public static void DoHttpURLConnectionResponseListener(
            HttpURLCtrl.HttpURLItem httpURLItem ,
            final Context context ,
            final clsApp gApp ,
            final OfficialAccountFragment me ,
            StringBuffer objResponse) {

        String szFunc = httpURLItem._szFunc;
        StringBuffer response = objResponse;
        String szRespone = response.toString();

        // A null result is treated as a normal reply.
        HttpURLConnectionAync.ErrorRespone er =  HttpURLConnectionAync.DoError(context,szRespone);
        // An error with a send ref id of 0 ends handling here. Any other error goes on with
        // jsonObj still null and ends at the null check below.
        if(er!=null && er._lSendRefID == 0) {
            // Error occurred
            me._pg.setVisibility(View.GONE);
            return;
        }

        JSONObject jsonObj = null;
        try {
            if (er == null) {
                // A reply that is a top-level array is parsed but not kept, so jsonObj stays null
                // and handling ends below.
                if (szRespone.startsWith("[")) {
                    JSONArray jsonArray = new JSONArray(szRespone);
                } else {
                    jsonObj = new JSONObject(szRespone);
                }
            }

            // Reached with null for error replies that get past the check above and for top-level
            // arrays. Both cases only hide the bar.
            if (jsonObj == null) {
                me._pg.setVisibility(View.GONE);
                return;
            }

            // Builds the adapter if none exists and otherwise appends, so repeated AddOAHdr
            // replies grow the list. An empty array changes nothing but the progress bar.
            if(szFunc.equals("AddOAHdr")){
                me._pg.setVisibility(View.GONE);

                JSONArray jsonAry = jsonObj.getJSONArray(JK.JK_ListOfOfficialAccount);

                if (jsonAry.length() > 0) {
                    if(me != null) {
                        RecyclerView rv = me._recyclerView;
                        OfficialAccountAdapter apt;
                        if(rv.getAdapter()==null) {
                            List<OfficialAccountAdapter.OAHdrItem> items = new ArrayList<>();
                            // A non-object element stops the loop, but the headers collected
                            // before it are still shown.
                            try {
                                for (int i = 0; i < jsonAry.length() ; i++) {
                                    jsonObj = jsonAry.getJSONObject(i);
                                    items.add(new OfficialAccountAdapter.OAHdrItem(jsonObj));
                                }
                            } catch (JSONException e) {
                                Log.e("------JSONException", e.toString());
                            }
                            // Hands over the fragment's current listener, which the new adapter
                            // then casts to Activity.
                            rv.setAdapter(new OfficialAccountAdapter(items, me.mListener));
                        } else {
                            apt = (OfficialAccountAdapter)rv.getAdapter();
                            apt.addItem(jsonAry);
                        }
                    }
                }


            } else if(szFunc.equals("GetOAList")){
                me._pg.setVisibility(View.GONE);

                JSONArray jsonAry = jsonObj.getJSONArray(JK.JK_ListOfOfficialAccount);

                if (jsonAry.length() > 0) {
                    if(me != null) {
                        RecyclerView rv = me._recyclerView;
                        if(rv.getAdapter()==null) {
                            List<OfficialAccountAdapter.OAHdrItem> items = new ArrayList<>();
                            try {
                                for (int i = 0; i < jsonAry.length() ; i++) {
                                    jsonObj = jsonAry.getJSONObject(i);
                                    items.add(new OfficialAccountAdapter.OAHdrItem(jsonObj));
                                }
                            } catch (JSONException e) {
                                Log.e("------JSONException", e.toString());
                            }
                            rv.setAdapter(new OfficialAccountAdapter(items, me.mListener));
                        }
                    }
                }

            }
        } catch (JSONException e) {
            // A reply that fails to parse as an object reaches this point with the progress bar
            // still visible. If only the list key is missing, the bar was already hidden.
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }

}
