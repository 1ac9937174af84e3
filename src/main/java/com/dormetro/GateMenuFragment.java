/*
 * Shows a gate menu for one organisation and hides each check-in, check-out, verify and list
 * button unless the org's level bits and the user's group rights allow it. It then sends each
 * remaining button click to a barcode scanner, plate OCR, entry form or list activity, all started
 * with request code 55. Most gate actions first need location permission and an obtainable
 * location. While a launched activity is open, _enterGate holds 55. An org-database broadcast
 * receiver and DoActivityResult both close the hosting activity once the guard no longer exists
 * for the org, but the receiver does nothing while _enterGate is non-zero.
 */
package com.dormetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dormetro.barcode.BarcodeCaptureActivity;
import com.dormetro.ocr.OcrCaptureActivity;
import com.dormetro.utility.Comm;
import com.dormetro.utility.GPS;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;

import org.json.JSONException;
import org.json.JSONObject;

public class GateMenuFragment extends Fragment {
    /**
     * Read from the "OrgID" argument and left at 0 when no arguments are set. It is used for every
     * database lookup and sent as the "OrgID" extra in every intent this class starts.
     */
    private long _lOrgID = 0;
    /**
     * Holds 0 while the menu is idle and 55 after a gate activity is started from DoClick.
     * DoActivityResult sets it back to 0, and the broadcast receiver ignores updates while it is
     * non-zero.
     */
    private int _enterGate = 0;
    private Fragment _ActiveFragment =null;

    /**
     * Check-in buttons. For gate groups, each one is shown only when its own bit is set in the org
     * level.
     */
    private Button _btFastCheckIn;
    private Button _btCarPlateCheckIn;
    private Button _btVisitorInvitedCheckIn;
    private Button _btVisitorUninvitedCheckIn;
    private Button _btVisitorNeedVerifyCheckIn;
    private Button _btMemberCheckIn;
    private Button _btPublicVisitorCheckIn;
    private Button _btVisitorInvitedNeedVerifyCheckIn;

    /**
     * Check-out buttons. They are hidden when the org level does not need check-out, and for gate
     * groups also by their own level bit.
     */
    private Button _btFastCheckOut;
    private Button _btCarPlateCheckOut;
    private Button _btVisitorCheckOut;

    /**
     * Shown only when the user's group can verify visitors and, for gate groups, when a
     * need-verify check-in bit is set.
     */
    private Button _btVisitorVerifyScan;
    private Button _btVisitorVerifyList;

    private Button _btVisitorVerify;

    /**
     * List buttons, hidden for groups that are not gates. The remaining list is also hidden when
     * the org needs no check-out.
     */
    private Button _btVisitorFullList;
    private Button _btVisitorRemainList;

    /**
     * Listens for "TOKEN_BROADCAST_UPDATE_DB_ORG". It is null until initVal creates it and again
     * after onDetach.
     */
    private BroadcastReceiver _broadcastReceiverDBUpdate;

    //////////////////////////////////////////////
    private View _view;
    /**
     * The last view passed to DoClick. DoLocationClick replays it after the user returns from
     * location settings.
     */
    private View _btGPSClick;

    /**
     * Stores the id under the "OrgID" key, which onCreate reads back into _lOrgID.
     */
    public static GateMenuFragment newInstance(long lOrgID) {
        GateMenuFragment fragment = new GateMenuFragment();
        Bundle args = new Bundle();
        args.putLong("OrgID", lOrgID);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called, where the menu is cleared.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            _lOrgID = getArguments().getLong("OrgID");
        }

        /////////////////////////////////////////
        OrgListDB orgdb = new OrgListDB(getActivity());
        // The org record is looked up by the id just read. Its name is appended to the gate menu
        // title after " - ".
        OrgListAdapter.OrgListItem orgItem = orgdb.getOrgByOrgID(_lOrgID);
        getActivity().setTitle(getResources().getString(R.string.drawermenu_gate)+" - "+orgItem._szName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_gate_menu, container, false);
        // initVal finds every button inside _view, so the inflated view must be stored before it
        // runs.
        initVal();
        return _view;
    }

    /**
     * Wires all sixteen buttons to DoClick, then applies the visibility rules in order. Every rule
     * only sets GONE and none sets a button visible again, so a button stays visible only if no
     * rule hides it. It ends by replacing the org-update receiver.
     */
    private void initVal() {

        // Every listener forwards to DoClick, which identifies the button by comparing the view
        // with these fields. The fields must therefore be assigned before any click arrives.
        _btFastCheckIn = (Button)_view.findViewById(R.id.btFastCheckIn);
        _btFastCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btCarPlateCheckIn = (Button)_view.findViewById(R.id.btCarPlateCheckIn);
        _btCarPlateCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btVisitorInvitedCheckIn = (Button)_view.findViewById(R.id.btVisitorInvitedCheckIn);
        _btVisitorInvitedCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btVisitorUninvitedCheckIn = (Button)_view.findViewById(R.id.btVisitorUninvitedCheckIn);
        _btVisitorUninvitedCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btVisitorNeedVerifyCheckIn = (Button)_view.findViewById(R.id.btVisitorNeedVerifyCheckIn);
        _btVisitorNeedVerifyCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btMemberCheckIn = (Button)_view.findViewById(R.id.btMemberCheckIn);
        _btMemberCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btPublicVisitorCheckIn = (Button)_view.findViewById(R.id.btPublicVisitorCheckIn);
        _btPublicVisitorCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btVisitorInvitedNeedVerifyCheckIn = (Button)_view.findViewById(R.id.btVisitorInvitedNeedVerifyCheckIn);
        _btVisitorInvitedNeedVerifyCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btFastCheckOut = (Button)_view.findViewById(R.id.btFastCheckOut);
        _btFastCheckOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btCarPlateCheckOut = (Button)_view.findViewById(R.id.btCarPlateCheckOut);
        _btCarPlateCheckOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btVisitorCheckOut = (Button)_view.findViewById(R.id.btVisitorCheckOut);
        _btVisitorCheckOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btVisitorVerifyScan = (Button)_view.findViewById(R.id.btVisitorVerifyScan);
        _btVisitorVerifyScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btVisitorVerifyList = (Button)_view.findViewById(R.id.btVisitorVerifyList);
        _btVisitorVerifyList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btVisitorVerify = (Button)_view.findViewById(R.id.btVisitorVerify);
        _btVisitorVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btVisitorFullList = (Button)_view.findViewById(R.id.btVisitorFullList);
        _btVisitorFullList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btVisitorRemainList = (Button)_view.findViewById(R.id.btVisitorRemainList);
        _btVisitorRemainList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });



        //Hide check-out buttons when the org does not need check-out
        OrgListDB db = new OrgListDB(getActivity());
        // Loaded again here because onCreate kept the org record only as a local variable.
        OrgListAdapter.OrgListItem orgItem =  db.getOrgByOrgID(_lOrgID);
        // The org level is passed to needCheckOut. When it returns false, the three check-out
        // buttons and the remaining-visitors list are hidden, since there is nothing left to check
        // out.
        if (OrgLevelActivity.needCheckOut(orgItem._lOrgLevel)==false)
        {
            _btFastCheckOut.setVisibility(View.GONE);
            _btCarPlateCheckOut.setVisibility(View.GONE);
            _btVisitorCheckOut.setVisibility(View.GONE);

            _btVisitorRemainList.setVisibility(View.GONE);

        }
        //Check if my group can verify visitors
        OrgGpListDB grpdb = new OrgGpListDB(getActivity());
        // The user's own group record for this org decides whether the verify buttons and the gate
        // buttons apply.
        OrgGpListAdapter.OrgGpListItem orgGpListItem = grpdb.getMyGrpItem(_lOrgID);
        // Groups that cannot verify visitors lose all three verify buttons, whatever the org level
        // says.
        if (orgGpListItem.CanVerifyVisitor() ==false)
        {
            _btVisitorVerifyScan.setVisibility(View.GONE);
            _btVisitorVerify.setVisibility(View.GONE);
            _btVisitorVerifyList.setVisibility(View.GONE);
        }

        // For gate groups each level bit controls one button. For example, a level of 0x240 has
        // 0x40 and 0x200 set, so fast check-in and invited check-in stay. Every other button in
        // this block is hidden, and because both 0x400 and 0x1000 are clear the verify buttons go
        // too.
        if (orgGpListItem.IsGate()==true)
        {
            //Each org level bit enables one gate action
            if ((orgItem._lOrgLevel & 0x40L) ==0)
            {
                _btFastCheckIn.setVisibility(View.GONE);
            }
            if ((orgItem._lOrgLevel & 0x80L) ==0)
            {
                _btCarPlateCheckIn.setVisibility(View.GONE);
            }
            if ((orgItem._lOrgLevel & 0x100L) ==0)
            {
                _btMemberCheckIn.setVisibility(View.GONE);
            }
            if ((orgItem._lOrgLevel & 0x200L) ==0)
            {
                _btVisitorInvitedCheckIn.setVisibility(View.GONE);
            }
            if ((orgItem._lOrgLevel & 0x400L) ==0)
            {
                _btVisitorInvitedNeedVerifyCheckIn.setVisibility(View.GONE);
            }
            if ((orgItem._lOrgLevel & 0x800L) ==0)
            {
                _btVisitorUninvitedCheckIn.setVisibility(View.GONE);
            }
            if ((orgItem._lOrgLevel & 0x1000L) ==0)
            {
                _btVisitorNeedVerifyCheckIn.setVisibility(View.GONE);
            }
            if ((orgItem._lOrgLevel & 0x2000L) ==0)
            {
                _btPublicVisitorCheckIn.setVisibility(View.GONE);
            }
            if ((orgItem._lOrgLevel & 0x4000L) ==0)
            {
                _btFastCheckOut.setVisibility(View.GONE);
            }
            if ((orgItem._lOrgLevel & 0x8000L) ==0)
            {
                _btCarPlateCheckOut.setVisibility(View.GONE);
            }
            if ((orgItem._lOrgLevel & 0x10000L) ==0)  //Only CheckOut, not verify checkout
            {
                _btVisitorCheckOut.setVisibility(View.GONE);
            }

            // Verifying is only offered when the org enables at least one need-verify check-in
            // (bit 0x400 or 0x1000). It also still needs the group permission checked above.
            if ((orgItem._lOrgLevel & 0x400L) ==0
                && (orgItem._lOrgLevel & 0x1000L) ==0)
            {
                    _btVisitorVerifyScan.setVisibility(View.GONE);
                    _btVisitorVerify.setVisibility(View.GONE);
                    _btVisitorVerifyList.setVisibility(View.GONE);
            }
        }
        else
        {
            // A group that is not a gate loses every check-in, check-out and list button. At most
            // the three verify buttons can remain, and only if CanVerifyVisitor allowed them.
            _btFastCheckIn.setVisibility(View.GONE);
            _btCarPlateCheckIn.setVisibility(View.GONE);
            _btMemberCheckIn.setVisibility(View.GONE);
            _btVisitorInvitedCheckIn.setVisibility(View.GONE);
            _btVisitorInvitedNeedVerifyCheckIn.setVisibility(View.GONE);
            _btVisitorUninvitedCheckIn.setVisibility(View.GONE);
            _btVisitorNeedVerifyCheckIn.setVisibility(View.GONE);
            _btPublicVisitorCheckIn.setVisibility(View.GONE);

            _btFastCheckOut.setVisibility(View.GONE);
            _btCarPlateCheckOut.setVisibility(View.GONE);
            _btVisitorCheckOut.setVisibility(View.GONE);
            _btVisitorRemainList.setVisibility(View.GONE);

            _btVisitorFullList.setVisibility(View.GONE);
            _btVisitorRemainList.setVisibility(View.GONE);
        }

        //DISABLE CarPlate
        _btCarPlateCheckIn.setVisibility(View.GONE);
        // Both car-plate buttons are hidden after every other rule has run, so bits 0x80 and
        // 0x8000 have no visible effect. The OCR branches in DoClick are reached only if these
        // buttons are shown again.
        _btCarPlateCheckOut.setVisibility(View.GONE);




        // initVal runs on each onCreateView. Any earlier receiver is unregistered before it is
        // replaced, so two receivers never stay registered for the same broadcast.
        if ( _broadcastReceiverDBUpdate!=null )
            getActivity().unregisterReceiver(_broadcastReceiverDBUpdate);
        _broadcastReceiverDBUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // While a gate activity started from this menu is open, updates are ignored.
                // DoActivityResult performs the same guard check once that activity returns.
                if (_enterGate!=0)  return;

                OrgListDB orgListDB = new OrgListDB(context);
                // If the org database no longer lists a guard for this org, the hosting activity
                // is finished, which closes the menu.
                if (orgListDB.isGuardExist(_lOrgID)==false) {
                    getActivity().finish();
                }


            }
        };
        // The receiver is registered on the activity and stays there until onDetach or a later
        // initVal unregisters it.
        getActivity().registerReceiver(_broadcastReceiverDBUpdate, new IntentFilter("TOKEN_BROADCAST_UPDATE_DB_ORG"));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // On the first attach this field is still null, because initVal runs later from
        // onCreateView. onDetach also resets it to null, so nothing is registered here in those
        // cases.
        if ( _broadcastReceiverDBUpdate!=null )
            getActivity().registerReceiver(_broadcastReceiverDBUpdate, new IntentFilter("TOKEN_BROADCAST_UPDATE_DB_ORG"));
    }

    @Override
    public void onDetach() {
        // Unregistered before super.onDetach, while getActivity still returns the activity it was
        // registered on.
        if ( _broadcastReceiverDBUpdate!=null )
            getActivity().unregisterReceiver(_broadcastReceiverDBUpdate);
        // Cleared so that onAttach and a later initVal do not try to register or unregister the
        // stale receiver again.
        _broadcastReceiverDBUpdate = null;

        super.onDetach();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //NO NEED TO SHOW
        menu.clear();
        return;
    }



    /**
     * Finds the clicked button by comparing the view with each field. A view that matches none of
     * them does nothing. Most gate branches check location permission first, then whether a
     * location can be obtained, and stop at the first failure. Every branch that launches an
     * activity uses request code 55 and then sets _enterGate to 55.
     */
    public void DoClick(View v) {

        //Remember the clicked view so it can be retried after location settings
        _btGPSClick = v;

        // Fast check-in opens the barcode scanner in automatic scan mode with CheckIn true.
        if (v == _btFastCheckIn) {


            GPS gps = GPS.sharedInstance(getActivity());
            if (gps.isPermissionEnabled()==false)
            {
                // Nothing is launched here. The user must click again, or DoLocationClick replays
                // the stored view.
                gps.requestLocationPermission();
                return;
            }

            if ( gps.canGetLocation() == false ) {
                // After the settings prompt the method returns without launching. A return from
                // settings can re-enter through DoLocationClick.
                gps.showSettingsAlert();
                return;
            }

            Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            intent.putExtra("GateAutoScan", true);
            intent.putExtra("GateManualScan", false);
            intent.putExtra("CheckIn", true);
            intent.putExtra("OrgID", _lOrgID);
            startActivityForResult(intent, 55);

            _enterGate = 55;


        } else if (v == _btCarPlateCheckIn) {

            GPS gps = GPS.sharedInstance(getActivity());
            if (gps.isPermissionEnabled()==false)
            {
                gps.requestLocationPermission();
                return;
            }

            if ( gps.canGetLocation() == false ) {
                gps.showSettingsAlert();
                return;
            }


            // Plate check-in uses the OCR capture activity instead of the barcode scanner, with
            // CheckIn true.
            Intent intent = new Intent(getActivity(), OcrCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            intent.putExtra("CheckIn", true);
            intent.putExtra("OrgID", _lOrgID);
            startActivityForResult(intent, 55);

            _enterGate = 55;

        } else
        if (v == _btVisitorInvitedCheckIn) {


            GPS gps = GPS.sharedInstance(getActivity());
            if (gps.isPermissionEnabled()==false)
            {
                gps.requestLocationPermission();
                return;
            }

            if ( gps.canGetLocation() == false ) {
                gps.showSettingsAlert();
                return;
            }

            // Form-based check-ins all send CheckInVerOut 1 and GateHdrID 0 and differ only in
            // AccessType. The values are member 1, invited 2, need-verify 3, uninvited 4, public 5
            // and invited need-verify 6.
            Intent intent = new Intent(getActivity(), GateEnterInfoActivity.class);
            intent.putExtra("OrgID", _lOrgID);
            intent.putExtra("CheckInVerOut", 1);
            intent.putExtra("GateHdrID", 0L);
            intent.putExtra("AccessType", 2);
            startActivityForResult(intent, 55);

            _enterGate = 55;

        } else if (v == _btMemberCheckIn) {

            GPS gps = GPS.sharedInstance(getActivity());
            if (gps.isPermissionEnabled()==false)
            {
                gps.requestLocationPermission();
                return;
            }

            if ( gps.canGetLocation() == false ) {
                gps.showSettingsAlert();
                return;
            }

            Intent intent = new Intent(getActivity(), GateEnterInfoActivity.class);
            intent.putExtra("OrgID", _lOrgID);
            intent.putExtra("CheckInVerOut", 1);
            intent.putExtra("GateHdrID", 0L);
            intent.putExtra("AccessType", 1);
            startActivityForResult(intent, 55);

            _enterGate = 55;

        } else
        if (v == _btPublicVisitorCheckIn) {
            GPS gps = GPS.sharedInstance(getActivity());
            if (gps.isPermissionEnabled()==false)
            {
                gps.requestLocationPermission();
                return;
            }

            if ( gps.canGetLocation() == false ) {
                gps.showSettingsAlert();
                return;
            }

            Intent intent = new Intent(getActivity(), GateEnterInfoActivity.class);
            intent.putExtra("OrgID", _lOrgID);
            intent.putExtra("CheckInVerOut", 1);
            intent.putExtra("GateHdrID", 0L);
            intent.putExtra("AccessType", 5);
            startActivityForResult(intent, 55);

            _enterGate = 55;


        } else if (v == _btVisitorUninvitedCheckIn) {
            GPS gps = GPS.sharedInstance(getActivity());
            if (gps.isPermissionEnabled()==false)
            {
                gps.requestLocationPermission();
                return;
            }

            if ( gps.canGetLocation() == false ) {
                gps.showSettingsAlert();
                return;
            }

            Intent intent = new Intent(getActivity(), GateEnterInfoActivity.class);
            intent.putExtra("OrgID", _lOrgID);
            intent.putExtra("CheckInVerOut", 1);
            intent.putExtra("GateHdrID", 0L);
            intent.putExtra("AccessType", 4);
            startActivityForResult(intent, 55);

            _enterGate = 55;

        } else if (v == _btVisitorNeedVerifyCheckIn) {

            GPS gps = GPS.sharedInstance(getActivity());
            if (gps.isPermissionEnabled()==false)
            {
                gps.requestLocationPermission();
                return;
            }

            if ( gps.canGetLocation() == false ) {
                gps.showSettingsAlert();
                return;
            }

            Intent intent = new Intent(getActivity(), GateEnterInfoActivity.class);
            intent.putExtra("OrgID", _lOrgID);
            intent.putExtra("CheckInVerOut", 1);
            intent.putExtra("GateHdrID", 0L);
            intent.putExtra("AccessType", 3);
            startActivityForResult(intent, 55);

            _enterGate = 55;

        } else if (v == _btVisitorInvitedNeedVerifyCheckIn)
         {
            GPS gps = GPS.sharedInstance(getActivity());
            if (gps.isPermissionEnabled()==false)
            {
                gps.requestLocationPermission();
                return;
            }

            if ( gps.canGetLocation() == false ) {
                gps.showSettingsAlert();
                return;
            }
            Intent intent = new Intent(getActivity(), GateEnterInfoActivity.class);
            intent.putExtra("OrgID", _lOrgID);
            intent.putExtra("CheckInVerOut", 1);
            intent.putExtra("GateHdrID", 0L);
            intent.putExtra("AccessType", 6);
            startActivityForResult(intent, 55);
            _enterGate = 55;


        } else if (v == _btFastCheckOut) {


            GPS gps = GPS.sharedInstance(getActivity());
            if (gps.isPermissionEnabled()==false)
            {
                gps.requestLocationPermission();
                return;
            }

            if ( gps.canGetLocation() == false ) {
                gps.showSettingsAlert();
                return;
            }

            // Same scanner extras as fast check-in, except CheckIn is false.
            Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            intent.putExtra("GateAutoScan", true);
            intent.putExtra("GateManualScan", false);
            intent.putExtra("CheckIn", false);
            intent.putExtra("OrgID", _lOrgID);
            startActivityForResult(intent, 55);

            _enterGate = 55;

        } else if (v == _btCarPlateCheckOut) {


            GPS gps = GPS.sharedInstance(getActivity());
            if (gps.isPermissionEnabled()==false)
            {
                gps.requestLocationPermission();
                return;
            }

            if ( gps.canGetLocation() == false ) {
                gps.showSettingsAlert();
                return;
            }

            // Same as plate check-in, except CheckIn is false.
            Intent intent = new Intent(getActivity(), OcrCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            intent.putExtra("CheckIn", false);
            intent.putExtra("OrgID", _lOrgID);
            startActivityForResult(intent, 55);

            _enterGate = 55;

        } else if (v == _btVisitorCheckOut) {
            GPS gps = GPS.sharedInstance(getActivity());
            if (gps.isPermissionEnabled()==false)
            {
                gps.requestLocationPermission();
                return;
            }

            if ( gps.canGetLocation() == false ) {
                gps.showSettingsAlert();
                return;
            }
            Intent intent = new Intent(getActivity(), GateEnterInfoActivity.class);
            intent.putExtra("OrgID", _lOrgID);
            // Visitor check-out uses CheckInVerOut 3 and sends no AccessType, unlike the check-in
            // forms.
            intent.putExtra("CheckInVerOut", 3);
            intent.putExtra("GateHdrID", 0L);
            startActivityForResult(intent, 55);

            _enterGate = 55;


        } else
        if (v == _btVisitorVerifyScan) {


            GPS gps = GPS.sharedInstance(getActivity());
            if (gps.isPermissionEnabled()==false)
            {
                gps.requestLocationPermission();
                return;
            }

            if ( gps.canGetLocation() == false ) {
                gps.showSettingsAlert();
                return;
            }

            Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            intent.putExtra("GateAutoScan", true);
            intent.putExtra("GateManualScan", false);
            // Sends VerifyVisitor instead of CheckIn, so the scanner is started for verification.
            intent.putExtra("VerifyVisitor", true);
            intent.putExtra("OrgID", _lOrgID);
            startActivityForResult(intent, 55);

            _enterGate = 55;


        } else if (v == _btVisitorVerify) {

            // This branch and the three list branches below skip the location checks and open
            // their activity directly. CheckInVerOut is 2 here.
            Intent intent = new Intent(getActivity(), GateEnterInfoActivity.class);
            intent.putExtra("OrgID", _lOrgID);
            intent.putExtra("CheckInVerOut", 2);
            intent.putExtra("GateHdrID", 0L);
            startActivityForResult(intent, 55);


            _enterGate = 55;

        } else if (v == _btVisitorVerifyList) {

            Intent intent = new Intent(getActivity(), GateVisitorVerifyListActivity.class);
            intent.putExtra("OrgID", _lOrgID);
            startActivityForResult(intent, 55);
            _enterGate = 55;

        } else if (v == _btVisitorFullList) {

            // DISPLAY ALLLIST
            Intent intent = new Intent(getActivity(), GateListActivity.class);
            // CheckInOnly false asks the list activity for every visitor entry of this org.
            intent.putExtra("OrgID", _lOrgID);
            intent.putExtra("CheckInOnly", false);
            startActivityForResult(intent, 55);
            _enterGate = 55;

        } else if (v == _btVisitorRemainList) {

            // Display only visitors still checked in
            Intent intent = new Intent(getActivity(), GateListActivity.class);
            // CheckInOnly true differs from the full list only in this extra.
            intent.putExtra("OrgID", _lOrgID);
            intent.putExtra("CheckInOnly", true);
            startActivityForResult(intent, 55);
            _enterGate = 55;

        }

    }

    //Load the guard list from the server when none is stored locally
    public boolean getList()
    {
        // Counts this org's rows in TblGateGuardList and asks the server for the list only when
        // the count is zero. The method returns true whether or not a request was made.
        GateDB db = new GateDB(getActivity(), 1);

        // The starting id is 0 because there are no local rows to continue from.
        long lLastMaxID = 0;

        String szSQL = "SELECT  count(*) FROM TblGateGuardList WHERE OrgID="+_lOrgID+";";
        int iCount = db.getQueryInt(szSQL);

        if (iCount==0) {
            //Get from Svr
            GetlistFromSvr(lLastMaxID);
        }

        return true;

    }



    /**
     * Builds a JSON body with the standard params, a page size of 200, the given id as the max
     * gate header id and the org id. It then hands the body to the application's HTTP controller.
     */
    private void GetlistFromSvr(long lLastMinID)
    {
        JSONObject postDataParams;
        try {

            postDataParams = new JSONObject();

            Comm.putStandardDataParams(getActivity(), postDataParams);
            postDataParams.put(JK.JK_ItemPerPage, 200);
            postDataParams.put(JK.JK_MaxGateHdrID, lLastMinID);
            postDataParams.put(JK.JK_OrgID, _lOrgID);


        } catch (JSONException e) {

            // If building the JSON fails, the error is logged and no request is sent.
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }


        // The endpoint path and the connection name are passed together into the request item.
        String szLastConnURL  = "Gate/GetGateList";
        String szLastConnName = "GetGateList";



        // The application object is cast to clsApp, whose _httpURLCtrl runs the item. A false
        // return from run shows an "Internet Error" toast.
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem((clsApp)getActivity().getApplication(), szLastConnName, false, szLastConnURL, postDataParams);
        //launch url
        if (((clsApp)getActivity().getApplication())._httpURLCtrl.run(httpURLItem) == false) {
            Toast.makeText(getActivity(), "Internet Error", Toast.LENGTH_LONG).show();
        }
    }






    //BackFrom SetLocation
    public void DoLocationClick() {
        // Replays the last clicked view through DoClick. If nothing was clicked yet the stored
        // view is null, and once initVal has assigned the buttons, null matches no branch.
        DoClick(_btGPSClick);
    }


    /**
     * Only the request code is checked. resultCode and data are not read.
     */
    public void DoActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Masking with 0xFFFF and casting to byte keeps only the low 8 bits. For example, 65591
        // (0x10037) becomes 0x37, which is 55, and 311 (0x137) also yields 55.
        byte cCode =(byte)( 0xFFFF&requestCode );

        if ( cCode == 55)
        {
            // Clearing the flag lets the broadcast receiver react to org updates again.
            _enterGate = 0;


            // Repeats the guard check the receiver skipped while the gate activity was open. The
            // hosting activity is finished if the guard is gone.
            OrgListDB orgListDB = new OrgListDB(getActivity());
            if (orgListDB.isGuardExist(_lOrgID)==false) {
                getActivity().finish();
            }

        }
    }



}
