/*
 * Shows a report menu for one organisation, given by the "OrgID" argument, with buttons for an
 * invitor report and a visitor report. onCreate reads the ID and titles the activity with the
 * organisation's name from OrgListDB. onCreateView wires both buttons and hides each one that the
 * user's group in OrgGpListDB may not see. A click starts the matching report activity with the
 * same org ID and request code 30.
 */
package com.dormetro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link OrgRptMenuFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OrgRptMenuFragment extends Fragment {
    /**
     * The inflated layout; inttVal looks the buttons up in it, so it must be assigned before
     * inttVal runs.
     */
    private View _view;

    private Button _btInvitorReport;
    private Button _btVisitorReport;
    /**
     * Stays 0 when the fragment was created without arguments.
     */
    private long    _lOrgID;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public OrgRptMenuFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment OrgRptMenuFragment.
     */
    public static OrgRptMenuFragment newInstance(long lOrgID) {
        OrgRptMenuFragment fragment = new OrgRptMenuFragment();
        Bundle args = new Bundle();
        args.putLong("OrgID", lOrgID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _lOrgID = getArguments().getLong("OrgID");
        }
        OrgListDB orgdb = new OrgListDB(getActivity());
        // Requires a row for _lOrgID in OrgListDB, since orgItem is dereferenced without a check.
        OrgListAdapter.OrgListItem orgItem = orgdb.getOrgByOrgID(_lOrgID);
        getActivity().setTitle(getResources().getString(R.string.drawermenu_gate) + " - " + orgItem._szName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_org_rpt_menu, container, false);

        inttVal();

        return _view;
    }

    private void inttVal()
    {
        _btInvitorReport = _view.findViewById(R.id.btInvitorReport);
        _btInvitorReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _btVisitorReport = _view.findViewById(R.id.btVisitorReport);
        _btVisitorReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });

        // Visibility follows the user's group rights for this org. The visitor button is only ever
        // hidden, never forced visible, while the invitor button is set either way.
        OrgGpListDB grpdb = new OrgGpListDB(getActivity());
        OrgGpListAdapter.OrgGpListItem orgGpListItem = grpdb.getMyGrpItem(_lOrgID);
        if (!orgGpListItem.CanSeeVisitorHistoryList()) {
            _btVisitorReport.setVisibility(View.GONE);
        }
        if (orgGpListItem.CanSeeinvitorList()) {
            _btInvitorReport.setVisibility(View.VISIBLE);
        } else {
            _btInvitorReport.setVisibility(View.GONE);
        }
    }


    public void DoClick(View v)
    {
        // The buttons are told apart by identity, because both click listeners forward to this one
        // method.
        if (v == _btInvitorReport) {    // Gate Invitor Report
            Intent QRpt = new Intent(getActivity(), GateInviteSendListActivity.class);
            QRpt.putExtra("OrgID", _lOrgID);
            startActivityForResult(QRpt, 30);
        }else if (v == _btVisitorReport) {    // Gate Visitor Report
            Intent QRpt = new Intent(getActivity(), OrgRptVisitorActivity.class);
            QRpt.putExtra("OrgID", _lOrgID);
            // OrgRptVisitorActivity reads CheckInOnly and also defaults it to true.
            QRpt.putExtra("CheckInOnly", true);
            startActivityForResult(QRpt, 30);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
