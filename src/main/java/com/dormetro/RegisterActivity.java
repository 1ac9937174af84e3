/*
 * Runs a phone-number registration flow as a step machine. The step is held in _nStatus and saved
 * through SharedPrefManager, so a relaunch resumes at the saved step. Each step sends a request
 * through the application's shared HttpURLCtrl, and its reply arrives in onHttpURLCtrlListener.
 * That method picks a branch by request name, moves the status forward and calls setLayout to show
 * the matching panel. The order is country list, mobile number, SMS code, then either a returning
 * user's data or a new profile with an optional photo upload, ending at status 100 and
 * DrawerActivity.
 */
package com.dormetro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dormetro.profileimg.ImageCaptureActivity;
import com.dormetro.utility.Comm;
import com.dormetro.utility.ErrorCode;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.JSONFile;
import com.dormetro.utility.SharedPrefManager;
import com.dormetro.utility.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener, AdapterView.OnItemSelectedListener {

    private Button _btRegisterMobile_Next;
    private Button _btRegisterSMS_Next;
    private Button _btRegisterNoInternet_Retry;
    private Button _btRegisterProfileNext;
    private ImageView _ivRegisterProfileCamera;
    private ImageView _imgRegisterProfilePicture;
    private TextView _btRegisterSMSResend;
    private TextView _txtRegisterSMS_RetMobile;

    /**
     * Current registration step; setLayout maps it to a panel. 0–1 is welcome, 3 mobile entry, 5
     * SMS entry and 7 profile entry; 2, 4, 6 and 8 show only the progress bar. 100 sends the user
     * straight on to DrawerActivity.
     */
    private int _nStatus;
    /**
     * When false, setLayout shows only the no-internet panel, whatever the status. Every reply
     * that reaches the end of onHttpURLCtrlListener sets it back to true.
     */
    private boolean bInternet = true;

    /**
     * The URL, name and payload of the last non-file request, kept so the Retry button can rebuild
     * the same HttpURLItem.
     */
    private String _szLastConnURL;
    private String _szLastConnName;

    /**
     * Retry resends only while this is empty. Each request path in this class that sets it stores
     * an empty string.
     */
    private String _szLastConnFileName;

    private JSONObject _postDataParams;

    /**
     * Country list from the GetCountryCode reply, held so spinner labels can be mapped back to ISO
     * and dialing codes.
     */
    private JSONArray _jsonAryCty;

    /**
     * Dialing code with a leading plus, such as "+65", set by onItemSelected and stripped of the
     * plus before it is sent.
     */
    private String _szCtyCode;
    private UUID _uuid;

    private String _szAccessToken;

    private static final int INTENT_REQ_CODE_CAMERA = 10;

    /**
     * Time of the last code request in milliseconds. 0 means it is not yet loaded, and the
     * countdown then reads it from preferences, for example after a relaunch.
     */
    private long _timeMobileRegister = 0;

    /**
     * Local paths of the thumbnail, full-size and third image variants returned by
     * ImageCaptureActivity. An empty thumbnail path means no photo, so profile data is sent
     * without an upload.
     */
    private String _szFileTN = "";
    private String _szFileFS = "";
    private String _szFileCS = "";

    private boolean _hasPicture;

    private BroadcastReceiver _smsReceiver;

    /**
     * Handler for the one-second countdown loop. Its callbacks are cleared in onDestroy because
     * the loop reposts itself forever.
     */
    private final Handler _handler = new Handler();

    private EditText _txtRegisterSMS;

    public static final int PR_TEL_MANAGER = 32;
    private static final int PR_WRITE_EXTERNAL_STORAGE = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A saved status of 100 means registration is already done, so this forwards to
        // DrawerActivity and returns before any listener, receiver or loop is set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        _uuid = null;
        clsApp application = (clsApp) getApplication();
        Comm.AppendLog(this, "getRegisterStatus-2", String.valueOf(SharedPrefManager.getRegisterStatus(this)));
        if (SharedPrefManager.getRegisterStatus(this) == 100) {
            Intent myIntent = new Intent(getApplicationContext(), DrawerActivity.class);
            myIntent.addCategory(Intent.CATEGORY_HOME);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
            return;
        }

        _btRegisterMobile_Next = (Button) findViewById(R.id.btRegisterMobile_Next);
        _btRegisterMobile_Next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _txtRegisterSMS_RetMobile = (TextView) findViewById(R.id.txtRegisterSMS_RetMobile);
        _txtRegisterSMS_RetMobile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btRegisterSMS_Next = (Button) findViewById(R.id.btRegisterSMS_Next);
        _btRegisterSMS_Next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btRegisterNoInternet_Retry = (Button) findViewById(R.id.btRegisterNoInternet_Retry);
        _btRegisterNoInternet_Retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _ivRegisterProfileCamera = (ImageView) findViewById(R.id.ivRegisterProfileCamera);
        _ivRegisterProfileCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoProfileCamera();
            }
        });

        _btRegisterSMSResend = (TextView) findViewById(R.id.btRegisterSMSResend);
        _btRegisterSMSResend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btRegisterProfileNext = (Button) findViewById(R.id.btRegisterProfileNext);
        _btRegisterProfileNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _imgRegisterProfilePicture = (ImageView) findViewById(R.id.imgRegisterProfilePicture);

        _txtRegisterSMS = (EditText) findViewById(R.id.txtRegisterSMS);
        // A full six-character code typed or pasted in the SMS step submits itself, as if Next
        // were tapped. Filling the box from an incoming SMS goes through this same path.
        _txtRegisterSMS.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 6) {
                    if (_nStatus == 5)
                        DoClick(_btRegisterSMS_Next);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        ImageView ivLogo = (ImageView) findViewById(R.id.imgLogo);
        ivLogo.setImageResource(R.mipmap.logo_main);

        // Country-code request first. If it cannot start, the no-internet panel shows the network
        // message. If it starts, the saved status shows until the reply raises it to at least 3.
        if (!getCtyCode()) {
            TextView tv = (TextView) findViewById(R.id.txtRegisterNoInternetMsg);
            tv.setText(this.getResources().getString(R.string.network_unavailable));
            bInternet = false;
            setLayout();
        } else {
            _nStatus = SharedPrefManager.getRegisterStatus(this);

            setLayout();
        }

        // Ticks once a second and acts only in the SMS step. The resend link stays disabled for
        // 240 seconds after the last code request. For example, 100 seconds after the request it
        // shows "Resend after: 140 second"; at 240 seconds or later it hides the countdown and
        // enables resend.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_nStatus == 5) {
                    TextView btRegisterSMSResend = (TextView) findViewById(R.id.btRegisterSMSResend);
                    TextView txtRegisterRetPhoneCountDown = (TextView) findViewById(R.id.txtRegisterRetPhoneCountDown);
                    if (_timeMobileRegister == 0)
                        _timeMobileRegister = SharedPrefManager.getRegisterLong(getApplicationContext(), "RegisterMobileTime", 0L);
                    long lSecond = (System.currentTimeMillis() - _timeMobileRegister) / 1000;
                    long lCountDown = 240;
                    if (lSecond < lCountDown) {
                        txtRegisterRetPhoneCountDown.setText("Resend after: " + Long.toString(lCountDown - lSecond) + " second");
                        btRegisterSMSResend.setEnabled(false);
                        txtRegisterRetPhoneCountDown.setVisibility(View.VISIBLE);
                    } else {
                        txtRegisterRetPhoneCountDown.setVisibility(View.GONE);
                        btRegisterSMSResend.setEnabled(true);
                    }
                }
                // Reposts itself whatever the status, so the countdown resumes whenever the step
                // returns to 5.
                _handler.postDelayed(this, 1000);
            }
        }, 1000);

        // Checked only on a fresh start, so the Play services dialog is not shown again when the
        // activity is recreated.
        if (savedInstanceState == null) {
            checkPlayServices(this);
        }

        // Fills in the last 6 characters of an incoming SMS as the verification code
        _smsReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                Log.d("------SMS_Recv", "---------------ReciveSMS--------------");
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    try {
                        Object[] pdus = (Object[]) extras.get("pdus");
                        final SmsMessage[] messages = new SmsMessage[pdus.length];
                        for (int i = 0; i < messages.length; i++) {
                            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            messages[i].getOriginatingAddress();
                            String szMsg = messages[i].getMessageBody();
                            Log.d("------SMS_Recv", szMsg);
                            // Only in the SMS step, the last six characters of the message body
                            // are put in the code box. The TextWatcher then submits them. Messages
                            // are read one by one, so with several PDUs the last one wins.
                            if (_nStatus == 5)
                                _txtRegisterSMS.setText(szMsg.substring(szMsg.length() - 6, szMsg.length()));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };

        // Listens for incoming SMS at high priority, and only from senders that hold
        // BROADCAST_SMS. The receiver lives until onDestroy.
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        intentFilter.setPriority(999);
        this.registerReceiver(_smsReceiver, intentFilter, android.Manifest.permission.BROADCAST_SMS, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the self-reposting countdown runnable so it does not keep running after the
        // activity is gone.
        _handler.removeCallbacksAndMessages(null);
        // When onCreate left early for status 100, no receiver was made, so the null check covers
        // that case. The try block covers a receiver that is not registered.
        try {
            if (_smsReceiver != null)
                unregisterReceiver(_smsReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera result: stores the three file paths used later by SaveProfileImage. The preview
        // bitmap is taken from the application's _bmPassing field rather than from the intent.
        if (requestCode == INTENT_REQ_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                _szFileTN = extras.getString("TNFilePath");
                _szFileFS = extras.getString("FSFilePath");
                _szFileCS = extras.getString("CSFilePath");

                clsApp gApp = (clsApp) getApplication();
                ImageView imgRegisterProfilePicture = (ImageView) findViewById(R.id.imgRegisterProfilePicture);
                imgRegisterProfilePicture.setImageBitmap(gApp._bmPassing);
                _hasPicture = true;
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens ImageCaptureActivity with CaptureType 2. The result comes back through
     * onActivityResult with INTENT_REQ_CODE_CAMERA.
     */
    private void DoProfileCamera() {
        Intent in = new Intent(getApplicationContext(), ImageCaptureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CaptureType", 2);
        in.putExtras(bundle);
        startActivityForResult(in, INTENT_REQ_CODE_CAMERA);
    }

    /**
     * Shows exactly one panel, or only the progress bar, for the current state. Status values with
     * no case here, such as 100, leave the views as they were.
     */
    private void setLayout() {
        RelativeLayout layoutKeyinMobile = (RelativeLayout) findViewById(R.id.layout_keyinmobile);
        RelativeLayout layoutKeyinSMS = (RelativeLayout) findViewById(R.id.layout_keyinsms);
        RelativeLayout layoutKeyinProfile = (RelativeLayout) findViewById(R.id.layout_keyinProfile);
        RelativeLayout layoutWelcome = (RelativeLayout) findViewById(R.id.layout_welcome);
        RelativeLayout layoutNoInternet = (RelativeLayout) findViewById(R.id.layout_NoInternet);
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressbar_Register_Mobile);
        TextView txtRegisterRetPhoneCountDown = (TextView) findViewById(R.id.txtRegisterRetPhoneCountDown);

        if (!bInternet) {
            layoutWelcome.setVisibility(View.GONE);
            layoutKeyinMobile.setVisibility(View.GONE);
            layoutKeyinSMS.setVisibility(View.GONE);
            layoutKeyinProfile.setVisibility(View.GONE);
            layoutNoInternet.setVisibility(View.VISIBLE);

            pb.setVisibility(View.GONE);
            return;
        }

        switch (_nStatus) {
            case 0:
            case 1:
                layoutNoInternet.setVisibility(View.GONE);
                layoutWelcome.setVisibility(View.VISIBLE);
                layoutKeyinMobile.setVisibility(View.GONE);
                layoutKeyinSMS.setVisibility(View.GONE);
                layoutKeyinProfile.setVisibility(View.GONE);
                pb.setVisibility(View.GONE);
                break;

            case 2:
                layoutNoInternet.setVisibility(View.GONE);
                layoutWelcome.setVisibility(View.GONE);
                layoutKeyinMobile.setVisibility(View.GONE);
                layoutKeyinSMS.setVisibility(View.GONE);
                layoutKeyinProfile.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);
                break;

            case 3:
                layoutNoInternet.setVisibility(View.GONE);
                layoutWelcome.setVisibility(View.GONE);
                layoutKeyinMobile.setVisibility(View.VISIBLE);
                layoutKeyinSMS.setVisibility(View.GONE);
                layoutKeyinProfile.setVisibility(View.GONE);

                // Preselects the spinner item that matches the SIM country. The label is built the
                // same way as the spinner items so getPosition can find it. For example, ISO "SG"
                // with name "Singapore" and code "65" gives "Singapore (+65)". If no entry
                // matches, the name stays empty and nothing is selected.
                String szCty = Comm.getTMUserCountry(this).toUpperCase();
                if (szCty.length() > 0 && _jsonAryCty != null) {
                    String szNativeName = "";
                    try {
                        for (int i = 0; i < _jsonAryCty.length(); i++) {
                            if (_jsonAryCty.getJSONObject(i).getString(JK.JK_ISOCode).equals(szCty)) {
                                szNativeName = _jsonAryCty.getJSONObject(i).getString(JK.JK_CountryName) + " (+" + _jsonAryCty.getJSONObject(i).getString(JK.JK_CountryCode) + ")";
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        Comm.AppendLog(this, "xxx", e);
                        Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                        Log.d("------", e.toString());
                    }

                    if (szNativeName.length() > 0) {
                        Spinner spinRegisterMobileCty = (Spinner) findViewById(R.id.spinRegisterMobileCty);
                        ArrayAdapter myAdap = (ArrayAdapter) spinRegisterMobileCty.getAdapter(); //cast to an ArrayAdapter
                        int spinnerPosition = myAdap.getPosition(szNativeName);
                        spinRegisterMobileCty.setSelection(spinnerPosition);
                    }
                }
                pb.setVisibility(View.GONE);
                break;

            case 4:
                layoutNoInternet.setVisibility(View.GONE);
                layoutWelcome.setVisibility(View.GONE);
                layoutKeyinMobile.setVisibility(View.GONE);
                layoutKeyinSMS.setVisibility(View.GONE);
                layoutKeyinProfile.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);
                break;
            case 5:
                layoutNoInternet.setVisibility(View.GONE);
                layoutWelcome.setVisibility(View.GONE);
                layoutKeyinMobile.setVisibility(View.GONE);
                layoutKeyinSMS.setVisibility(View.VISIBLE);
                layoutKeyinProfile.setVisibility(View.GONE);
                txtRegisterRetPhoneCountDown.setVisibility(View.GONE);

                TextView txtRegisterSMSMsg = (TextView) findViewById(R.id.txtRegisterSMSMsg);
                // Fills the SMS prompt with the country code and number saved by
                // DoRegisterMobile_Next.
                String szMsg = String.format(this.getResources().getString(R.string.register_sms_desp), SharedPrefManager.getRegisterMobileCtyCode(this), SharedPrefManager.getRegisterMobileNum(this));
                txtRegisterSMSMsg.setText(szMsg);
                _txtRegisterSMS.requestFocus();
                pb.setVisibility(View.GONE);
                break;
            case 6:
                layoutNoInternet.setVisibility(View.GONE);
                layoutWelcome.setVisibility(View.GONE);
                layoutKeyinMobile.setVisibility(View.GONE);
                layoutKeyinSMS.setVisibility(View.GONE);
                layoutKeyinProfile.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);
                break;
            case 7:
                layoutNoInternet.setVisibility(View.GONE);
                layoutWelcome.setVisibility(View.GONE);
                layoutKeyinMobile.setVisibility(View.GONE);
                layoutKeyinSMS.setVisibility(View.GONE);
                layoutKeyinProfile.setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);
                Log.d("------", "1");
                break;
            case 8:
                layoutNoInternet.setVisibility(View.GONE);
                layoutWelcome.setVisibility(View.GONE);
                layoutKeyinMobile.setVisibility(View.GONE);
                layoutKeyinSMS.setVisibility(View.GONE);
                layoutKeyinProfile.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Sends device details to fetch the country list and records the request as the last
     * connection so Retry can resend it. Returns false only when the payload cannot be built or
     * the controller refuses to start. The list itself arrives later in onHttpURLCtrlListener.
     */
    public boolean getCtyCode() {
        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            postDataParams.put(JK.JK_AppVersion, 74);
            postDataParams.put(JK.JK_Manufacturer, android.os.Build.MANUFACTURER);
            postDataParams.put(JK.JK_Hardware, android.os.Build.HARDWARE);
            postDataParams.put(JK.JK_Brand, android.os.Build.BRAND);
            postDataParams.put(JK.JK_Model, android.os.Build.MODEL);
            postDataParams.put(JK.JK_HWDevice, android.os.Build.DEVICE);
            postDataParams.put(JK.JK_Release, android.os.Build.VERSION.RELEASE);
            postDataParams.put(JK.JK_Sdk, android.os.Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            Comm.AppendLog(this, "xxx", e);
            e.printStackTrace();

            return false;
        }
        _szLastConnURL = "Account/GetCountryCode";
        _szLastConnName = "RegisterGetCountryCode";
        _postDataParams = postDataParams;
        _szLastConnFileName = "";
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, _szLastConnName, false, _szLastConnURL, _postDataParams);
        clsApp gApp = (clsApp) getApplication();
        if (!gApp._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public void DoClick(View v) {
        if (v == _btRegisterNoInternet_Retry) {
            // Retry resends only requests without a file. If the failure happened at status 5 or
            // 6, it returns to the SMS entry layout, or to the profile step once verification is
            // saved, instead of resending.
            if (_szLastConnFileName.length() == 0) {
                if (_nStatus != 6 && _nStatus != 5) {
                    HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, _szLastConnName, false, _szLastConnURL, _postDataParams);
                    clsApp gApp = (clsApp) getApplication();
                    if (!gApp._httpURLCtrl.run(httpURLItem))
                        Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                } else {
                    bInternet = true;
                    // A saved status of 7 means the code was already verified, so the profile step
                    // is shown instead of the SMS step.
                    _nStatus = SharedPrefManager.getRegisterStatus(this) == 7 ? 7 : 5;
                    setLayout();
                }
            }
        } else if (v == _btRegisterMobile_Next) {
            // A device UUID is required before the number is sent. It is saved as the hardware ID
            // that the later verify request reads back.
            DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(this);
            _uuid = deviceUuidFactory.getDeviceUuid();
            if (_uuid == null) {
                return;
            }
            SharedPrefManager.setDeviceHardwareID(this, _uuid.toString());
            DoRegisterMobile_Next();
        } else if (v == _btRegisterSMSResend) {
            // Restarts the 240-second countdown in memory and in preferences before asking the
            // server to resend. The resend uses the verify token saved from the register reply.
            _timeMobileRegister = System.currentTimeMillis();
            SharedPrefManager.setRegisterLong(this, "RegisterMobileTime", System.currentTimeMillis());

            JSONObject postDataParams = null;
            try {
                postDataParams = new JSONObject();
                postDataParams.put(JK.JK_AppVersion, 74);
                postDataParams.put(JK.JK_VerifyToken, SharedPrefManager.getRegisterString(this, "RegisterVerifyToken", ""));
            } catch (JSONException e) {
                Comm.AppendLog(this, "xxx", e);
                e.printStackTrace();
            }
            _szLastConnURL = "Account/Resend";
            _szLastConnName = "ResendSMS";
            _postDataParams = postDataParams;
            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, _szLastConnName, false, _szLastConnURL, _postDataParams);
            clsApp gApp = (clsApp) getApplication();
            if (!gApp._httpURLCtrl.run(httpURLItem))
                Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        } else if (v == _btRegisterSMS_Next) {
            String szSMS = _txtRegisterSMS.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // Exactly six characters are needed; anything else marks the field and sends nothing.
            if (szSMS.length() != 6) {
                _txtRegisterSMS.setError(getString(R.string.error_invalid_register_mobile_sms));
                focusView = _txtRegisterSMS;
                cancel = true;
            }

            if (cancel)
                focusView.requestFocus();
            else {
                // The verify payload adds the saved token, the typed code, the hardware ID, the
                // Firebase message token and the network PLMN to the device details.
                JSONObject postDataParams = null;

                try {
                    postDataParams = new JSONObject();
                    postDataParams.put(JK.JK_AppVersion, 74);
                    postDataParams.put(JK.JK_VerifyToken, SharedPrefManager.getRegisterString(this, "RegisterVerifyToken", ""));
                    postDataParams.put(JK.JK_VerifyCode, szSMS);
                    postDataParams.put(JK.JK_DeviceHardwareUniqueID, SharedPrefManager.getDeviceHardwareID(this));
                    postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getInstance(getApplicationContext()).getFirebaseMsgToken());
                    postDataParams.put(JK.JK_Manufacturer, android.os.Build.MANUFACTURER);
                    postDataParams.put(JK.JK_Hardware, android.os.Build.HARDWARE);
                    postDataParams.put(JK.JK_Brand, android.os.Build.BRAND);
                    postDataParams.put(JK.JK_Model, android.os.Build.MODEL);
                    postDataParams.put(JK.JK_HWDevice, android.os.Build.DEVICE);
                    postDataParams.put(JK.JK_Release, android.os.Build.VERSION.RELEASE);
                    postDataParams.put(JK.JK_Sdk, android.os.Build.VERSION.SDK_INT);
                    postDataParams.put(JK.JK_PLMN, Comm.getTMUserPLMN(this));
                    postDataParams.put(JK.JK_DeviceType, 2);

                } catch (JSONException e) {
                    Comm.AppendLog(this, "xxx", e);
                    Log.d("------", e.toString());
                    e.printStackTrace();
                }

                _szLastConnURL = "Account/Verifycode";
                _szLastConnName = "RegisterVerifySMS";
                _postDataParams = postDataParams;
                _szLastConnFileName = "";
                HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, _szLastConnName, false, _szLastConnURL, _postDataParams);
                clsApp gApp = (clsApp) getApplication();
                if (!gApp._httpURLCtrl.run(httpURLItem)) {
                    Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                    return;
                }

                // Switches to the progress bar only once the request has started. The reply then
                // moves the step to 7 or straight to the main screen.
                _nStatus = 6;
                setLayout();
            }
        } else if (v == _btRegisterProfileNext) {
            EditText txtRegisterProfileName = (EditText) findViewById(R.id.txtRegisterProfileName);
            String szRegisterProfileName = txtRegisterProfileName.getText().toString();

            boolean cancel = false;
            View focusView = null;

            if (szRegisterProfileName.length() == 0) {
                txtRegisterProfileName.setError(getString(R.string.error_invalid_register_profile_name));
                focusView = txtRegisterProfileName;
                cancel = true;
            }

            if (cancel)
                focusView.requestFocus();
            else {
                // With a photo, the upload goes first, and its reply calls SaveProfileData with
                // the server's SendRefID. Without one, the profile is saved with SendRefID 0.
                _nStatus = 6;
                setLayout();
                if (_szFileTN.length() > 0)
                    SaveProfileImage();
                else {
                    SaveProfileData(szRegisterProfileName, 0L);
                }
            }

        } else if (v == _txtRegisterSMS_RetMobile) {
            // Back to mobile entry. The step is saved so a relaunch also starts there.
            _nStatus = 3;
            SharedPrefManager.setRegisterStatus(this, _nStatus);
            setLayout();
        }
    }

    /**
     * Uploads the captured image set as one file item with a fresh SendRefID. On a refusal to
     * start, it returns to the profile step so the user can try again.
     */
    public void SaveProfileImage() {
        long lSendRefID = Comm.getUniqueNumber(this);

        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<JSONFile.JSONFileItem>();
        jsonFileList.add(JSONFile.CreateJSONFileItem(3, 0, _szFileTN, _szFileFS, _szFileCS));

        JSONObject postDataParams = null;

        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));

        } catch (JSONException e) {
            Comm.AppendLog(this, "SaveProfileImage", e);
            Log.d("------", e.toString());
            e.printStackTrace();
        }

        String szLastConnURL = "Common/SaveFile";
        String szLastConnName = "ChangeProfileImage_File";
        // This request does not touch the last-connection fields, so Retry does not resend it.
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams, jsonFileList);
        clsApp gApp = (clsApp) getApplication();
        if (!gApp._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            _nStatus = 7;
            setLayout();
        }
    }

    /**
     * Saves the display name, linked to an uploaded image by lSendRefID, or 0 when there is none.
     * If the request cannot start, it returns to the profile step.
     */
    public void SaveProfileData(String szProfileName, long lSendRefID) {
        JSONObject postDataParams = null;

        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_DisplayName, szProfileName);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
        } catch (JSONException e) {
            Comm.AppendLog(this, "xxx", e);
            Log.d("------", e.toString());
            e.printStackTrace();
        }
        String szLastConnURL = "Account/ChangeProfileImage";
        String szLastConnName = "ChangeProfileImage";
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        clsApp gApp = (clsApp) getApplication();
        if (!gApp._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            _nStatus = 7;
            setLayout();
        }
    }

    @Override
    public void onHttpURLCtrlListener(final HttpURLCtrl.HttpURLItem httpURLItem, final StringBuffer objResponse) {
        String szRespone = objResponse.toString();
        JSONArray jsonAry = null;
        JSONObject jsonObj = null;

        // Every error is handled here. A wrong verification code with a zero SendRefID returns to
        // the SMS step, and any other error shows the server message on the no-internet layout,
        // where Retry can resend the last request.
        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);

        if (er != null) {
            if (er._lSendRefID == 0) {
                if (er._lErrCode == ErrorCode.VerifyCodeNotMatch) {
                    _nStatus = 5;
                    setLayout();
                    _txtRegisterSMS.setText("");
                    _txtRegisterSMS.setError(getResources().getString(R.string.chat_register_wrong_sms_code));
                    return;
                }
            }

            TextView tv = (TextView) findViewById(R.id.txtRegisterNoInternetMsg);
            tv.setText(er._szSvrMsg);
            bInternet = false;
            setLayout();
            return;
        }

        try {
            if (er == null) {
                // A reply starting with "[" is taken as an array, as the country list is; any
                // other reply is taken as an object.
                if (szRespone.startsWith("["))
                    jsonAry = new JSONArray(szRespone);
                else
                    jsonObj = new JSONObject(szRespone);
            }

            if (httpURLItem._szFunc.equals("RegisterGetCountryCode")) {
                Spinner spinRegisterMobileCty = (Spinner) findViewById(R.id.spinRegisterMobileCty);

                spinRegisterMobileCty.setOnItemSelectedListener(this);

                List<String> list = new ArrayList<String>();
                for (int i = 0; i < jsonAry.length(); i++)
                    list.add(jsonAry.getJSONObject(i).getString(JK.JK_CountryName) + " (+" + jsonAry.getJSONObject(i).getString(JK.JK_CountryCode) + ")");

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spinRegisterMobileCty.setAdapter(dataAdapter);

                _jsonAryCty = jsonAry;

                // Keeps a step later than mobile entry if one was saved, but never shows the
                // welcome or first progress step once the list has arrived. For example, a saved 0
                // becomes 3 and a saved 5 stays 5.
                _nStatus = SharedPrefManager.getRegisterStatus(this);
                if (_nStatus < 3)
                    _nStatus = 3;

            } else if (httpURLItem._szFunc.equals("RegisterMobileNumber")) {
                // The verify token is saved because both Resend and Verifycode send it back.
                SharedPrefManager.setRegisterString(this, "RegisterVerifyToken", jsonObj.getString(JK.JK_VerifyToken));

                // Saved as 5, so a relaunch returns to code entry; 4 was only a progress state in
                // memory.
                _nStatus = 5;
                SharedPrefManager.setRegisterStatus(this, _nStatus);
            } else if (httpURLItem._szFunc.equals("RegisterVerifySMS")) {

                // Verification succeeded: status 7 and the tokens, user ID and device ID are saved
                // before any branch. A new user without a name then falls through to the end and
                // sees the profile panel.
                _nStatus = 7;
                SharedPrefManager.setRegisterStatus(this, _nStatus);
                JSONObject jsonObjUser = jsonObj.getJSONArray(JK.JK_ListOfUser).getJSONObject(0);
                SharedPrefManager.setAccessToken(this, jsonObj.getString(JK.JK_AccessToken));
                SharedPrefManager.setDeviceToken(this, jsonObj.getString(JK.JK_DeviceToken));
                SharedPrefManager.setUserID(this, jsonObjUser.getLong(JK.JK_UserID));
                SharedPrefManager.setDeviceID(this, jsonObj.getInt(JK.JK_DeviceID));

                // no profile name is 1st time register
                if (jsonObjUser.getString(JK.JK_UserName).length() > 0) {
                    UserDB db = new UserDB(this);
                    db.updateItem(jsonObjUser, false);

                    clsApp gApp = (clsApp) getApplication();
                    gApp.changeUserQRCode();

                    // The image controller is made by DrawerActivity, which may not have run yet.
                    if (gApp._downloadImgCtl != null) {
                    gApp._downloadImgCtl.addDownload(jsonObjUser.getString(JK.JK_TNFileToken), Storage.getProfileDir(this), null, false);
                    gApp._downloadImgCtl.addDownload(jsonObjUser.getString(JK.JK_FSFileToken), Storage.getProfileDir(this), null, false);
                    }
                    // A returning user skips the profile step. Status 100 is saved and the main
                    // screen is opened with ResetDB, replacing this activity.
                    _nStatus = 100;
                    SharedPrefManager.setRegisterStatus(this, _nStatus);
                    SharedPrefManager.setNeedRefreshDB(this, true);


                    Intent myIntent = new Intent(getApplicationContext(), DrawerActivity.class);
                    myIntent.addCategory(Intent.CATEGORY_HOME);
                    myIntent.putExtra("ResetDB", 1);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    finish();
                }
            } else if (httpURLItem._szFunc.equals("ChangeProfileImage_File")) {
                long lSendRefID;
                try {
                    // Without a SendRefID the profile data is not sent, and the return leaves the
                    // progress bar showing.
                    lSendRefID = jsonObj.getLong(JK.JK_SendRefID);
                } catch (JSONException e) {
                    Comm.AppendLog(this, "xxx", e);
                    e.printStackTrace();
                    return;
                }

                EditText txtRegisterProfileName = (EditText) findViewById(R.id.txtRegisterProfileName);
                String szRegisterProfileName = txtRegisterProfileName.getText().toString();
                SaveProfileData(szRegisterProfileName, lSendRefID);
                // Returns so the progress bar stays up while SaveProfileData runs.
                return;
            } else if (httpURLItem._szFunc.equals("ChangeProfileImage")) {
                try {
                    // Updates the local user record, then copies each captured file to the profile
                    // directory under the name derived from the token the server gave it, and
                    // deletes the temporary copy. Only files with a non-empty token are moved.
                    JSONObject jsonObj1 = jsonObj.getJSONArray(JK.JK_ListOfUser).optJSONObject(0);
                    UserDB db = new UserDB(this);
                    db.updateItem(jsonObj1, false);

                    if (jsonObj1.getString(JK.JK_TNFileToken).length() > 0) {
                        Comm.copyFile(this, _szFileTN, Storage.getProfileDir(this) + Comm.getFileName(jsonObj1.getString(JK.JK_TNFileToken)));
                        File f = new File(_szFileTN);
                        f.delete();
                    }
                    if (jsonObj1.getString(JK.JK_FSFileToken).length() > 0) {
                        Comm.copyFile(this, _szFileFS, Storage.getProfileDir(this) + Comm.getFileName(jsonObj1.getString(JK.JK_FSFileToken)));
                        File f = new File(_szFileFS);
                        f.delete();
                    }

                    if (jsonObj1.getString(JK.JK_CSFileToken).length() > 0) {
                        Comm.copyFile(this, _szFileCS, Storage.getProfileDir(this) + Comm.getFileName(jsonObj1.getString(JK.JK_CSFileToken)));
                        File f = new File(_szFileCS);
                        f.delete();
                    }
                } catch (JSONException e) {
                    Comm.AppendLog(this, "xxx", e);
                    Log.e("------JSONException", e.toString());
                }

                clsApp gApp = (clsApp) getApplication();
                gApp.changeUserQRCode();

                _nStatus = 100;
                SharedPrefManager.setRegisterStatus(this, _nStatus);
                SharedPrefManager.setNeedRefreshDB(this, true);

                Intent myIntent = new Intent(getApplicationContext(), DrawerActivity.class);
                myIntent.addCategory(Intent.CATEGORY_HOME);
                myIntent.putExtra("ResetDB", 1);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                finish();
                return;
            }

        } catch (JSONException e) {
            Comm.AppendLog(this, "xxx", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.d("------", e.toString());
        }
        // Every handled reply that did not return early clears the no-internet state and redraws
        // for the new status.
        bInternet = true;
        setLayout();
    }

    /**
     * Checks the entered number and sends it with the selected country code. On success it saves
     * both, starts the resend countdown and shows progress until the reply moves the step to 5.
     */
    private void DoRegisterMobile_Next() {
        EditText txtMobileNum = (EditText) findViewById(R.id.txtRegisterMobileNumber);
        TextView txtMobileCtyCode = (TextView) findViewById(R.id.txtRegisterMobileCtyCode);

        String szMobileNum = txtMobileNum.getText().toString();
        String szMobileCtyCode = _szCtyCode;

        boolean cancel = false;
        View focusView = null;

        if (szMobileCtyCode.length() == 0) {
            txtMobileCtyCode.setError(getString(R.string.error_invalid_register_mobile_ctycode));
            focusView = txtMobileCtyCode;
            cancel = true;
        }

        // Drops the leading plus, so "+65" is sent as "65".
        szMobileCtyCode = szMobileCtyCode.substring(1, szMobileCtyCode.length());
        Log.d("-----szMobileCtyCode", szMobileCtyCode);
        // The length is checked before the leading zero is removed. For example, "0123456" passes
        // with 7 characters and is sent as "123456", while "123456" is rejected.
        if (szMobileNum.length() <= 6) {
            txtMobileNum.setError(getString(R.string.error_invalid_register_mobile_number));
            focusView = txtMobileNum;
            cancel = true;
        }

        // One leading zero is treated as a trunk prefix and removed. A second zero, as in
        // "0012345678", still leaves "012345678" and is rejected.
        if (szMobileNum.startsWith("0"))
            szMobileNum = szMobileNum.substring(1, szMobileNum.length());

        if (szMobileNum.startsWith("0")) {
            txtMobileNum.setError(getString(R.string.error_invalid_register_mobile_number));
            focusView = txtMobileNum;
            cancel = true;
        }

        if (cancel)
            focusView.requestFocus();
        else {
            JSONObject postDataParams = null;

            try {
                postDataParams = new JSONObject();
                postDataParams.put(JK.JK_AppVersion, 74);
                postDataParams.put(JK.JK_DeviceHardwareUniqueID, _uuid.toString());
                postDataParams.put(JK.JK_MobileNumber, szMobileNum);
                postDataParams.put(JK.JK_MobileCtyCode, szMobileCtyCode);
                postDataParams.put(JK.JK_Manufacturer, android.os.Build.MANUFACTURER);
                postDataParams.put(JK.JK_Hardware, android.os.Build.HARDWARE);
                postDataParams.put(JK.JK_Brand, android.os.Build.BRAND);
                postDataParams.put(JK.JK_Model, android.os.Build.MODEL);
                postDataParams.put(JK.JK_HWDevice, android.os.Build.DEVICE);
                postDataParams.put(JK.JK_Release, android.os.Build.VERSION.RELEASE);
                postDataParams.put(JK.JK_Sdk, android.os.Build.VERSION.SDK_INT);

            } catch (JSONException e) {
                Comm.AppendLog(this, "xxx", e);
                Log.d("------", e.toString());
                e.printStackTrace();
            }
            _szLastConnURL = "Account/Register";
            _szLastConnName = "RegisterMobileNumber";
            _postDataParams = postDataParams;
            _szLastConnFileName = "";
            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, _szLastConnName, false, _szLastConnURL, postDataParams);
            clsApp gApp = (clsApp) getApplication();
            if (!gApp._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                return;
            }

            // Saved only after the request starts. The SMS step message reads these values.
            SharedPrefManager.setRegisterMobileCtyCode(this, szMobileCtyCode);
            SharedPrefManager.setRegisterMobileNum(this, szMobileNum);
            _timeMobileRegister = System.currentTimeMillis();
            SharedPrefManager.setRegisterLong(this, "RegisterMobileTime", System.currentTimeMillis());
            _nStatus = 4;
            setLayout();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String szCmp;
        String szCode = "";
        String szSel = parent.getItemAtPosition(pos).toString();

        try {
            for (int i = 0; i < _jsonAryCty.length(); i++) {
                szCmp = _jsonAryCty.getJSONObject(i).getString(JK.JK_CountryName) + " (+" + _jsonAryCty.getJSONObject(i).getString(JK.JK_CountryCode) + ")";
                if (szCmp.equals(szSel)) {
                    szCode = _jsonAryCty.getJSONObject(i).getString(JK.JK_CountryCode);
                    break;
                }
            }
        } catch (JSONException e) {
            Comm.AppendLog(this, "xxx", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.d("------", e.toString());
        }

        TextView txtRegisterMobileCtyCode = (TextView) findViewById(R.id.txtRegisterMobileCtyCode);
        txtRegisterMobileCtyCode.setText("+" + szCode);
        _szCtyCode = "+" + szCode;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The telephony grant repeats the mobile Next click. A denial only shows a toast.
            case PR_TEL_MANAGER:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  // granted
                    DoClick(_btRegisterMobile_Next);
                else
                    Toast.makeText(this, "Need Permission to Detect Multiple Device", Toast.LENGTH_SHORT).show();
                return;

            // The storage grant opens the camera; a denial does nothing.
            case (PR_WRITE_EXTERNAL_STORAGE):
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  //Permission granted
                    DoProfileCamera();
                return;
            default:
                Log.d("=--", "Got unexpected permission result: " + requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Returns true only when Play services reports SUCCESS. Otherwise it shows the resolution
     * dialog for user-fixable errors and returns false.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, 9000).show();
            }
            return false;
        }

        return true;
    }
}
