/*
 * Runs the gate screen where a guard checks a visitor or member in, verifies them, or checks them
 * out. The CheckInVerOut extra picks the mode (1, 2 or 3) and AccessType picks a form type from 1
 * to 6. A person or record is found by typed code, reference number or scanned code; each lookup
 * is posted through the application's HttpURLCtrl, and the reply arrives in onHttpURLCtrlListener,
 * which branches on the request name and fills the form through the load and display helpers.
 * Saving builds a JSON payload; when photos exist they are uploaded first and SaveFileRet posts
 * the kept payload afterwards.
 */
package com.dormetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.ViewPager.ViewPagerActivity;
import com.dormetro.barcode.BarcodeCaptureActivity;
import com.dormetro.camera.CameraVideoActivity;
import com.dormetro.utility.Comm;
import com.dormetro.utility.GPS;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.JSONFile;
import com.dormetro.utility.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GateEnterInfoActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {
    /**
     * One photo on the form, tying the thumbnail view in a strip to its file names. Camera shots
     * get freshly resized temporary files and no paths. Images rebuilt from a stored gate record
     * carry server tokens in the file fields and the guard image directories in the path fields.
     */
    public static class VisitorImgItem {
        /**
         * The view shown in the strip; every handler finds an item by comparing this reference
         * with the tapped view.
         */
        public ImageView	_iv;
        public String 		_szCSFile;	// camera raw file
        /**
         * _szFSFile and _szTNFile hold the two resized copies written by Comm.resizeBitmapFS and
         * Comm.resizeBitmapTN for a camera shot, or the server file tokens for a loaded image;
         * both go into the upload items.
         */
        public String 		_szFSFile;
        public String 		_szTNFile;
        /**
         * The three path fields are set only in loadVisitorImage, so a null _szTNPath marks a
         * photo taken on this screen. SaveCheckVerify relies on that to pick the photos it
         * uploads.
         */
        public String 		_szFSPath;
        public String 		_szCSPath;
        public String 		_szTNPath;
        /**
         * Stage of the photo: 6 routes it to the check-in strip, 9 to the verify strip and any
         * other value to the check-out strip. Uploads tag the same stages as 6, 9 and 7.
         */
        public int    		_nCheckType;
        @Override
        public String toString(){
            return Long.toString(0L);
        }
    }
    /**
     * Organisation the gate belongs to, from the OrgID extra; it is sent with every request and
     * used for local membership and guard checks.
     */
    public long _lOrgID;
    /**
     * Screen mode from the CheckInVerOut extra, compared with CHECK_IN (1), CHECK_VERIFY (2) and
     * CHECK_OUT (3); a value of 0 closes the screen in onCreate.
     */
    private int _nCheckInVerOut;
    /**
     * Whether a check-in stays open until a check-out. It is forced true for GateDB types other
     * than 1 and 3; for those two it comes from the organisation level.
     */
    private boolean _bNeedCheckOut;
    /**
     * When set, a successful check-in returns its GateHdrID as the result and closes instead of
     * showing the success overlay; it also hides the button bar in every mode.
     */
    private boolean _bNeedExit;
    /**
     * Read-only view: doLayout removes the scan, code, reset and camera buttons and keeps the save
     * button hidden, and dispVisitor hides the input fields.
     */
    private boolean _bReadOnly;
    /**
     * Table selector passed to the GateDB objects opened here; the GateCheckIn reply writes
     * through type 1 whatever this value is.
     */
    private int _GateDBType;
    /**
     * Guard against double saves. It is set when the save button is tapped and cleared when a save
     * is refused, fails to start, or its reply brings the button back.
     */
    public boolean _bSaving = false;
    private ImageView _ivBtnReset;
    private ImageView _ivBtnVisitorQR;
    private ImageView _ivBtnVisitorCode;
    private ImageView _ivVisitorImg;
    private ImageView _ivInvitorSelect;
    private ImageView _ivVisitorCheckInCamera;
    private ImageView _ivVisitorCheckOutCamera;
    private ImageView _ivVisitorVerifyCamera;
    private ImageView _ivBtnVisitorRefNum;
    private EditText _txtVisitorIC;
    private EditText _txtVisitorRefNum;
    private EditText _txtVisitorPhoneNum;
    private EditText _txtVisitorName;
    private  EditText _txtCheckInMemo;
    private  EditText _txtVerifyMemo;
    private EditText _txtCheckOutMemo;
    private TextView _tvSave;
    private TextView _tvVisitorName;
    private TextView _tvVisitorIC;
    private TextView _tvVisitorPhoneNum;
    private TextView _tvVisitorRefNum;
    private TextView _tvAccessType;
    private RelativeLayout _pg;
    private ScrollView _vsInvitor;
    private TextView _txtTitle;
    private LinearLayout _vslInvitor;
    private LinearLayout _hslVisitorCheckIn;
    private LinearLayout _hslVisitorCheckOut;
    private LinearLayout _hslVisitorVerify;
    private TextView _tvMsg;
    private RelativeLayout _layoutButton;
    private RelativeLayout _layoutMain;
    /**
     * Time the visitor was identified. The QR user lookup sets it to device time, the invitation
     * lookup to server time, a loaded record supplies its own, and clrForm resets it to 0.
     * SaveCheckIn sends it.
     */
    private long _lVisitorReachTime = 0;

    /**
     * Code-entry dialog currently open, if any. Reply handlers show errors inside it and re-enable
     * its buttons while it is non-null, and close and null it on success.
     */
    private AlertDialog _dlgDialog;
    /**
     * Content view of that dialog; the error text, progress spinner and input field are looked up
     * from it in the reply handlers.
     */
    public  View _viewDialog;
    private int 	_nCodeInType;
    /**
     * How the record for check-out was found: 2, 6 or 7 as chosen in GetCheckInFromDBOrSvr.
     * SaveCheckOut sends it as the check-out type; a scan does not change it.
     */
    private int 	_nCodeOutType;
    private int	_nDownloadType;
    /**
     * Screen width in pixels; photo thumbnails are a third of it on each side, so a 1080-pixel
     * screen gives 360 by 360.
     */
    private int _nScreenWidth;
    /**
     * Photo lists for the three stages. Items are added in the same order as their views in
     * _hslVisitorCheckIn, _hslVisitorVerify and _hslVisitorCheckOut.
     */
    private List<VisitorImgItem> _visitorCheckInImgList;
    private List<VisitorImgItem> _visitorCheckOutImgList;
    private List<VisitorImgItem> _visitorVerifyImgList;

    /**
     * Invitation detail IDs from an invitation lookup. Entry i belongs with entry i of
     * _listUserInvitor, and SaveCheckIn reads both lists by the same index.
     */
    private List<Long>  _lInvDtlID;
    /**
     * People shown in the inviter area. The list is filled from an invitation reply, from a member
     * picked in the selector, or from a stored record.
     */
    private List<UserDB.UserItem> _listUserInvitor;
    /**
     * Gate inviter rows matching _listUserInvitor by index when a record is loaded from the
     * database; dispInvitorByUser reads the verify times from it.
     */
    private List<GateDB.GateInvitor> _listGateInvitor;
    /**
     * The identified visitor or member. Its user ID and face tokens go into the check-in payload,
     * and it is null until a lookup finds someone.
     */
    private UserDB.UserItem _userVisitor;
    /**
     * Payload of the last save. When photos are uploaded first, the file request carries only the
     * send reference and file count, and SaveFileRet posts this object afterwards.
     */
    private JSONObject      _postDataParams;

    /**
     * Record loaded for verify or check-out. The check-out confirmation and SaveCheckOut read it,
     * so a record must be loaded before a check-out save.
     */
    private GateDB.GateItem _gateItem;
    /**
     * Listens for TOKEN_BROADCAST_UPDATE_DB_ORG and finishes the screen when the organisation
     * table no longer has a guard entry for _lOrgID.
     */
    private BroadcastReceiver _broadcastReceiverDBUpdate;

    /**
     * Request codes for the scanner and the member picker. onActivityResult compares the low byte
     * of the returned code as a signed value, so every code used here must stay below 128; the
     * camera uses 22 and the image viewer 24.
     */
    private static final int RC_BARCODE_CAPTURE = 100;
    private static final int RC_GATE_SEL_INVITOR = 101;
    public static final int CHECK_IN = 1;
    public static final int CHECK_VERIFY = 2;
    public static final int CHECK_OUT = 3;
    /**
     * Access type of the form. onCreate replaces this default with the AccessType extra, which
     * becomes 0 when the extra is absent.
     */
    private int _nFormAccessType = 2;

    /**
     * Send reference of the loaded record, copied from it each time one is loaded.
     */
    public long _lSendRefID = 0;
    /**
     * GateHdrID of the record on screen, 0 for a new entry. It is set from the extra at the end of
     * onCreate and from each loaded record.
     */
    private long _lGateHdrID = 0;
    /**
     * Outer-instance handle for use as a context inside listeners.
     */
    private final GateEnterInfoActivity _Me = this;
    /**
     * Digits last typed as a code. It is kept so an invitation reply that has no user record can
     * still show the visitor's phone number.
     */
    private String _szBufferPhoneNumber = "";
    /**
     * Tick animation on the success overlay, started by the check-in reply and stopped when the
     * overlay is tapped.
     */
    private AnimationDrawable _aniSuccess;
    private RelativeLayout _layoutSuccess;
    private ImageView _ivSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }
        setContentView(R.layout.activity_gate_enter_info);
        _lOrgID = getIntent().getLongExtra("OrgID", 0);
        _nCheckInVerOut = getIntent().getIntExtra("CheckInVerOut", 0);
        // Returning here also skips registering the receiver, which is why onDestroy checks it for
        // null.
        if(_nCheckInVerOut == 0) {
            finish();
            return;
        }

        _bNeedExit = getIntent().getBooleanExtra("NeedExit", false);
        _nFormAccessType = getIntent().getIntExtra("AccessType", 0);
        _bReadOnly = getIntent().getBooleanExtra("ReadOnly", false);
        _GateDBType = getIntent().getIntExtra("GateDBType", 1);
        long lGateHdrID = getIntent().getLongExtra("GateHdrID", 0);
        // GateDB types 1 and 3 read the organisation level to decide whether a check-out is
        // needed, and use the organisation name as title. Any other type needs a check-out, so
        // type 2 sets _bNeedCheckOut true without touching the organisation table.
        if (_GateDBType != 1 && _GateDBType != 3) {
            _bNeedCheckOut = true;
        } else {
            OrgListDB db = new OrgListDB(this);
            OrgListAdapter.OrgListItem orgItem = db.getOrgByOrgID(_lOrgID);
            _bNeedCheckOut = OrgLevelActivity.needCheckOut(orgItem._lOrgLevel);
            if (actionBar != null) actionBar.setTitle(orgItem._szName);
        }
        _listUserInvitor = new ArrayList<UserDB.UserItem>();
        _listGateInvitor = new ArrayList<GateDB.GateInvitor>();
        _lInvDtlID = new ArrayList<Long>();

        clsApp gApp = (clsApp)getApplication();
        gApp.pushActivity(this);
        _visitorCheckInImgList = new ArrayList<VisitorImgItem>();
        _visitorCheckOutImgList = new ArrayList<VisitorImgItem>();
        _visitorVerifyImgList = new ArrayList<VisitorImgItem>();
        _nScreenWidth = Comm.getScreenWidth(this);

        RelativeLayout layoutVisitorCheckOutCamera = (RelativeLayout) findViewById(R.id.layoutVisitorCheckOutCamera);
        RelativeLayout layoutVisitorVerifyCamera = (RelativeLayout) findViewById(R.id.layoutVisitorVerifyCamera);
        RelativeLayout layoutInvitor = (RelativeLayout) findViewById(R.id.layoutInvitor);
        _layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        _layoutButton = (RelativeLayout) findViewById(R.id.layoutButton);
        _layoutSuccess = (RelativeLayout) findViewById(R.id.layoutSuccess);
        _layoutSuccess.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _tvAccessType = (TextView) findViewById(R.id.tvAccessType);
        // For a new entry the label comes from the mode and, when checking in, from the form
        // access type. For an existing record it comes from the record's own access type, which
        // may differ from the extra.
        if(lGateHdrID == 0) { // New Data
            actionBar.setTitle("");
            if(_nCheckInVerOut == 1 ) {
                if(_nFormAccessType == 1) {
                    _tvAccessType.setText(R.string.gate_menu_member_check_in);
                } else if(_nFormAccessType == 2) {
                    _tvAccessType.setText(R.string.gate_menu_visitor_invited_check_in);
                } else if(_nFormAccessType == 4) {
                    _tvAccessType.setText(R.string.gate_menu_visitor_uninvited_check_in);
                } else if(_nFormAccessType == 3) {
                    _tvAccessType.setText(R.string.gate_menu_visitor_need_verify_check_in);
                } else if(_nFormAccessType == 5) {
                    _tvAccessType.setText(R.string.gate_menu_public_visitor_check_in);
                } else if(_nFormAccessType == 6) {
                    _tvAccessType.setText(R.string.gate_menu_visitor_invited_need_verify_check_in);
                }
            } else if(_nCheckInVerOut == 2) {
                _tvAccessType.setText(R.string.gate_menu_check_verify);
            }
            else {
                _tvAccessType.setText(R.string.gate_menu_check_out);
            }
        }
        else {  // Data form db
            GateDB gatedb = new GateDB(GateEnterInfoActivity.this, _GateDBType);
            // The ID is a long, so concatenating it into the query produces only digits.
            String selectQuery = "select * from " + gatedb.getTableName() + " where GateHdrID=" + lGateHdrID + ";";
            List<GateDB.GateItem> gateList = gatedb.getGateList(selectQuery);
            if (gateList.size() != 0) {
                GateDB.GateItem gateItem = gateList.get(0);
                actionBar.setTitle(gateItem._szOrgName);
                if(gateItem._nAccessType == 1) {
                    _tvAccessType.setText(R.string.gate_menu_member_check_in);
                } else if(gateItem._nAccessType == 2) {
                    _tvAccessType.setText(R.string.gate_menu_visitor_invited_check_in);
                } else if(gateItem._nAccessType == 4) {
                    _tvAccessType.setText(R.string.gate_menu_visitor_uninvited_check_in);
                } else if(gateItem._nAccessType == 3) {
                    _tvAccessType.setText(R.string.gate_menu_visitor_need_verify_check_in);
                } else if(gateItem._nAccessType == 5) {
                    _tvAccessType.setText(R.string.gate_menu_public_visitor_check_in);
                } else if(gateItem._nAccessType == 6) {
                    _tvAccessType.setText(R.string.gate_menu_visitor_invited_need_verify_check_in);
                }
            }
        }
        // The success overlay starts hidden. The check-in reply shows it and a tap on it hides it
        // again.
        _layoutSuccess.setVisibility(RelativeLayout.GONE);

        _ivBtnReset = (ImageView)findViewById(R.id.ivBtnReset);
        _ivBtnReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _ivVisitorImg = (ImageView)findViewById(R.id.ivVisitorImg);
        _ivVisitorImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _ivSuccess = (ImageView)findViewById(R.id.ivSuccess);
        // The tick drawable is set as the background so that getBackground can be cast to
        // AnimationDrawable below.
        _ivSuccess.setBackgroundResource(R.drawable.ai_tick_144);
        _ivSuccess.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _aniSuccess = (AnimationDrawable) _ivSuccess.getBackground();

        _ivVisitorImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _ivInvitorSelect = (ImageView)findViewById(R.id.ivInvitorSelect);
        _ivInvitorSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _ivBtnVisitorQR = (ImageView)findViewById(R.id.ivBtnVisitorQR);
        _ivBtnVisitorQR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _ivBtnVisitorCode = (ImageView)findViewById(R.id.ivBtnVisitorCode);
        _ivBtnVisitorCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _ivBtnVisitorRefNum = (ImageView)findViewById(R.id.ivBtnVisitorRefNum);
        _ivBtnVisitorRefNum.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _ivVisitorCheckInCamera = (ImageView)findViewById(R.id.ivVisitorCheckInCamera);
        _ivVisitorCheckInCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _ivVisitorCheckOutCamera = (ImageView)findViewById(R.id.ivVisitorCheckOutCamera);
        _ivVisitorCheckOutCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _ivVisitorVerifyCamera = (ImageView)findViewById(R.id.ivVisitorVerifyCamera);
        _ivVisitorVerifyCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _txtVisitorName = (EditText)findViewById(R.id.txtVisitorName);
        _txtVisitorName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            { }
            @Override
            public void afterTextChanged(Editable s) {
                // The watcher can fire before onCreateOptionsMenu has created the save button, for
                // example when clrForm empties the name during onCreate.
                if (_tvSave == null) {
                    return;
                }
                // The save button follows the name field: blank text hides it, any other text
                // shows it and re-arms saving. Filling the name from a lookup or a loaded record
                // triggers this too, before doLayout adjusts the button again.
                if (s.toString().trim().length() == 0) {
                    _tvSave.setVisibility(View.INVISIBLE);
                }
                else {
                    _tvSave.setVisibility(View.VISIBLE);
                    _bSaving = false;
                }
            }
        });
        _txtVisitorIC = (EditText)findViewById(R.id.txtVisitorIC);
        _txtVisitorRefNum = (EditText)findViewById(R.id.txtVisitorRefNum);
        _txtVisitorPhoneNum = (EditText)findViewById(R.id.txtVisitorPhoneNum);
        _tvVisitorName = (TextView)findViewById(R.id.tvVisitorName);
        _tvVisitorPhoneNum = (TextView)findViewById(R.id.tvVisitorPhoneNum);
        _tvVisitorIC = (TextView)findViewById(R.id.tvVisitorIC);
        _tvVisitorRefNum = (TextView)findViewById(R.id.tvVisitorRefNum);
        _txtCheckInMemo = (EditText)findViewById(R.id.txtCheckInMemo);
        _txtCheckOutMemo = (EditText)findViewById(R.id.txtCheckOutMemo);
        _txtVerifyMemo = (EditText)findViewById(R.id.txtVerifyMemo);
        _vsInvitor = (ScrollView)findViewById(R.id.vsInvitor);
        _txtTitle = (TextView)findViewById(R.id.txtTitle);
        _tvMsg = (TextView)findViewById(R.id.tvMsg);
        _pg = (RelativeLayout)findViewById(R.id.layoutProgress);
        // The progress overlay is stretched over the whole screen so it covers the form while a
        // request is running.
        _pg.getLayoutParams().height = RelativeLayout.LayoutParams.FILL_PARENT;
        _pg.getLayoutParams().width = RelativeLayout.LayoutParams.FILL_PARENT;
        _pg.setVisibility(View.GONE);

        _vslInvitor = (LinearLayout)findViewById(R.id.vslInvitor);
        _hslVisitorCheckIn = (LinearLayout)findViewById(R.id.hslVisitorCheckIn);
        _hslVisitorCheckOut = (LinearLayout)findViewById(R.id.hslVisitorCheckOut);
        _hslVisitorVerify = (LinearLayout)findViewById(R.id.hslVisitorVerify);

        // Evaluates as (no check-out needed and check-out mode) or NeedExit; either hides the
        // button bar. For example NeedExit alone hides it in check-in mode.
        if (!_bNeedCheckOut && _nCheckInVerOut == 3 || _bNeedExit) {
            _layoutButton.setVisibility(View.GONE);
        }
        // Check-in hides the reference lookup, the verify part and the check-out part, and keeps
        // inviter controls by access type. Members (type 1) get labels instead of input fields,
        // since their details come from the lookup.
        if (_nCheckInVerOut == 1) {
            _ivBtnVisitorRefNum.setVisibility(View.INVISIBLE);
            layoutVisitorVerifyCamera.setVisibility(RelativeLayout.GONE);
            _txtVerifyMemo.setVisibility(RelativeLayout.GONE);
            layoutVisitorCheckOutCamera.setVisibility(RelativeLayout.GONE);
            _txtCheckOutMemo.setVisibility(EditText.GONE);
            if(_nFormAccessType == 1) {
                layoutInvitor.setVisibility(RelativeLayout.GONE);
            } else if(_nFormAccessType == 2) {
                _ivInvitorSelect.setVisibility(View.GONE);
            } else if(_nFormAccessType == 3) {
                layoutInvitor.setVisibility(RelativeLayout.GONE);
            } else if(_nFormAccessType == 4) {
                layoutInvitor.setVisibility(RelativeLayout.VISIBLE);
            } else if(_nFormAccessType == 5) {
                layoutInvitor.setVisibility(RelativeLayout.GONE);
            } else if(_nFormAccessType == 6) {
                _ivInvitorSelect.setVisibility(View.GONE);
            }
            if(_nFormAccessType == 1) {
                _txtVisitorName.setVisibility(EditText.INVISIBLE);
                _txtVisitorPhoneNum.setVisibility(EditText.INVISIBLE);
                _txtVisitorIC.setVisibility(EditText.INVISIBLE);
                _txtVisitorRefNum.setVisibility(EditText.INVISIBLE);
                _tvVisitorName.setVisibility(TextView.VISIBLE);
                _tvVisitorPhoneNum.setVisibility(TextView.VISIBLE);
                _tvVisitorIC.setVisibility(TextView.VISIBLE);
                _tvVisitorRefNum.setVisibility(TextView.VISIBLE);
            }
        }
        else if (_nCheckInVerOut == 2) {
            _txtVisitorName.setVisibility(EditText.INVISIBLE);
            _txtVisitorPhoneNum.setVisibility(EditText.INVISIBLE);
            _txtVisitorIC.setVisibility(EditText.INVISIBLE);
            _txtVisitorRefNum.setVisibility(EditText.INVISIBLE);
            _tvVisitorName.setVisibility(TextView.VISIBLE);
            _tvVisitorPhoneNum.setVisibility(TextView.VISIBLE);
            _tvVisitorIC.setVisibility(TextView.VISIBLE);
            _tvVisitorRefNum.setVisibility(TextView.VISIBLE);
            _txtCheckInMemo.setFocusable(false);
            _txtCheckInMemo.setClickable(false);
            _ivInvitorSelect.setVisibility(View.GONE);
            _ivVisitorCheckInCamera.setVisibility(RelativeLayout.GONE);
            _txtCheckOutMemo.setVisibility(EditText.GONE);
            layoutVisitorCheckOutCamera.setVisibility(RelativeLayout.GONE);
        }
        else if (_nCheckInVerOut == 3) {
            _txtVisitorName.setVisibility(EditText.INVISIBLE);
            _txtVisitorPhoneNum.setVisibility(EditText.INVISIBLE);
            _txtVisitorIC.setVisibility(EditText.INVISIBLE);
            _txtVisitorRefNum.setVisibility(EditText.INVISIBLE);
            _tvVisitorName.setVisibility(TextView.VISIBLE);
            _tvVisitorPhoneNum.setVisibility(TextView.VISIBLE);
            _tvVisitorIC.setVisibility(TextView.VISIBLE);
            _tvVisitorRefNum.setVisibility(TextView.VISIBLE);
            _txtCheckInMemo.setFocusable(false);
            _txtCheckInMemo.setClickable(false);
            _ivInvitorSelect.setVisibility(View.GONE);
            _ivVisitorCheckInCamera.setVisibility(RelativeLayout.GONE);
            _ivVisitorVerifyCamera.setVisibility(RelativeLayout.GONE);
            _txtVerifyMemo.setFocusable(false);
            _txtVerifyMemo.setClickable(false);
        }

        // clrForm runs before _lGateHdrID is set, so the form starts empty and any record is
        // loaded later from onCreateOptionsMenu.
        clrForm();
        _lGateHdrID = lGateHdrID;
        _broadcastReceiverDBUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent){
                OrgListDB db = new OrgListDB(context);
                if(!db.isGuardExist(_lOrgID)){
                    finish();
                }
            }
        };

        registerReceiver(_broadcastReceiverDBUpdate, new IntentFilter("TOKEN_BROADCAST_UPDATE_DB_ORG"));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_gate_check_in_out, menu);

        MenuItem menuItem;
        menuItem = menu.findItem(R.id.action_save);
        View actionViewSave = menuItem.getActionView();
        _tvSave = (TextView)actionViewSave.findViewById(R.id.tvSave);
        if (_nCheckInVerOut == CHECK_IN) {
            _tvSave.setText(getResources().getString(R.string.gate_button_check_in));
        } else if (_nCheckInVerOut == CHECK_VERIFY) {
            _tvSave.setText(getResources().getString(R.string.gate_button_verify));
        } else {
            _tvSave.setText(getResources().getString(R.string.gate_button_check_out));
        }
        _tvSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });

        long lGateHdrID = _lGateHdrID;
        if (lGateHdrID > 0) {
            // Passing false lets a record that is missing from the local table be fetched from the
            // server once.
            loadCheckInInvitationFromDB(lGateHdrID, false);
        } else {
            _tvSave.setVisibility(View.INVISIBLE);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
        } else if (id == android.R.id.home) {
           finish();
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Registers this screen as the application's current activity while it is visible; onPause
        // clears the registration.
        super.onResume();
        clsApp gApp = (clsApp)getApplication();
        gApp.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        clsApp gApp = (clsApp)getApplication();
        gApp.clearCurrentActivity(this, false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pops this screen from the application's activity stack and drops the receiver. The
        // receiver is null only when onCreate finished early.
        clsApp gApp = (clsApp)getApplication();
        gApp.popActivity(this);
        if(_broadcastReceiverDBUpdate !=  null) unregisterReceiver(_broadcastReceiverDBUpdate);
        super.onDestroy();
    }

    /**
     * Adjusts the form after data is loaded. First it shows the inviter area, reference number and
     * verify section that the access type uses, then it collapses an empty message, locks the
     * visitor fields outside check-in and picks the editing state. A stored record shows labels
     * and allows saving only while open, unfinished and not read-only. An identified user shows
     * editable fields. With neither, the fields follow the access type and saving stays hidden.
     */
    private void doLayout(int nAccessType, GateDB.GateItem gateItem, UserDB.UserItem userVisitor) {
        RelativeLayout layoutVisitorCheckOutCamera = (RelativeLayout) findViewById(R.id.layoutVisitorCheckOutCamera);
        RelativeLayout layoutVisitorCheckInCamera = (RelativeLayout) findViewById(R.id.layoutVisitorCheckInCamera);
        RelativeLayout layoutVisitorVerifyCamera = (RelativeLayout) findViewById(R.id.layoutVisitorVerifyCamera);
        RelativeLayout layoutInvitor = (RelativeLayout) findViewById(R.id.layoutInvitor);
        if (nAccessType == 1) {
            layoutInvitor.setVisibility(RelativeLayout.GONE);
            _txtVisitorRefNum.setVisibility(EditText.GONE);
            layoutVisitorVerifyCamera.setVisibility(RelativeLayout.GONE);
            _txtVerifyMemo.setVisibility(RelativeLayout.GONE);
        }
        else if (nAccessType == 2) {
            _txtVisitorRefNum.setVisibility(EditText.GONE);
            layoutInvitor.setVisibility(RelativeLayout.VISIBLE);
            _ivInvitorSelect.setVisibility(ImageView.INVISIBLE);
            layoutVisitorVerifyCamera.setVisibility(RelativeLayout.GONE);
            _txtVerifyMemo.setVisibility(RelativeLayout.GONE);
        }
        else if (nAccessType == 3) {
            _txtVisitorRefNum.setVisibility(EditText.VISIBLE);
            layoutVisitorVerifyCamera.setVisibility(RelativeLayout.VISIBLE);
            _txtVerifyMemo.setVisibility(EditText.VISIBLE);
            if(_nCheckInVerOut == 1) {
                layoutInvitor.setVisibility(RelativeLayout.GONE);
            }
            else if(_nCheckInVerOut == 2 ){
                _ivInvitorSelect.setVisibility(ImageView.VISIBLE);

            }
            else {
                _ivInvitorSelect.setVisibility(ImageView.VISIBLE);
            }

        }

        else if (nAccessType == 4) {
            layoutInvitor.setVisibility(RelativeLayout.VISIBLE);
            layoutVisitorVerifyCamera.setVisibility(RelativeLayout.GONE);
            _txtVerifyMemo.setVisibility(RelativeLayout.GONE);
            if(_nCheckInVerOut == 1) {
                _ivInvitorSelect.setVisibility(ImageView.VISIBLE);
            }
            else {
                _ivInvitorSelect.setVisibility(ImageView.INVISIBLE);
            }
        }

        else if (nAccessType == 5) {
            layoutInvitor.setVisibility(RelativeLayout.GONE);
            _txtVisitorRefNum.setVisibility(EditText.VISIBLE);
            layoutVisitorVerifyCamera.setVisibility(RelativeLayout.GONE);
            _txtVerifyMemo.setVisibility(RelativeLayout.GONE);
        }

        else if (nAccessType == 6) {
            _txtVisitorRefNum.setVisibility(EditText.VISIBLE);
            layoutInvitor.setVisibility(RelativeLayout.VISIBLE);
            _ivInvitorSelect.setVisibility(ImageView.INVISIBLE);
            layoutVisitorVerifyCamera.setVisibility(RelativeLayout.VISIBLE);
            _txtVerifyMemo.setVisibility(EditText.VISIBLE);
        }

        // A height of 0 removes an empty message from the layout instead of leaving a blank line.
        if (_tvMsg.getText().length() == 0) {
            _tvMsg.getLayoutParams().height = 0;
        }
        else {
            _tvMsg.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
        if (_nCheckInVerOut == 1) {
            _ivBtnVisitorRefNum.setVisibility(View.INVISIBLE);

        }
        else {
            // Outside check-in the visitor details come from the record and cannot be edited.
            _txtVisitorName.setFocusable(false);
            _txtVisitorName.setClickable(false);
            _txtVisitorPhoneNum.setFocusable(false);
            _txtVisitorPhoneNum.setClickable(false);
            _txtVisitorIC.setFocusable(false);
            _txtVisitorIC.setClickable(false);
            _txtVisitorRefNum.setFocusable(false);
            _txtVisitorRefNum.setClickable(false);
        }
        if (gateItem != null) {
            _txtVisitorName.setVisibility(EditText.INVISIBLE);
            _txtVisitorPhoneNum.setVisibility(EditText.INVISIBLE);
            _txtVisitorIC.setVisibility(EditText.INVISIBLE);
            _txtVisitorRefNum.setVisibility(EditText.INVISIBLE);
            _tvVisitorName.setVisibility(TextView.VISIBLE);
            _tvVisitorPhoneNum.setVisibility(TextView.VISIBLE);
            _tvVisitorIC.setVisibility(TextView.VISIBLE);
            _tvVisitorRefNum.setVisibility(TextView.VISIBLE);
            _ivInvitorSelect.setVisibility(ImageView.INVISIBLE);

            // An open record (no local check-out time) may be saved unless read-only or finished.
            // Once it is checked out, the action buttons and the check-out camera are removed.
            if (gateItem._lLocalCheckOutTime == 0) {
                if (_bReadOnly) {
                    _ivBtnVisitorQR.setVisibility(ImageView.GONE);
                    _ivBtnVisitorCode.setVisibility(ImageView.GONE);
                    _ivBtnVisitorRefNum.setVisibility(ImageView.GONE);
                    _ivBtnReset.setVisibility(ImageView.GONE);
                    _tvSave.setVisibility(View.INVISIBLE);
                }
                else  if (gateItem._isFinish)
                {
                    _ivBtnVisitorQR.setVisibility(ImageView.GONE);
                    _ivBtnVisitorCode.setVisibility(ImageView.GONE);
                    _ivBtnVisitorRefNum.setVisibility(ImageView.GONE);
                    _ivBtnReset.setVisibility(ImageView.GONE);
                    _tvSave.setVisibility(View.INVISIBLE);
                }
                else {
                    _tvSave.setVisibility(View.VISIBLE);
                    _bSaving = false;
                }
            }
            else {
                _ivBtnVisitorQR.setVisibility(ImageView.GONE);
                _ivBtnVisitorCode.setVisibility(ImageView.GONE);
                _ivBtnVisitorRefNum.setVisibility(ImageView.GONE);
                _ivBtnReset.setVisibility(ImageView.GONE);
                _ivVisitorCheckOutCamera.setVisibility(ImageView.GONE);
                _tvSave.setVisibility(View.INVISIBLE);
            }
        }
        else if (userVisitor != null) {
            // A user found by lookup shows name, IC and reference as editable fields but the phone
            // number as a label, so the number that identified the user stays fixed.
            _txtVisitorName.setVisibility(EditText.VISIBLE);
            _txtVisitorPhoneNum.setVisibility(EditText.INVISIBLE);
            _txtVisitorIC.setVisibility(EditText.VISIBLE);
            _txtVisitorRefNum.setVisibility(EditText.VISIBLE);
            _tvVisitorName.setVisibility(TextView.INVISIBLE);
            _tvVisitorPhoneNum.setVisibility(TextView.VISIBLE);
            _tvVisitorIC.setVisibility(TextView.INVISIBLE);
            _tvVisitorRefNum.setVisibility(TextView.INVISIBLE);
            _ivVisitorImg.setVisibility(ImageView.VISIBLE);
            if (_bReadOnly) {
                _ivBtnVisitorQR.setVisibility(ImageView.GONE);
                _ivBtnVisitorCode.setVisibility(ImageView.GONE);
                _ivBtnVisitorRefNum.setVisibility(ImageView.GONE);
                _ivBtnReset.setVisibility(ImageView.GONE);
                _ivVisitorCheckInCamera.setVisibility(ImageView.GONE);
                _ivVisitorCheckOutCamera.setVisibility(ImageView.GONE);
                _tvSave.setVisibility(View.INVISIBLE);
            }
            else {
                _tvSave.setVisibility(View.VISIBLE);
                _bSaving = false;
            }
        }
        else {
            if (nAccessType == 1) {
                _txtVisitorName.setVisibility(EditText.INVISIBLE);
                _txtVisitorPhoneNum.setVisibility(EditText.INVISIBLE);
                _txtVisitorIC.setVisibility(EditText.INVISIBLE);
                _txtVisitorRefNum.setVisibility(EditText.INVISIBLE);
                _tvVisitorName.setVisibility(TextView.VISIBLE);
                _tvVisitorPhoneNum.setVisibility(TextView.VISIBLE);
                _tvVisitorIC.setVisibility(TextView.VISIBLE);
                _tvVisitorRefNum.setVisibility(TextView.VISIBLE);
            }
            else {
                _txtVisitorName.setVisibility(EditText.VISIBLE);
                _txtVisitorPhoneNum.setVisibility(EditText.VISIBLE);
                _txtVisitorIC.setVisibility(EditText.VISIBLE);
                _txtVisitorRefNum.setVisibility(EditText.VISIBLE);
                _tvVisitorName.setVisibility(TextView.INVISIBLE);
                _tvVisitorPhoneNum.setVisibility(TextView.INVISIBLE);
                _tvVisitorIC.setVisibility(TextView.INVISIBLE);
                _tvVisitorRefNum.setVisibility(TextView.INVISIBLE);
            }
            if (_bReadOnly) {
                _ivBtnVisitorQR.setVisibility(ImageView.GONE);
                _ivBtnVisitorCode.setVisibility(ImageView.GONE);
                _ivBtnVisitorRefNum.setVisibility(ImageView.GONE);
                _ivBtnReset.setVisibility(ImageView.GONE);
                _ivVisitorCheckInCamera.setVisibility(ImageView.GONE);
                _ivVisitorCheckOutCamera.setVisibility(ImageView.GONE);
                _ivVisitorVerifyCamera.setVisibility(ImageView.GONE);
            }
            _ivVisitorImg.setVisibility(ImageView.INVISIBLE);
            _ivVisitorImg.setVisibility(ImageView.INVISIBLE);
            _tvSave.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Single click handler for every button and the success overlay, told apart by comparing the
     * view with the stored fields. A view that matches none of them does nothing.
     */
    public void DoClick(View v) {
        // All three camera buttons start the same camera screen. The returned photos go to the
        // strip of the current mode, not of the button tapped, and request code 22 is handled in
        // onActivityResult.
        if (v == _ivVisitorCheckInCamera || v == _ivVisitorCheckOutCamera || v == _ivVisitorVerifyCamera) {
            // take pictures
            Intent intent = new Intent(GateEnterInfoActivity.this, CameraVideoActivity.class);
            intent.putExtra("NeedRetry", false);
            intent.putExtra("PictureOnly", true);
            intent.putExtra("MaxPictureCount", 10);
            intent.putExtra("StartCamFrontBack", 1);
            startActivityForResult(intent, 22);
        }
        else if (v == _tvSave) {
            // A second tap while a save is running is ignored. Each failing path below restores
            // the button and clears the flag so the guard can try again.
            if (_bSaving) {
                return;
            }
            _bSaving = true;
            // SaveCheckIn(false) first checks a typed reference number with the server when one is
            // given. A true result then only means a request started, and the reply finishes the
            // save.
            if (_nCheckInVerOut == 1) {
                _tvSave.setVisibility(View.INVISIBLE);
                if (!SaveCheckIn(false)) {
                    _tvSave.setVisibility(View.VISIBLE);
                    _bSaving = false;
                    return;
                }
            }
            else if (_nCheckInVerOut == 2) {
                _tvSave.setVisibility(View.INVISIBLE);
                if (!SaveCheckVerify()) {
                    _tvSave.setVisibility(View.VISIBLE);
                    _bSaving = false;
                    return;
                }
            }
            else {
                // Check-out hides the button at once. The question below is asked for type 3 when
                // no inviter is listed, and for type 6 when at most one is listed, so type 6 needs
                // two listed people to skip it.
                _tvSave.setVisibility(View.INVISIBLE);
                // not verified yet: ask before checking out
                if (_gateItem._nAccessType == 3 && _listUserInvitor.size() == 0
                    || _gateItem._nAccessType == 6 && _listUserInvitor.size() <= 1) {
                    // Answering yes runs the check-out; answering no, or a check-out that fails to
                    // start, brings the save button back.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    if (!SaveCheckOut()) {
                                        _tvSave.setVisibility(View.VISIBLE);
                                        _bSaving = false;
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    _tvSave.setVisibility(View.VISIBLE);
                                    _bSaving = false;
                                    break;
                            }
                        }
                    };
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.gate_verify_warning)
                        .setMessage(R.string.gate_verify_not_verify)
                        .setPositiveButton(R.string.button_yes, listener)
                        .setNegativeButton(R.string.button_no, listener)
                        .show();
                }
                else if (!SaveCheckOut()) {
                    _tvSave.setVisibility(View.VISIBLE);
                    _bSaving = false;
                    return;
                }
            }
        }
        else if (v == _ivBtnVisitorQR) {
            // Clearing _dlgDialog makes replies to the scan report through toasts or the screen
            // instead of a dialog that is no longer shown.
            _dlgDialog = null;
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            // The scanner returns the raw code as the Barcode extra, which onActivityResult checks
            // under RC_BARCODE_CAPTURE.
            intent.putExtra("OrgID", _lOrgID);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            intent.putExtra("GateAutoScan", false);
            intent.putExtra("GateManualScan", true);
            startActivityForResult(intent, RC_BARCODE_CAPTURE);
        }
        else if (v == _ivBtnVisitorCode) {
            String szTitle = "";
            // Builds the code-entry dialog. Its title names the expected input for the access
            // type, and type 0 uses the invitation-code wording.
            _viewDialog = LayoutInflater.from(_Me).inflate(R.layout.dialog_org_grp_add_from_phone_number, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_Me);
            alertDialogBuilder.setView(_viewDialog);
            final EditText userInput = (EditText) _viewDialog.findViewById(R.id.editTextDialogUserInput);
            userInput.setInputType(InputType.TYPE_CLASS_TEXT);
            TextView tvTitle = (TextView) _viewDialog.findViewById(R.id.tvTitle);
            TextView tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
            tvErrMsg.setVisibility(TextView.GONE);
            ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
            pgWait.setVisibility(View.GONE);
            if (_nFormAccessType == 1) {
                szTitle = getResources().getString(R.string.gate_member_phone_num_keyin);
            } else if (_nFormAccessType == 3) {
                szTitle = getResources().getString(R.string.gate_visitor_phone_num_keyin);
            } else if (_nFormAccessType == 4) {
                szTitle = getResources().getString(R.string.gate_visitor_phone_num_keyin);
            } else if (_nFormAccessType == 2) {
                szTitle = getResources().getString(R.string.gate_visitor_phone_num_invite_code_keyin);
            } else if (_nFormAccessType == 5) {
                szTitle = getResources().getString(R.string.gate_visitor_phone_num_keyin);
            } else if (_nFormAccessType == 6) {
                szTitle = getResources().getString(R.string.gate_visitor_phone_num_invite_code_keyin);
            } else if (_nFormAccessType == 0) {
                szTitle = getResources().getString(R.string.gate_visitor_phone_num_invite_code_keyin);
            }
            tvTitle.setText(szTitle);
            alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.dialog_msg_ok), new DialogInterface.OnClickListener() {
                    // Left empty: the real OK handler is attached in onShow, because a handler set
                    // through the builder closes the dialog before the input can be checked.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialog_msg_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            _dlgDialog = alertDialogBuilder.create();
            // Replacing the OK button's listener after the dialog is shown keeps the dialog open
            // on invalid input and while a request runs; it closes only when a reply or a success
            // path cancels it.
            _dlgDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String szRet = "";
                            clsApp gApp = (clsApp)getApplication();
                            String szPhoneNum = userInput.getText().toString().trim();
                            // Every input must first reach the application's minimum length. At
                            // check-in, invitation types 2 and 6 then need at least 6 characters,
                            // while other types reject any letter, so a code containing letters
                            // can pass only for types 2 and 6.
                            if (szPhoneNum.length() < gApp.PNONE_NUM_SCH_MIN_LENGHT) {
                                userInput.setError(String.format(getResources().getString(R.string.user_phone_sch_err_min_lenght), gApp.PNONE_NUM_SCH_MIN_LENGHT));
                                return;
                            }
                            if (_nCheckInVerOut == CHECK_IN) {
                                if (_nFormAccessType == 2 || _nFormAccessType == 6) {
                                    if (szPhoneNum.length() < 6) {
                                        userInput.setError(String.format(getResources().getString(R.string.gate_error_invalid_invite_code)));
                                        return;
                                    }
                                } else {
                                    if (szPhoneNum.length() < gApp.PNONE_NUM_SCH_MIN_LENGHT) {
                                        userInput.setError(String.format(getResources().getString(R.string.user_phone_sch_err_min_lenght), gApp.PNONE_NUM_SCH_MIN_LENGHT));
                                        return;
                                    }
                                    if (szPhoneNum.matches(".*[a-zA-Z].*")) {
                                        userInput.setError(String.format(getResources().getString(R.string.gate_phone_num_err)));
                                        return;
                                    }
                                }

                                // Types 3, 4 and 5 ask the server for the user and open check-ins
                                // by phone. "Download" means the request is running, so the
                                // spinner shows and both buttons lock until the GetCheckInCount
                                // reply re-enables them or closes the dialog.
                                if (_nFormAccessType == 3 || _nFormAccessType == 4 || _nFormAccessType == 5) {
                                    szRet = GetVisitorByPhoneNum(szPhoneNum);
                                    if (szRet.equals("Download")) {
                                        ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                                        pgWait.setVisibility(View.VISIBLE);
                                        _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                        _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                                    }
                                    else if (szRet.length() > 0) {
                                        userInput.setError(szRet);
                                    }
                                } else if (_nFormAccessType == 2 || _nFormAccessType == 6) {
                                    szRet = GetInviteByCodeFromSvr(szPhoneNum, _nFormAccessType);
                                    if (szRet.length() == 0) {
                                        ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                                        pgWait.setVisibility(View.VISIBLE);
                                        _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                        _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                                    } else {
                                        TextView tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
                                        tvErrMsg.setText(szRet);
                                        tvErrMsg.setVisibility(TextView.VISIBLE);
                                    }
                                } else if (_nFormAccessType == 1) {
                                    OrgGpListDB orgGpListDB = new OrgGpListDB(_Me);
                                    OrgGpListAdapter.OrgGpListItem orgGpListItem = orgGpListDB.getMemberByPhone(_lOrgID, szPhoneNum);
                                    if (orgGpListItem == null) {
                                        TextView tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
                                        tvErrMsg.setText(R.string.gate_error_not_member);
                                        tvErrMsg.setVisibility(TextView.VISIBLE);
                                    } else {
                                        IsGateMemberCheckIn(szPhoneNum, 6);
                                    }
                                }
                            } else { // check verify / check out
                                szRet = GetCheckInFromDBOrSvr(szPhoneNum, 0, 0);
                                if (szRet.equals("Success")) {
                                    _dlgDialog.cancel();
                                } else if (szRet.equals("Download")) {
                                    ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                                    pgWait.setVisibility(View.VISIBLE);
                                    _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                    _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                                } else if (szRet.length() > 0) {
                                    userInput.setError(szRet);
                                }
                            }
                        }
                    });
                }
            });
            _dlgDialog.show();
        }
        else if (v == _ivBtnVisitorRefNum) {
            String szTitle = "";
            // Reference-number dialog. At check-in its OK handler does nothing, since only verify
            // and check-out look records up by reference; the lookup sends code type 7 with the
            // trimmed text unchanged.
            _viewDialog = LayoutInflater.from(_Me).inflate(R.layout.dialog_gate_enter_info_visitor_code, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_Me);
            alertDialogBuilder.setView(_viewDialog);
            final EditText userInput = (EditText) _viewDialog.findViewById(R.id.editTextDialogUserInput);
            userInput.setInputType(InputType.TYPE_CLASS_TEXT);
            TextView tvTitle = (TextView) _viewDialog.findViewById(R.id.tvTitle);
            TextView tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
            tvErrMsg.setVisibility(TextView.GONE);
            ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
            pgWait.setVisibility(View.GONE);

            szTitle = getString(R.string.gate_visitor_ref_num_keyin);
            tvTitle.setText(szTitle);
            alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.dialog_msg_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialog_msg_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            _dlgDialog = alertDialogBuilder.create();
            _dlgDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String szRet = "";
                            clsApp gApp = (clsApp)getApplication();
                            String szRefNum = userInput.getText().toString().trim();
                            // Only emptiness is checked here; any other text goes to the server as
                            // typed apart from trimming.
                            if (szRefNum.length() == 0 ) {
                                userInput.setError(String.format(getResources().getString(R.string.gate_ref_number_cannot_empty)));
                                return;
                            }

                            if (_nCheckInVerOut != CHECK_IN) { // check verify / check out
                                szRet = GetCheckInFromDBOrSvr(szRefNum, _nFormAccessType, 7);
                                if (szRet.equals("Success")) {
                                    _dlgDialog.cancel();
                                } else if (szRet.equals("Download")) {
                                    ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                                    pgWait.setVisibility(View.VISIBLE);
                                    _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                    _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                                } else if (szRet.length() > 0) {
                                    userInput.setError(szRet);
                                }
                            }
                        }
                    });
                }
            });
            _dlgDialog.show();
        }
        else if (v == _ivBtnReset) {
            // Reset clears all inputs, the inviter lists, the photos and the loaded record.
            clrForm();
        }
        else if (v == _ivVisitorImg) {
            return;
        }
        else if (v == _ivInvitorSelect) {
            clsApp gApp = (clsApp)getApplication();
            // Cleared so that a result without a fresh pick cannot reuse a member chosen earlier.
            gApp._orgGpItemPassing = null;
            Intent intent = new Intent(this, GateSelectMemberActivity.class);
            intent.putExtra("OrgID", _lOrgID);
            startActivityForResult(intent, RC_GATE_SEL_INVITOR);
        }
        else if (v == _layoutSuccess || v == _ivSuccess) {
            // Dismissing the success overlay stops the tick animation, empties the form for the
            // next person and re-enables the up button that the save disabled.
            _layoutSuccess.setVisibility(RelativeLayout.GONE);
            _aniSuccess.stop();
            clrForm();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    /**
     * Opens the full-screen image viewer on the tapped photo. The whole list is handed over
     * through the application object and the position through the ImageIndex extra; a view not
     * found in the list opens the viewer at index 0.
     */
    public void DoClickVisitorImage(View v, List<VisitorImgItem> visitorImgList) {
        clsApp gApp = (clsApp)getApplication();
        gApp._lstViewPagerImgItem = visitorImgList;
        int nIndex = 0;
        for (int i = 0; i < visitorImgList.size(); i++) {
            if (visitorImgList.get(i)._iv == v) {
                nIndex = i;
                break;
            }
        }
        Intent intent = new Intent(GateEnterInfoActivity.this, ViewPagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("ImageIndex", nIndex);
        intent.putExtras(bundle);
        startActivityForResult(intent, 24);
    }
    /**
     * Deletes a photo on long press. It removes the view from the strip, deletes the file named in
     * _szCSFile and drops the matching list entry, returning true so the press counts as handled;
     * false means the view was not in that strip.
     */
    public boolean DoLongClickVisitorImage(View v, List<VisitorImgItem> visitorCheckInImgList, LinearLayout hslVisitorCheckIn) {
        for (int i = 0; i < hslVisitorCheckIn.getChildCount(); i++) {
            View viewImg = hslVisitorCheckIn.getChildAt(i);
            if (viewImg instanceof ImageView) {
                if (v == viewImg) {
                    hslVisitorCheckIn.removeView(v);
                    for (int j = 0; j < visitorCheckInImgList.size(); j++) {
                        if (v == visitorCheckInImgList.get(j)._iv) {
                            File file = new File(visitorCheckInImgList.get(j)._szCSFile);
                            file.delete();
                            visitorCheckInImgList.remove(j);
                            break;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    public boolean ClearAllVisitorImage() {
        // Children are walked from the end so removing one does not shift the index of those still
        // to visit. Unlike a long press, no files are deleted here.
        for (int i = _hslVisitorCheckIn.getChildCount() - 1; i >= 0; i--) {
            View viewImg = _hslVisitorCheckIn.getChildAt(i);
            if (viewImg instanceof ImageView) {
                    _hslVisitorCheckIn.removeView(viewImg);
                    for (int j = 0; j < _visitorCheckInImgList.size(); j++) {
                        if (viewImg == _visitorCheckInImgList.get(j)._iv) {
                            _visitorCheckInImgList.remove(j);
                            break;
                        }
                    }
            }
        }
        for (int i = _hslVisitorCheckOut.getChildCount() - 1; i >= 0; i--) {
            View viewImg = _hslVisitorCheckOut.getChildAt(i);
            if (viewImg instanceof ImageView) {
                _hslVisitorCheckOut.removeView(viewImg);
                for (int j = 0; j < _visitorCheckOutImgList.size(); j++) {
                    if (viewImg == _visitorCheckOutImgList.get(j)._iv) {
                        _visitorCheckOutImgList.remove(j);
                        break;
                    }
                }
            }
        }

        for (int i = _hslVisitorVerify.getChildCount() - 1; i >= 0; i--) {
            View viewImg = _hslVisitorVerify.getChildAt(i);
            if (viewImg instanceof ImageView) {
                _hslVisitorVerify.removeView(viewImg);
                for (int j = 0; j < _visitorVerifyImgList.size(); j++) {
                    if (viewImg == _visitorVerifyImgList.get(j)._iv) {
                        _visitorVerifyImgList.remove(j);
                        break;
                    }
                }
            }
        }
        return false;
    }

    public boolean ClearAllInvitorImage() {
        // Removes every inviter row that subDispInvitor added.
        _vslInvitor.removeAllViews();
        return false;
    }

    /**
     * Checks the phone number again, then posts it with code type 6 to Gate/GetCheckInCount. It
     * returns an error text to show, or "Download" once the request has started; the reply arrives
     * under the name GetCheckInCount.
     */
    private String GetVisitorByPhoneNum(String szPhoneNum) {
        if (szPhoneNum.length() < clsApp.PNONE_NUM_SCH_MIN_LENGHT) {
            return String.format(getResources().getString(R.string.user_phone_sch_err_min_lenght), clsApp.PNONE_NUM_SCH_MIN_LENGHT);
        }
        if (szPhoneNum.matches(".*[a-zA-Z].*")) {
            return getResources().getString(R.string.gate_phone_num_err);
        }
        JSONObject postDataParams = null;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_Code, szPhoneNum);
            postDataParams.put(JK.JK_CodeType, 6);
        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
        }
        String szLastConnURL = "Gate/GetCheckInCount";
        String szLastConnName = "GetCheckInCount";
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        clsApp gApp = (clsApp)getApplication();
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            return gApp._httpURLCtrl._szErr;
        }
        return "Download";
    }
    /**
     * Posts a typed invitation code or phone number to Gate/GetInvListNow, whose reply is handled
     * by loadSvrCheckInInvitation. It returns "" once the request has started, otherwise an error
     * text for the dialog.
     */
    private String GetInviteByCodeFromSvr(String szCode, int nAccessType) {
        if (_nCheckInVerOut == CHECK_OUT) {
            Toast.makeText(this, "Error, only check out", Toast.LENGTH_LONG).show();
            return "Error";
        }

        JSONObject postDataParams = null;
        int nCodeType = 0;
        // A code with any letter is sent as type 2, while digits only are sent as type 6 and
        // remembered as the visitor's phone, so "123456" becomes type 6. Other access types send
        // type 0.
        if(nAccessType == 2 || _nFormAccessType == 6) {
             if(szCode.matches(".*[a-zA-Z].*")) {
                nCodeType = 2;
             }
             else {
                nCodeType = 6;
                _szBufferPhoneNumber = szCode;
             }
        }
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_Code, szCode);
            postDataParams.put(JK.JK_CodeType, nCodeType);

        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
        }
        String szLastConnURL = "Gate/GetInvListNow";
        String szLastConnName = "GetInvListNow";
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        clsApp gApp = (clsApp)getApplication();
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            return gApp._httpURLCtrl._szErr;
        }
        return "";
    }
    private String GetCheckInFromDBOrSvr(String szCode, int nAccessType, int nCodeType) {
        // Only verify and check-out look up existing check-ins; check-in mode is refused with a
        // toast.
        if (_nCheckInVerOut == CHECK_IN) {
            Toast.makeText(this, "Error, only check out", Toast.LENGTH_LONG).show();
            return "Error";
        }

        // Type 7 is a reference number and is sent as is. Otherwise letters select type 2 and
        // digits select type 6, which is a phone lookup. The result is "Download" once the request
        // has started, because the answer arrives in onHttpURLCtrlListener, and "" when it could
        // not start.
        if(nCodeType == 7) {
                // The chosen type is stored before the request so that a later check-out reports
                // how the record was found.
                _nCodeOutType = nCodeType;
                return GetCheckInByCode(szCode, 7) ? "Download" : "";
        }
        else if(szCode.matches(".*[a-zA-Z].*")) {
            _nCodeOutType = 2;
            return GetCheckInByCode(szCode, 2) ? "Download" : "";
        }
        else {
            _nCodeOutType = 6;
            _szBufferPhoneNumber = szCode;
            return GetCheckInByCode(szCode, 6) ? "Download" : "";
        }
    }

    /**
     * Posts the code and its type to Gate/GetCheckInByCode; the reply lists matching gate records
     * and is handled under that name in onHttpURLCtrlListener. Returns false after a toast when
     * the request could not start.
     */
    private boolean GetCheckInByCode(String szCode, int nCodeType) {
        JSONObject postDataParams = null;
        _nDownloadType = nCodeType;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_Code, szCode);
            postDataParams.put(JK.JK_CodeType, nCodeType);

        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
        }
        String szLastConnURL = "Gate/GetCheckInByCode";
        String szLastConnName = "GetCheckInByCode";
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        clsApp gApp = (clsApp)getApplication();
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
    /**
     * Asks Gate/IsGateMemberCheckIn whether the code belongs to a member and how many open
     * check-ins they have; loadMemberInfo handles the reply. A typed phone number uses code type 6
     * and a scanned code type 4.
     */
    private boolean IsGateMemberCheckIn(String szCode, int nCodeType) {
        JSONObject postDataParams = null;
        _nDownloadType = nCodeType;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_Code, szCode);
            postDataParams.put(JK.JK_CodeType, nCodeType);

        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
        }
        String szLastConnURL = "Gate/IsGateMemberCheckIn";
        String szLastConnName = "IsGateMemberCheckIn";
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        clsApp gApp = (clsApp)getApplication();
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Puts the visitor details into both the input fields and the labels, so whichever set
     * doLayout left visible shows them. A non-empty picture token starts a download into the
     * profile directory; otherwise a placeholder picture is shown.
     */
    private void dispVisitor(String szVisitorTNFileToken, String szVisitorName, String szVisitorPhoneNum, String szVisitorIC, String szVisitorRefNum) {

        // Read-only hides the inputs and leaves the labels as they are. Otherwise labels are shown
        // for members (type 1) and hidden for the other types.
        if (_bReadOnly) {
            _txtVisitorPhoneNum.setVisibility(EditText.INVISIBLE);
            _txtVisitorName.setVisibility(EditText.INVISIBLE);
            _txtVisitorIC.setVisibility(EditText.INVISIBLE);
            _txtVisitorRefNum.setVisibility(EditText.INVISIBLE);
        }
        else {
            if (_nFormAccessType == 1) {
                _tvVisitorName.setVisibility(TextView.VISIBLE);
                _tvVisitorPhoneNum.setVisibility(TextView.VISIBLE);
                _tvVisitorIC.setVisibility(TextView.VISIBLE);
                _tvVisitorRefNum.setVisibility(TextView.VISIBLE);
            }
            else {
                _tvVisitorPhoneNum.setVisibility(TextView.INVISIBLE);
                _tvVisitorName.setVisibility(TextView.INVISIBLE);
                _tvVisitorIC.setVisibility(TextView.INVISIBLE);
                _tvVisitorRefNum.setVisibility(TextView.INVISIBLE);
            }
        }
        _txtVisitorPhoneNum.setText(szVisitorPhoneNum);
        _tvVisitorPhoneNum.setText(szVisitorPhoneNum);
        _txtVisitorName.setText(szVisitorName);
        _tvVisitorName.setText(szVisitorName);
        _txtVisitorIC.setText(szVisitorIC);
        _tvVisitorIC.setText(szVisitorIC);
        _txtVisitorRefNum.setText(szVisitorRefNum);
        _tvVisitorRefNum.setText(szVisitorRefNum);
        String szFile = szVisitorTNFileToken;
        if (szFile.length() > 0) {
            clsApp gApp = (clsApp)getApplication();
            gApp._downloadImgCtl.addDownload(szFile, Storage.getProfileDir(this), _ivVisitorImg, true);
            _ivVisitorImg.setVisibility(ImageView.VISIBLE);

        }
        else {
            _ivVisitorImg.setVisibility(ImageView.VISIBLE);
            _ivVisitorImg.setImageResource(R.drawable.ic_no_user);
        }
    }
    /**
     * Prefers the name stored in the group entry and falls back to the user record when that name
     * is empty.
     */
    private String getUserName(OrgGpListAdapter.OrgGpListItem gpItem, UserDB.UserItem userItem) {
        if (gpItem._userItem._szUserName.length() == 0) {
            return userItem._szUserName;
        }
        return gpItem._userItem._szUserName;
    }
    /**
     * Sends the verify step for the loaded record: new verify photos, the verify memo and the
     * GateHdrID under a fresh send reference. It returns true once a request has started, leaving
     * the form locked until the GateCheckIn reply, and false after a toast or a JSON error.
     */
    private boolean SaveCheckVerify() {
        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<JSONFile.JSONFileItem>();
        for (int i = 0; i < _visitorVerifyImgList.size(); i++) {
            if (_visitorVerifyImgList.get(i)._szTNPath == null) { // images loaded from the server are not sent again
                // Numbers use the position in the whole list, so skipped server images leave gaps.
                // With one loaded image followed by two new photos, the uploads are numbered 2 and
                // 3.
                jsonFileList.add(JSONFile.CreateJSONFileItem(
                    9, i+1,
                    _visitorVerifyImgList.get(i)._szTNFile,
                    _visitorVerifyImgList.get(i)._szFSFile,
                    _visitorVerifyImgList.get(i)._szCSFile));
            }
        }

        JSONObject postDataParams;
        postDataParams = new JSONObject();
        long lSendRefID = 0;
        try {
            lSendRefID = Comm.getUniqueNumber(this);
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_GateHdrID, _lGateHdrID);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_CheckVerifyMemo, _txtVerifyMemo.getText().toString().trim());
        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }

        // Without new photos the payload goes straight to Gate/CheckVerify. With photos, a
        // Common/SaveFile upload goes first and SaveFileRet later posts the kept payload to the
        // same endpoint in verify mode.
        String szJSONFileItem = "";
        if (jsonFileList.size() > 0) {
            szJSONFileItem = JSONFile.JSONFileItemToString(this, jsonFileList);
        }

        _postDataParams = postDataParams;
        clsApp gApp = (clsApp)getApplication();
        String szLastConnURL;
        String szLastConnName;
        if (szJSONFileItem.length() == 0) {
            szLastConnURL = "Gate/CheckVerify";
            szLastConnName = "GateCheckIn";
            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
            httpURLItem._lKey = lSendRefID;
            if (!gApp._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(gApp, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                return false;
            }
        }else {
            try {
                postDataParams = new JSONObject();
                Comm.putStandardDataParams(this, postDataParams);
                postDataParams.put(JK.JK_SendRefID,  lSendRefID);
                postDataParams.put(JK.JK_FileCount,  JSONFile.fileCount(jsonFileList));
            } catch (JSONException e) {
                Log.d("------", e.toString());
                e.printStackTrace();
                return false;
            }
            szLastConnURL = "Common/SaveFile";
            szLastConnName = "GateCheckIn_File";
            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams, jsonFileList);
            httpURLItem._lKey = lSendRefID;
            if (!((clsApp) this.getApplication())._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(this, ((clsApp) this.getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        // Locks the form with no save button, the progress overlay up and no way back until a
        // reply arrives.
        _tvSave.setVisibility(View.INVISIBLE);
        _pg.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        return true;
    }
    /**
     * Sends the check-out of the loaded record, and getSendStatus decides the base. A record never
     * sent (status 1) resends its stored check-in payload and images to Gate/CheckIn with the
     * check-out fields added. An open sent record (status 2) gets a fresh send reference and goes
     * to Gate/CheckOut.
     */
    private boolean SaveCheckOut() {
        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<JSONFile.JSONFileItem>();
        for (int i = 0; i < _visitorCheckOutImgList.size(); i++) {
            jsonFileList.add(JSONFile.CreateJSONFileItem(
                7, i+1,
                _visitorCheckOutImgList.get(i)._szTNFile,
                _visitorCheckOutImgList.get(i)._szFSFile,
                _visitorCheckOutImgList.get(i)._szCSFile));
        }
        JSONObject postDataParams = new JSONObject();
        long lSendRefID = 0;
        int nSendStatus = getSendStatus(_gateItem);
        try {
            if (nSendStatus == 0) {
                Log.e("","");
            } else if (nSendStatus == 1) {
                lSendRefID = _gateItem._lSendRefID;
                    // The stored JSON text becomes the payload, so the check-out fields below are
                    // added on top of the original check-in data.
                    postDataParams = new JSONObject(_gateItem._szJsonSendData);
                if (_gateItem._szJsonSendImg.length() > 0) {
                    // Images saved with the unsent check-in are appended after the new check-out
                    // photos, so both go up in one upload.
                    jsonFileList.addAll(JSONFile.JSONFileItemFromString(this, _gateItem._szJsonSendImg));
                }
            } else if (nSendStatus == 2) {
                // not checked out yet
                lSendRefID = Comm.getUniqueNumber(this);
                postDataParams = new JSONObject();
            } else if (nSendStatus == 3) {
                Log.e("","");
            } else if (nSendStatus == 4) {
                Log.e("","");
            }
        }catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }

        try {
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            // The current guard's ID records who checked the person out.
            postDataParams.put(JK.JK_CheckOutGuardID, Comm.getMyID(this));
            if (nSendStatus == 2) {
                postDataParams.put(JK.JK_GateHdrID, _lGateHdrID);
            }
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_CheckOutType, _nCodeOutType);
            postDataParams.put(JK.JK_CheckOutMemo, _txtCheckOutMemo.getText().toString().trim());
            // Local time in milliseconds; the server time field is sent as 0.
            postDataParams.put(JK.JK_LocalCheckOutTime, System.currentTimeMillis());
            postDataParams.put(JK.JK_SvrCheckOutTime, 0);
            GPS gps = GPS.sharedInstance(this);
            Location loc = gps.getLastKnownLocation();
            // Without a last known fix the location is sent as 0, 0; otherwise X carries the
            // longitude and Y the latitude.
            if (loc == null) {
                postDataParams.put(JK.JK_CheckOutLocX, 0);
                postDataParams.put(JK.JK_CheckOutLocY, 0);
            } else {
                postDataParams.put(JK.JK_CheckOutLocX, loc.getLongitude());
                postDataParams.put(JK.JK_CheckOutLocY, loc.getLatitude());
            }
            postDataParams.put(JK.JK_IsFinish, true);
        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }

        String szJSONFileItem = "";
        if (jsonFileList.size() > 0) {
            szJSONFileItem = JSONFile.JSONFileItemToString(this, jsonFileList);
        }

        _postDataParams = postDataParams;
        clsApp gApp = (clsApp)getApplication();
        String szLastConnURL;
        String szLastConnName;
        if (szJSONFileItem.length() == 0) {
            if (nSendStatus == 1) {
                szLastConnURL = "Gate/CheckIn";
                szLastConnName = "GateCheckIn";
            } else if (nSendStatus == 2) {
                szLastConnURL = "Gate/CheckOut";
                szLastConnName = "GateCheckIn";
            } else {
                // Statuses 0, 3 and 4 stop here when there are no photos, and the caller then
                // restores the save button.
                return false;
            }

            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
            httpURLItem._lKey = lSendRefID;
            if (!gApp._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(gApp, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            try {
                postDataParams = new JSONObject();
                Comm.putStandardDataParams(this, postDataParams);
                postDataParams.put(JK.JK_SendRefID,  lSendRefID);
                postDataParams.put(JK.JK_FileCount,  JSONFile.fileCount(jsonFileList));
            } catch (JSONException e) {
                Log.d("------", e.toString());
                e.printStackTrace();
            }
            szLastConnURL = "Common/SaveFile";
            szLastConnName = "GateCheckIn_File";
            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams, jsonFileList);
            httpURLItem._lKey = lSendRefID;
            if (!((clsApp) this.getApplication())._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(this, ((clsApp) this.getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        _tvSave.setVisibility(View.INVISIBLE);
        _pg.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        return true;
    }
    /**
     * Asks Gate/RefNumCheckInList for check-ins that use this reference number. The reply calls
     * SaveCheckIn(true) when the list is empty and marks the reference as in use otherwise.
     * Returns whether the request started.
     */
    public boolean VerifyRefNum(String szVisitorRefNum) {
        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_VisitorRefNum, szVisitorRefNum);
            clsApp gApp = (clsApp)this.getApplication();

            String szLastConnURL;
            String szLastConnName;
            szLastConnURL = "Gate/RefNumCheckInList";
            szLastConnName = "RefNumCheckInList";
            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
            if (!((clsApp) this.getApplication())._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(this, ((clsApp) this.getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        } catch (JSONException e) {
            Comm.AppendLog(this, "xxx", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Fetches a page of one gate record with the given value as the GateHdrID bound and shows the
     * progress overlay; the GetGateList reply stores the result and reloads the form. The caller
     * passes the wanted ID plus one.
     */
    private void GetGateFromSvr(long lGateHdrID) {
        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ItemPerPage, 1);
            postDataParams.put(JK.JK_MaxGateHdrID, lGateHdrID) ;
            postDataParams.put(JK.JK_OrgID, _lOrgID) ;
        } catch (JSONException e) {
            Comm.AppendLog(this, "GetGateFromSvr", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }
        String szLastConnURL = "Gate/GetGateList";
        String szLastConnName = "GetGateList";
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem((clsApp)getApplication(), szLastConnName, false, szLastConnURL, postDataParams);
        if (!((clsApp)this.getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, "Internet Error", Toast.LENGTH_LONG).show();
            return;
        }
        _tvSave.setVisibility(View.INVISIBLE);
        _pg.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
    // returns false when nothing was sent
    public boolean SaveCheckIn(boolean bVerified) {
        JSONObject postDataParams = null;
        long lSendRefID = Comm.getUniqueNumber(this);
        String szVisitorName  = _txtVisitorName.getText().toString().trim();
        String szVisitorPhoneNum  = _txtVisitorPhoneNum.getText().toString().trim();
        String szVisitorIC = _txtVisitorIC.getText().toString().trim();
        String szVisitorRefNum = _txtVisitorRefNum.getText().toString().trim();
        if (szVisitorName.length() == 0) {
            _txtVisitorName.setError(getString(R.string.gate_error_visitor_name_cannot_empty));
            _txtVisitorName.requestFocus();
            return false;
        }

        // A reference number is required only when check-outs are needed and the access type is 3,
        // 5 or 6.
        if (_bNeedCheckOut && (_nFormAccessType == 3 ||
                    _nFormAccessType == 5 ||
                    _nFormAccessType == 6) &&
                    szVisitorRefNum.length() == 0) {
            _txtVisitorRefNum.setError(getString(R.string.gate_error_visitor_ref_num_cannot_empty));
            _txtVisitorRefNum.requestFocus();
            return false;
        }

        // Each access type needs its own identification: type 4 a chosen inviter, types 2 and 6 at
        // least one invitation detail, type 1 an identified member. Types 3 and 5 need nothing
        // more.
        if (_nFormAccessType == 4) {
            if (_listUserInvitor.size() == 0) {
                Toast.makeText(this, getString(R.string.gate_error_inviter_empty), Toast.LENGTH_LONG).show();
                return false;
            }
        } else if (_nFormAccessType == 2 || _nFormAccessType == 6) {
            if (_lInvDtlID.size() == 0) {
                Toast.makeText(this, getString(R.string.gate_error_inviter_msg_scan_invite), Toast.LENGTH_LONG).show();
                return false;
            }
        } else if (_nFormAccessType == 1) {
            if (_userVisitor == null) {
                Toast.makeText(this, getString(R.string.gate_error_inviter_msg_scan_member), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        // With a reference number and no earlier check, only the uniqueness query is sent now, and
        // the form locks as for a save.
        if (!bVerified && szVisitorRefNum.length() > 0) {
            if (VerifyRefNum(szVisitorRefNum)) {
                _tvSave.setVisibility(View.INVISIBLE);
                _pg.setVisibility(View.VISIBLE);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                return true;
            }
            else {
                return false;
            }
        }

        String szCheckInMemo  = _txtCheckInMemo.getText().toString().trim();
        String szTitle  = _txtTitle.getText().toString().trim();
        JSONArray jsonAry;
        try {
            jsonAry = new JSONArray();
            // Pairs each invitation detail ID with the inviter at the same index, so both lists
            // must have been filled together; empty face tokens are sent as empty strings.
            for (int i = 0; i < _lInvDtlID.size(); i++) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put(JK.JK_InvDtlID, _lInvDtlID.get(i));
                jsonObj.put(JK.JK_InvitorName, _listUserInvitor.get(i)._szUserName);
                String szImgToken;
                if (_listUserInvitor.get(i)._szFaceTNFileToken.length() > 0) {
                    szImgToken = _listUserInvitor.get(i)._szFaceTNFileToken;
                } else {
                    szImgToken = "";
                }
                jsonObj.put(JK.JK_InvitorTNFileToken, szImgToken);
                if (_listUserInvitor.get(i)._szFaceFSFileToken.length() > 0) {
                    szImgToken = _listUserInvitor.get(i)._szFaceFSFileToken;
                } else {
                    szImgToken = "";
                }
                jsonObj.put(JK.JK_InvitorFSFileToken, szImgToken);
                if (_listUserInvitor.get(i)._szFaceCSFileToken.length() > 0) {
                    szImgToken = _listUserInvitor.get(i)._szFaceCSFileToken;
                } else {
                    szImgToken = "";
                }
                jsonObj.put(JK.JK_InvitorCSFileToken, szImgToken);
                jsonAry.put(jsonObj);
            }
        } catch (JSONException e) {
            Comm.AppendLog(this, "SaveCheckIn1", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
            return false;
        }

        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<JSONFile.JSONFileItem>();
        // Camera photos are uploaded with stage type 6, numbered from 1 in strip order.
        for (int i = 0; i < _visitorCheckInImgList.size(); i++) {
            jsonFileList.add(JSONFile.CreateJSONFileItem(
                6, i+1,
                _visitorCheckInImgList.get(i)._szTNFile,
                _visitorCheckInImgList.get(i)._szFSFile,
                _visitorCheckInImgList.get(i)._szCSFile));
        }

        String szJSONFileItem = "";
        if (jsonFileList.size() > 0) {
            szJSONFileItem = JSONFile.JSONFileItemToString(this, jsonFileList);
        }
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_CheckInGuardID, Comm.getMyID(this));
            postDataParams.put(JK.JK_CheckOutGuardID, 0);
            postDataParams.put(JK.JK_AccessType, _nFormAccessType);
            // The inviter ID is sent only for a chosen inviter without invitation details, the
            // type 4 path; invitations carry their inviters in the detail list instead.
            if (_lInvDtlID.size() == 0 && _listUserInvitor.size() > 0) {
                postDataParams.put(JK.JK_InvitorID,  _listUserInvitor.get(0)._userid);
            }
            else {
                postDataParams.put(JK.JK_InvitorID,  0);
            }
            if (_userVisitor == null) {
                postDataParams.put(JK.JK_VisitorID, 0);
            } else {
                postDataParams.put(JK.JK_VisitorID, _userVisitor._userid);
            }
            postDataParams.put(JK.JK_VisitorPhoneNumber, szVisitorPhoneNum);
            postDataParams.put(JK.JK_VisitorName, szVisitorName);
            postDataParams.put(JK.JK_VisitorIC, szVisitorIC);
            postDataParams.put(JK.JK_VisitorRefNum, szVisitorRefNum);
            postDataParams.put(JK.JK_VisitorReachTime, _lVisitorReachTime);
            postDataParams.put(JK.JK_CheckInType, 0);
            postDataParams.put(JK.JK_LocalCheckInTime, System.currentTimeMillis());
            postDataParams.put(JK.JK_SvrCheckInTime,  0);
            postDataParams.put(JK.JK_CheckOutType,  0);
            postDataParams.put(JK.JK_LocalCheckOutTime,  0);
            postDataParams.put(JK.JK_SvrCheckOutTime,  0);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_Title, szTitle);
            postDataParams.put(JK.JK_CheckInMemo, szCheckInMemo);
            postDataParams.put(JK.JK_CheckOutMemo, "");
            postDataParams.put(JK.JK_DeleteTime,  0);
            OrgListDB db = new OrgListDB(this);
            OrgListAdapter.OrgListItem orgItem = db.getOrgByOrgID(_lOrgID);
            // An organisation whose level needs check-outs leaves the record open; otherwise the
            // check-in finishes the record at once.
            if (OrgLevelActivity.needCheckOut(orgItem._lOrgLevel)) {
                postDataParams.put(JK.JK_IsFinish,  false);
            }
            else {
                postDataParams.put(JK.JK_IsFinish,  true);
            }

            GPS gps = GPS.sharedInstance(this);
            Location loc = gps.getLastKnownLocation();
            if (loc == null) {
                postDataParams.put(JK.JK_CheckInLocX, 0);
                postDataParams.put(JK.JK_CheckInLocY, 0);
            } else {
                postDataParams.put(JK.JK_CheckInLocX, loc.getLongitude());
                postDataParams.put(JK.JK_CheckInLocY, loc.getLatitude());
            }
            postDataParams.put(JK.JK_CheckOutLocX, 0);
            postDataParams.put(JK.JK_CheckOutLocY, 0);
            postDataParams.put(JK.JK_InvDtlIdList, jsonAry);
            if (_userVisitor == null) {
                postDataParams.put(JK.JK_VisitorTNFileToken,  "");
                postDataParams.put(JK.JK_VisitorFSFileToken,  "");
                postDataParams.put(JK.JK_VisitorCSFileToken,  "");
            }
            else if (_userVisitor._szFaceTNFileToken.length() > 0) {
                postDataParams.put(JK.JK_VisitorTNFileToken,  _userVisitor._szFaceTNFileToken);
                postDataParams.put(JK.JK_VisitorFSFileToken,  _userVisitor._szFaceFSFileToken);
                postDataParams.put(JK.JK_VisitorCSFileToken,  _userVisitor._szFaceCSFileToken);
            } else {
                postDataParams.put(JK.JK_VisitorTNFileToken,  "");
                postDataParams.put(JK.JK_VisitorFSFileToken,  "");
                postDataParams.put(JK.JK_VisitorCSFileToken,  "");
            }
        } catch (JSONException e) {
            Comm.AppendLog(this, "SaveCheckIn2", e);
            Log.d("------", e.toString());
            e.printStackTrace();
        }
        clsApp gApp = (clsApp)getApplication();
        _postDataParams = postDataParams;
        String szLastConnURL;
        String szLastConnName;
        // Without photos the payload goes straight to Gate/CheckIn. With photos the upload goes
        // first and SaveFileRet posts the payload kept in _postDataParams.
        if (szJSONFileItem.length() == 0) {
            szLastConnURL = "Gate/CheckIn";
            szLastConnName = "GateCheckIn";
            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
            httpURLItem._lKey = lSendRefID;
            if (!((clsApp) this.getApplication())._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(this, ((clsApp) this.getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            try {
                postDataParams = new JSONObject();
                Comm.putStandardDataParams(this, postDataParams);
                postDataParams.put(JK.JK_SendRefID,  lSendRefID);
                postDataParams.put(JK.JK_FileCount,  JSONFile.fileCount(jsonFileList));
            } catch (JSONException e) {
                Comm.AppendLog(this, "SaveCheckIn3", e);
                Log.d("------", e.toString());
                e.printStackTrace();
                return false;
            }
            szLastConnURL = "Common/SaveFile";
            szLastConnName = "GateCheckIn_File";
            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams, jsonFileList);
            httpURLItem._lKey = lSendRefID;
            if (!((clsApp) this.getApplication())._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(this, ((clsApp) this.getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        _tvSave.setVisibility(View.INVISIBLE);
        _pg.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        return true;
    }
    /**
     * Second step of a save that had photos. It posts _postDataParams under the GateCheckIn name
     * to the endpoint of the current mode, using request key 0. If the request cannot start, it
     * shows the error and unlocks the form so the guard can save again.
     */
    public void SaveFileRet(clsApp gApp, StringBuffer objResponse) {
        long lSendRefID = 0;
        String szLastConnURL ;
        String szLastConnName;
        if (_nCheckInVerOut == 1) {
            szLastConnURL = "Gate/CheckIn";
            szLastConnName = "GateCheckIn";
        }
        else if (_nCheckInVerOut == 2) {
            szLastConnURL = "Gate/CheckVerify";
            szLastConnName = "GateCheckIn";
        }
        else {
            szLastConnURL = "Gate/CheckOut";
            szLastConnName = "GateCheckIn";
        }
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, _postDataParams);
        httpURLItem._lKey = lSendRefID;
        if (!gApp._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(gApp, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            _pg.setVisibility(View.GONE);
            _tvSave.setVisibility(View.VISIBLE);
            _bSaving = false;
        }
    }

    /**
     * Rebuilds the photo strips from a stored record. Each image gets a square thumbnail view, is
     * downloaded, is placed in the strip for its stage and is added to the matching list with the
     * guard image directories as paths.
     */
    private void loadVisitorImage(List<GateDB.GateImg> gateImgList, GateDB.GateItem gateItem) {
        if (gateImgList == null) {
            return;
        }
        clsApp gApp = (clsApp)getApplication();

        // For example a 1080-pixel wide screen gives 360-pixel square thumbnails.
        int nHeight = _nScreenWidth / 3;
        for (int i = 0 ; i < gateImgList.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(nHeight, nHeight));
            imageView.setPadding(5 ,5 ,5 , 5);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A token starting with "/" is treated as a local file path and loaded without a
            // directory; any other token is downloaded into the guard thumbnail directory.
            if (gateImgList.get(i)._szTNFileToken.startsWith("/")) {
                gApp._downloadImgCtl.addDownload(gateImgList.get(i)._szTNFileToken,"", imageView, true);
            }
            else {
                gApp._downloadImgCtl.addDownload(gateImgList.get(i)._szTNFileToken, Storage.getGuardTNImgDir(this), imageView, true);
            }
            if (gateImgList.get(i)._nCheckType == 6) {
                _hslVisitorCheckIn.addView(imageView);
            }
            else if (gateImgList.get(i)._nCheckType == 9){
                _hslVisitorVerify.addView(imageView);
            }
            else {
                _hslVisitorCheckOut.addView(imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // One listener serves every stage, so it searches all three lists; each list
                    // that holds the view opens the viewer on that list.
                    for (int i = 0; i < _visitorCheckInImgList.size(); i++) {
                        if (v == _visitorCheckInImgList.get(i)._iv) {
                            DoClickVisitorImage(v, _visitorCheckInImgList);
                            break;
                        }
                    }
                    for (int i = 0; i < _visitorVerifyImgList.size(); i++) {
                        if (v == _visitorVerifyImgList.get(i)._iv) {
                            DoClickVisitorImage(v, _visitorVerifyImgList);
                            break;
                        }
                    }
                    for (int i = 0; i < _visitorCheckOutImgList.size(); i++) {
                        if (v == _visitorCheckOutImgList.get(i)._iv) {
                            DoClickVisitorImage(v, _visitorCheckOutImgList);
                            break;
                        }
                    }
                }
            });
            VisitorImgItem visitorImgItem = new VisitorImgItem();
            visitorImgItem._iv = imageView;
            visitorImgItem._szCSFile =  gateImgList.get(i)._szCSFileToken;
            visitorImgItem._szTNFile = gateImgList.get(i)._szTNFileToken;
            visitorImgItem._szFSFile =  gateImgList.get(i)._szFSFileToken;
            visitorImgItem._nCheckType =  gateImgList.get(i)._nCheckType;
            visitorImgItem._szTNPath = Storage.getGuardTNImgDir(getApplicationContext());
            visitorImgItem._szFSPath = Storage.getGuardFSImgDir(getApplicationContext());
            visitorImgItem._szCSPath = Storage.getGuardCSImgDir(getApplicationContext());
            if (visitorImgItem._nCheckType == 6) {
                _visitorCheckInImgList.add(visitorImgItem);
            }
            else if (visitorImgItem._nCheckType == 9) {
                _visitorVerifyImgList.add(visitorImgItem);
            }
            else {
                _visitorCheckOutImgList.add(visitorImgItem);
            }
            // Only check-in photos of an unfinished record, opened in check-in mode, can be
            // removed by long press.
            if (!gateItem._isFinish && visitorImgItem._nCheckType == 6 && _nCheckInVerOut == 1) {
                imageView.setLongClickable(true);
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        for (int i = 0; i < _visitorCheckInImgList.size(); i++) {
                            if (v == _visitorCheckInImgList.get(i)._iv) {
                                return DoLongClickVisitorImage(v, _visitorCheckInImgList, _hslVisitorCheckIn);
                            }
                        }

                        for (int i = 0; i < _visitorVerifyImgList.size(); i++) {
                            if (v == _visitorVerifyImgList.get(i)._iv) {
                                return DoLongClickVisitorImage(v, _visitorVerifyImgList, _hslVisitorVerify);
                            }
                        }

                        for (int i = 0; i < _visitorCheckOutImgList.size(); i++) {
                            if (v == _visitorCheckOutImgList.get(i)._iv) {
                                return DoLongClickVisitorImage(v, _visitorCheckOutImgList, _hslVisitorCheckOut);
                            }
                        }
                        return false;
                    }
                });
            }
        }
    }
    /**
     * Handles the camera, member picker and scanner results; any other code goes to the superclass
     * with the reduced code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Keeps only the low 8 bits as a signed byte. 22, 100 and 101 pass unchanged, while 200
        // would become -56 and match nothing here.
        int requestType = (byte)(requestCode & 0xffff);
        if (requestType == 22) {

            clsApp gApp = (clsApp)getApplication();
            // The captured file names are read from the application object; a null list ends the
            // handling.
            if (gApp._lstCameraVideoFileName == null) {
                return;
            }
            int nHeight = _nScreenWidth / 3;
            for (int i = 0; i < gApp._lstCameraVideoFileName.size(); i++) {
                Bitmap bm = BitmapFactory.decodeFile(gApp._lstCameraVideoFileName.get(i));
                // Scales so the shorter side equals the thumbnail size. A 4000 by 3000 photo with
                // 360-pixel thumbnails gives a factor of 3000 / 360 ≈ 8.33 and a 480 by 360
                // bitmap.
                float fMulti = bm.getWidth() > bm.getHeight() ? bm.getHeight() : bm.getWidth();
                fMulti = fMulti / nHeight;
                Bitmap resizedImage = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() / fMulti), (int) (bm.getHeight() / fMulti), true);
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(nHeight, nHeight));
                imageView.setPadding(5 ,5 ,5 , 5);
                imageView.setImageBitmap(resizedImage);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Photos go to the strip and list of the current mode, and the click and
                // long-press handlers below choose their list by the mode at the time of the tap.
                if (_nCheckInVerOut == CHECK_IN) {
                    _hslVisitorCheckIn.addView(imageView);
                }
                else if (_nCheckInVerOut == CHECK_VERIFY) {
                    _hslVisitorVerify.addView(imageView);
                }
                else {
                    _hslVisitorCheckOut.addView(imageView);
                }
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (_nCheckInVerOut == CHECK_IN) {
                            DoClickVisitorImage(v, _visitorCheckInImgList);
                        }
                        else if (_nCheckInVerOut == CHECK_VERIFY) {
                            DoClickVisitorImage(v, _visitorVerifyImgList);
                        }
                        else {
                            DoClickVisitorImage(v, _visitorCheckOutImgList);
                        }
                    }
                });
                imageView.setLongClickable(true);
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        if (_nCheckInVerOut == CHECK_IN) {
                            return DoLongClickVisitorImage(v, _visitorCheckInImgList, _hslVisitorCheckIn);
                        }
                        else if (_nCheckInVerOut == CHECK_VERIFY){
                            return DoLongClickVisitorImage(v, _visitorVerifyImgList, _hslVisitorVerify);
                        }
                        return DoLongClickVisitorImage(v, _visitorCheckOutImgList, _hslVisitorCheckOut);
                    }
                });
                VisitorImgItem visitorImgItem = new VisitorImgItem();
                visitorImgItem._iv = imageView;
                visitorImgItem._szCSFile =  gApp._lstCameraVideoFileName.get(i);
                // Two resized copies are written to new temporary files, and the raw name is then
                // blanked, so the upload items carry an empty third name.
                visitorImgItem._szTNFile =  Comm.getTmpFilePath(this) + ".jpg";
                Comm.resizeBitmapTN(visitorImgItem._szCSFile, visitorImgItem._szTNFile, null);
                File fTN = new File(visitorImgItem._szTNFile);
                long lTNFileSize = fTN.length();
                visitorImgItem._szFSFile = Comm.getTmpFilePath(this) + ".jpg";
                Comm.resizeBitmapFS(visitorImgItem._szCSFile, visitorImgItem._szFSFile, 1);
                File fFS = new File(visitorImgItem._szFSFile);
                long lFSFileSize = fFS.length();
                visitorImgItem._szCSFile = "";
                if (_nCheckInVerOut == CHECK_IN) {
                    _visitorCheckInImgList.add(visitorImgItem);
                }
                else if (_nCheckInVerOut == CHECK_VERIFY) {
                    _visitorVerifyImgList.add(visitorImgItem);
                }
                else {
                    _visitorCheckOutImgList.add(visitorImgItem);
                }
            }
        }
        else if (requestType == RC_GATE_SEL_INVITOR){
            // A cancelled pick leaves the current inviter unchanged.
            if  (resultCode != RESULT_OK) {
                return;
            }

            clsApp gApp = (clsApp)getApplication();
            if (gApp._orgGpItemPassing == null) {
                return; //未選取任何 人
            }
            // A pick replaces any earlier inviter with the selected member, whose row is redrawn
            // as an inviter.
            _listUserInvitor.clear();
            ClearAllInvitorImage();
            UserDB db = new UserDB(_Me);
            _listUserInvitor.add(db.getUser(gApp._orgGpItemPassing._userid));
            dispInvitorByUser(_listUserInvitor, null);
        }
        else if (requestType == RC_BARCODE_CAPTURE) {
            if  (resultCode == RESULT_OK) {
                String szRawBarcode = data.getStringExtra("Barcode");
                // Only codes that start with the app's link prefix are accepted. The prefix is
                // stripped to test for an invitation code, but the full raw text is what gets
                // sent.
                if (!szRawBarcode.startsWith(HttpURLCtrl.HTTP_QRCODE_LINK)) {
                    Toast.makeText(this, R.string.invalid_qr_code, Toast.LENGTH_LONG).show();
                    return;
                }
                String szBarcode = szRawBarcode.substring(HttpURLCtrl.HTTP_QRCODE_LINK.length(), szRawBarcode.length());
                // At check-in, invitation types send invitation codes as type 3 and other codes as
                // type 4, and members are checked by the code with type 4. The remaining types
                // refuse invitation codes and look the user up by QR code.
                if (_nCheckInVerOut == CHECK_IN) {
                    if (_nFormAccessType == 2 || _nFormAccessType == 6) {
                        String szRet = "";
                        if (szBarcode.startsWith(clsApp.QR_PREFIX_INVITE_QRCODE2)) {
                            szRet = GetInvListNow(szRawBarcode, 3);
                        } else {
                            szRet = GetInvListNow(szRawBarcode, 4);
                        }
                        if (szRet.length() > 0) {
                            Toast.makeText(this, szRet, Toast.LENGTH_LONG).show();
                        }
                        return;
                    } else if (_nFormAccessType == 1) {
                        IsGateMemberCheckIn(szRawBarcode, 4);
                        return;
                    }

                    if (szBarcode.startsWith(clsApp.QR_PREFIX_INVITE_QRCODE2)) {
                        // an invitation code cannot be used here
                        Toast.makeText(this, R.string.gate_error_cannot_use_invitation_code, Toast.LENGTH_LONG ).show();
                        return;
                    }
                    String szRet = GetVisitorByQRCode(szRawBarcode);
                    if (szRet.length() > 0) {
                        Toast.makeText(this, szRet, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else {
                    // Verify and check-out look the record up by the scanned code, with type 3 for
                    // invitation codes and 4 otherwise.
                    if (szBarcode.startsWith(clsApp.QR_PREFIX_INVITE_QRCODE2)) {
                        GetCheckInByCode(szRawBarcode, 3);
                    }
                    else {
                        GetCheckInByCode(szRawBarcode, 4);
                    }
                }

            }
        }
        else {
            super.onActivityResult(requestType, resultCode, data);
        }
    }
    /**
     * Posts a scanned code with its type to Gate/GetInvListNow; the reply goes through
     * loadSvrCheckInInvitation just as for a typed code. Returns "" once started, else the error
     * text.
     */
    private String GetInvListNow(String szRawBarcode, int nCodeType) {
        JSONObject postDataParams = null;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_Code, szRawBarcode);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_CodeType, nCodeType);
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoHttpURLConnectionResponseListener", e);
            Log.d("------", e.toString());
            e.printStackTrace();
        }
        String szLastConnURL = "Gate/GetInvListNow";
        String szLastConnName = "GetInvListNow";
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        clsApp gApp = (clsApp)getApplication();
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            return gApp._httpURLCtrl._szErr;
        }
        return "";
    }
    /**
     * Posts the scanned code to Gate/GetGateUserByQRCode; loadVisitorInfo handles the reply.
     * Returns "" once started, else the error text.
     */
    private String GetVisitorByQRCode(String szRawBarcode) {
        JSONObject postDataParams = null;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_QRCode, szRawBarcode);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoHttpURLConnectionResponseListener", e);
            Log.d("------", e.toString());
            e.printStackTrace();
        }
        String szLastConnURL = "Gate/GetGateUserByQRCode";
        String szLastConnName = "GetGateUserByQRCode";
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        clsApp gApp = (clsApp)getApplication();
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            return gApp._httpURLCtrl._szErr;
        }
        return "";
    }

    /**
     * Receives every reply, parses it once and branches on the request name. Errors that carry no
     * send reference end the request in the first block; errors tied to a send reference continue,
     * and the GateCheckIn branch handles them.
     */
    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        final String szFunc = httpURLItem._szFunc;
        StringBuffer response = (StringBuffer)objResponse;
        String szRespone = response.toString();
        Log.d("--return-InviteSendList", szRespone);

        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        // An error with send reference 0 is shown in the open dialog, or ends the progress state
        // of the screen when no dialog is open.
        if (er != null && er._lSendRefID == 0) {
            if (_dlgDialog != null) {
                TextView tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
                tvErrMsg.setText(er._szSvrMsg);
                tvErrMsg.setVisibility(TextView.VISIBLE);

                ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                pgWait.setVisibility(View.GONE);

                _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            } else {

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                _pg.setVisibility(View.GONE);
                // Only save replies bring the save button back; a failed lookup just removes the
                // overlay.
                if (szFunc.startsWith("GateCheckIn") || szFunc.equals("RefNumCheckInList")) {
                    _tvSave.setVisibility(View.VISIBLE);
                    _bSaving = false;
                }
            }
            return;
        }

        JSONArray jsonAry = null;
        JSONObject jsonObj = null;
        try {
            if (er == null) {
                // A reply starting with "[" is parsed as an array, which the user download branch
                // uses; anything else is parsed as an object.
                if (szRespone.startsWith("[")) {
                    jsonAry = new JSONArray(szRespone);
                } else {
                    jsonObj = new JSONObject(szRespone);
                }
            }
            // The users needed by a loaded record have arrived. Storing them and reloading lets
            // the load continue past its missing-user check.
            if (szFunc.equals("GateEnterInfoActivity_Visitor_LoadDB")) {
                UserDB db = new UserDB(this);
                db.updateItem(jsonAry);
                loadCheckInInvitationFromDB(_lGateHdrID, false);
                return;
            }
            // Final reply of a check-in, verify or check-out. The returned inviters, images and
            // gate record are written to the type 1 gate table.
            if (httpURLItem._szFunc.equals("GateCheckIn")) {
                if (er != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    _pg.setVisibility(View.INVISIBLE);
                    _tvSave.setVisibility(View.VISIBLE);
                    _bSaving = false;
                    Toast.makeText(this, R.string.gate_no_check_in, Toast.LENGTH_LONG).show();
                    return;
                }
                GateDB gatedb = new GateDB(this, 1);
                gatedb.updateInvitor(jsonObj.getJSONArray(JK.JK_GateInvitorList));
                gatedb.updateImg(jsonObj.getJSONArray(JK.JK_VisitorImageList));// load GateImg
                gatedb.updateGate(jsonObj.getJSONArray(JK.JK_ListOfGate).getJSONObject(0), true);// load GateItem
                if (_Me._bNeedExit) {
                    Intent intent = new Intent();
                    intent.putExtra("GateHdrID", _lGateHdrID);
                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                }
                // Stopping before starting makes the tick replay from its first frame even if it
                // ran before.
                _layoutSuccess.setVisibility(RelativeLayout.VISIBLE);
                _aniSuccess.stop();
                _aniSuccess.start();
                _aniSuccess.run();
                _pg.setVisibility(View.INVISIBLE);
            }
            else if (httpURLItem._szFunc.equals("RefNumCheckInList")) {
                JSONArray jsonAryGate = jsonObj.getJSONArray(JK.JK_GateInvitorList);
                if(jsonAryGate.length() == 0) {
                    if (!SaveCheckIn(true)) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        _tvSave.setVisibility(View.VISIBLE);
                        _bSaving = false;
                        _pg.setVisibility(View.INVISIBLE);
                    }
                    return;
                }
                _txtVisitorRefNum.setError(getString(R.string.gate_error_ref_num_already_in_use));
                _txtVisitorRefNum.requestFocus();
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                _tvSave.setVisibility(View.VISIBLE);
                _bSaving = false;
                _pg.setVisibility(View.INVISIBLE);
            }
            else if (szFunc.equals("GetCheckInCount")) {
                // The server marks an unusable phone number with an error key. The message shown
                // here hides again as soon as the input is edited.
                if (jsonObj.has(JK.JK_Error)) {
                    TextView tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
                    final EditText userInput = (EditText) _viewDialog.findViewById(R.id.editTextDialogUserInput);
                    userInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                            tvErrMsg.setVisibility(TextView.INVISIBLE);
                        }
                    });
                    tvErrMsg.setText(R.string.msg_phone_number_invalid);
                    tvErrMsg.setVisibility(TextView.VISIBLE);
                    ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                    pgWait.setVisibility(View.GONE);
                    _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    return;
                }
                UserDB db = new UserDB(this);
                db.updateItem(jsonObj.getJSONArray(JK.JK_UserList));
                // A positive count means the person is still checked in and cannot be checked in
                // again.
                if (jsonObj.getInt(JK.JK_CheckInCount) > 0) {
                    TextView tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
                    tvErrMsg.setText(R.string.gate_not_check_out);
                    tvErrMsg.setVisibility(TextView.VISIBLE);
                    ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                    pgWait.setVisibility(View.GONE);
                    _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    return;
                }

                // The first user in the list is checked for membership and for open local records
                // before being shown and kept as the visitor.
                long lUserID = jsonObj.getJSONArray(JK.JK_UserList).getJSONObject(0).getLong(JK.JK_UserID);
                UserDB.UserItem userItem = db.getUserItem(lUserID);

                int nErrMsgID = CheckValid(userItem._userid);
                if (nErrMsgID != 0) {
                    TextView tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
                    tvErrMsg.setText(nErrMsgID);
                    tvErrMsg.setVisibility(TextView.VISIBLE);
                    ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                    pgWait.setVisibility(View.GONE);
                    _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    return;
                }
                String szFile = userItem._szFaceTNFileToken.length() == 0 ? "" : userItem._szFaceTNFileToken;
                dispVisitor(szFile, userItem._szUserName, userItem._szPhoneNum, "","");

                _userVisitor = userItem;
                _dlgDialog.cancel();
                _dlgDialog = null;
            }
            else if (szFunc.equals("GetInvListNow")) {
                loadSvrCheckInInvitation(jsonObj);
            }
            else if (szFunc.equals("GetGateUserByQRCode")) {
                loadVisitorInfo(jsonObj);
            }
            else if (szFunc.equals("IsGateMemberCheckIn")) {
                loadMemberInfo(jsonObj);
            }
            else if (szFunc.equals("GetCheckInByCode")) {
                // With zero matches, "not found" shows in the dialog if it is open, or as a toast
                // by mode. One match is loaded directly. Several matches are stored and the guard
                // picks one by visitor name.
                JSONArray jsonAryGate = jsonObj.getJSONArray(JK.JK_GateList);
                if(jsonAryGate.length() == 0) {
                    if (_dlgDialog != null) {
                        TextView tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
                        tvErrMsg.setText(R.string.not_found);
                        tvErrMsg.setVisibility(TextView.VISIBLE);
                        ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                        pgWait.setVisibility(View.GONE);
                        _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    } else {
                        if(_nCheckInVerOut == CHECK_IN) {
                            Toast.makeText(this, R.string.gate_error_no_invitaton, Toast.LENGTH_LONG).show();
                        }
                        else if(_nCheckInVerOut == CHECK_VERIFY){
                            Toast.makeText(this, R.string.gate_no_check_in, Toast.LENGTH_LONG).show();
                        }
                        else if(_nCheckInVerOut == CHECK_OUT) {
                            Toast.makeText(this, R.string.gate_no_check_in, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }
                if(jsonAryGate.length() == 1) {
                    if (_dlgDialog != null) {
                        _dlgDialog.cancel();
                        _dlgDialog = null;
                    }
                    GateDB gatedb = new GateDB(GateEnterInfoActivity.this, _GateDBType);
                    // The gate table is cleared before the single match is stored and loaded.
                    gatedb.clrTableItem();
                    gatedb.updateInvitor(jsonObj.getJSONArray(JK.JK_GateInvitorList));
                    gatedb.updateImg(jsonObj.getJSONArray(JK.JK_VisitorImageList));// load GateImg
                    GateDB.GateItem gateItem = gatedb.updateGate(jsonAryGate.getJSONObject(0), true);// load GateItem
                    loadCheckInInvitationFromDB(gateItem._lGateHdrID, false);
                }
                else {
                    if (_dlgDialog != null) {
                        ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                        pgWait.setVisibility(View.GONE);
                        _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    }
                    final String[] strArray = new String[jsonAryGate.length()];
                    final long[] longArray = new long[jsonAryGate.length()];
                    GateDB gatedb = new GateDB(GateEnterInfoActivity.this, _GateDBType);
                    gatedb.updateInvitor(jsonObj.getJSONArray(JK.JK_GateInvitorList));
                    gatedb.updateImg(jsonObj.getJSONArray(JK.JK_VisitorImageList));// load GateImg
                    gatedb.updateGate(jsonAryGate);
                    for (int i = 0; i < jsonAryGate.length(); i++) {
                        strArray[i] = jsonAryGate.getJSONObject(i).getString(JK.JK_VisitorName);
                        longArray[i] = jsonAryGate.getJSONObject(i).getLong(JK.JK_GateHdrID);
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("");
                    // The index of the tapped name selects the GateHdrID from the array built in
                    // the same order.
                    alertDialogBuilder.setItems(strArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            GateDB gatedb = new GateDB(GateEnterInfoActivity.this, _GateDBType);
                            GateDB.GateItem gateItem = gatedb.getGateByGateID(longArray[which]);
                            loadCheckInInvitationFromDB(gateItem._lGateHdrID, false);
                        }
                    });
                    alertDialogBuilder.show();
                }
            }

            else if (szFunc.equals("GetGateList")) {
                // After a server fetch the record is reloaded with bFromSvr true, so a record
                // still missing shows a data error instead of fetching again.
                JSONArray jsonAry1 = jsonObj.getJSONArray(JK.JK_GateList);
                GateDB gatedb = new GateDB(this, _GateDBType);
                if (jsonAry1.length() > 0) {
                    gatedb.updateInvitor(jsonObj.getJSONArray(JK.JK_GateInvitorList));
                    gatedb.updateImg(jsonObj.getJSONArray(JK.JK_VisitorImageList));// load GateImg
                    gatedb.updateGate(jsonAry1);// load GateItem
                    UserDB userDB =new UserDB(this);
                    userDB.updateItem(jsonObj.getJSONArray(JK.JK_ListOfUser));
                    loadCheckInInvitationFromDB(_lGateHdrID, true);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    _tvSave.setVisibility(View.VISIBLE);
                    _bSaving = false;
                    _pg.setVisibility(View.INVISIBLE);
                    return;
                }
                Toast.makeText(this, getString(R.string.data_error), Toast.LENGTH_LONG).show();
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                _pg.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }
    /**
     * Classifies the record by its ID, check-out times and send reference. GateHdrID 0 gives 1; no
     * check-out times and send reference 0 give 2; a local check-out without server time but with
     * a reference gives 3; both times with reference 0 give 4; any other mix gives 0.
     */
    private int getSendStatus(GateDB.GateItem gateItem) {
        //還沒 送
        if (gateItem._lGateHdrID == 0) {
            return 1;
        }
        // not check out
        if (gateItem._lLocalCheckOutTime == 0 && gateItem._lSvrCheckOutTime==0 && gateItem._lSendRefID == 0) {
            return 2;
        }
        if (gateItem._lLocalCheckOutTime != 0 && gateItem._lSvrCheckOutTime == 0 && gateItem._lSendRefID != 0) {
            return 3;
        }
        if (gateItem._lLocalCheckOutTime != 0 && gateItem._lSvrCheckOutTime != 0 && gateItem._lSendRefID == 0) {
            return 4;
        }
        return 0;

    }
    /**
     * Resets the form to an empty entry: inviter data, photos, every text and the message view,
     * and it forgets the visitor and the loaded record. It changes neither _lGateHdrID nor the
     * save button.
     */
    private void clrForm() {
        _lInvDtlID.clear();
        _listUserInvitor.clear();
        ClearAllVisitorImage();
        ClearAllInvitorImage();

        _ivVisitorImg.setImageResource(R.drawable.ic_no_user);
        _lVisitorReachTime = 0;
        _txtTitle.setText("");
        _txtVisitorName.setText("");
        _tvVisitorName.setText("");
        _txtVisitorPhoneNum.setText("");
        _tvVisitorPhoneNum.setText("");
        _txtVisitorIC.setText("");
        _tvVisitorIC.setText("");
        _txtVisitorRefNum.setText("");
        _tvVisitorRefNum.setText("");
        _txtCheckInMemo.setText("");
        _txtCheckOutMemo.setText("");
        _txtVerifyMemo.setText("");
        _tvMsg.setText("");
        _tvMsg.getLayoutParams().height = 0;

        _nCodeInType = 1;
        _userVisitor = null;
        _gateItem = null;
    }

    /**
     * Loads a record by GateHdrID from the local table. When the record is missing it is fetched
     * from the server once, and a miss after that fetch reports a data error.
     */
    private void loadCheckInInvitationFromDB(long lGateHdrID, boolean bFromSvr) {
        GateDB gatedb = new GateDB(GateEnterInfoActivity.this, _GateDBType);
        String selectQuery = "select * from " + gatedb.getTableName() + " where GateHdrID=" + lGateHdrID + ";";
        List<GateDB.GateItem> getItemList = gatedb.getGateList(selectQuery);
        if (getItemList.size() > 0) {
            loadCheckInInvitationFromDB(getItemList.get(0));
        }
        else if (bFromSvr) {
            Toast.makeText(this, getString(R.string.data_error), Toast.LENGTH_LONG).show();
        }
        else {
            //search svr
            GetGateFromSvr(lGateHdrID + 1);
        }
    }
    /**
     * Fills the form from a stored record. Users it refers to that are missing from the local user
     * table are downloaded first and the method returns; the download reply reloads the record, so
     * the display part runs only once all those users are present.
     */
    private void loadCheckInInvitationFromDB(GateDB.GateItem gateItem) {
        clrForm();
        _gateItem = gateItem;
        // The record's fields replace the screen state after clrForm, so later saves refer to this
        // record.
        _lGateHdrID = gateItem._lGateHdrID;
        _lSendRefID = _gateItem._lSendRefID;

        UserDB db = new UserDB(this);
        List<Long> userIdList = new ArrayList<Long>();
        if (_gateItem._lVisitorID > 0 && db.isUserExist(_gateItem._lVisitorID) == false) {
            userIdList.add(_gateItem._lVisitorID);
        }

        // _listUserInvitor and _listGateInvitor get their entries together and keep the same index
        // for the verify times shown by dispInvitorByUser.
        _listUserInvitor.clear();
        _listGateInvitor.clear();
        if (_gateItem._listInvitor != null) {
            for (int i = 0; i < _gateItem._listInvitor.size(); i++) {
                if (db.isUserExist(_gateItem._listInvitor.get(i)._lInvitorID) == true) {
                    UserDB.UserItem userItem = db.getUserItem(_gateItem._listInvitor.get(i)._lInvitorID);
                    _listUserInvitor.add(userItem);
                    _listGateInvitor.add(_gateItem._listInvitor.get(i));
                } else {
                    userIdList.add(_gateItem._listInvitor.get(i)._lInvitorID);
                }
            }
        }
        // missing users are downloaded first; the form reloads when they arrive
        if (userIdList.size() > 0) {
            clsApp gApp = (clsApp)getApplication();
            // If the download cannot start, the screen closes, since the record cannot be shown
            // without its users.
            if (!gApp.downloadUserTable(userIdList, "GateEnterInfoActivity_Visitor_LoadDB", _lGateHdrID, 0L, this)) {
                Toast.makeText(this, getString(R.string.internet_error_try_later), Toast.LENGTH_LONG ).show();
                finish();
            }
            return;
        }

        dispVisitor(_gateItem._szVisitorTNFileToken, _gateItem._szVisitorName, _gateItem._szVisitorPhoneNumber, _gateItem._szVisitorIC, _gateItem._szVisitorRefNum);

        if (_gateItem._listInvitor != null) {
            dispInvitorByUser(_listUserInvitor, _listGateInvitor);
        }

        String szMsg = "";
        // Summary lines: check-in time and guard with phone, plus check-out time and guard once
        // the person is checked out.
        szMsg += getResources().getString(R.string.gate_checkin_time) + ": " + Comm.TimeStampToLString(this, _gateItem._lLocalCheckInTime);
        szMsg += "\n" + getResources().getString(R.string.gate_checkin_guard) + ": " + db.getUserName(_gateItem._lCheckInGuardID) + " (" + db.getUserPhone(_gateItem._lCheckInGuardID) + ")";
        if (_gateItem._lLocalCheckOutTime != 0) {
            szMsg += "\n";
            szMsg += getResources().getString(R.string.gate_checkout_time) + ": " + Comm.TimeStampToLString(this, _gateItem._lLocalCheckOutTime);
            szMsg += "\n" + getResources().getString(R.string.gate_checkout_guard) + ": " + db.getUserName(_gateItem._lCheckOutGuardID) + " (" + db.getUserPhone(_gateItem._lCheckOutGuardID) + ")";
        }
        _tvMsg.setText(szMsg);
        loadVisitorImage(_gateItem._gateImgList, _gateItem);

        _lVisitorReachTime = _gateItem._lVisitorReachTime;
        _txtTitle.setText(_gateItem._szTitle);
        _txtCheckInMemo.setText(_gateItem._szCheckInMemo);
        _txtVerifyMemo.setText(_gateItem._szCheckVerifyMemo);
        _txtCheckOutMemo.setText(_gateItem._szCheckOutMemo);
        _nCodeInType = _gateItem._nCodeInType;
        // _userVisitor is null after clrForm, so doLayout takes the stored-record branch.
        doLayout(_gateItem._nAccessType, _gateItem, _userVisitor);
    }
    /**
     * Handles a QR user lookup. It refuses people with an open check-in, stores the returned
     * users, checks the first one's membership against the form type and shows the person with a
     * label for the access type.
     */
    private void loadVisitorInfo(JSONObject jsonObj) {
        try {
            if (jsonObj.getInt(JK.JK_CheckInCount) > 0) {
                Toast.makeText(this, R.string.gate_not_check_out, Toast.LENGTH_LONG).show();
                return;
            }
            UserDB db = new UserDB(this);
            JSONArray jsonAry = jsonObj.getJSONArray(JK.JK_UserList);
            if (jsonAry.length() <= 0) {
                return;
            }
            db.updateItem(jsonAry);
            UserDB.UserItem userItem = db.getUser(jsonAry.getJSONObject(0).getLong(JK.JK_UserID));
            OrgGpListDB orgGpListDB = new OrgGpListDB(this);
            boolean bMember = orgGpListDB.isMemberByUserID(_lOrgID, userItem._userid);
            String szMsg = "";
            // Type 1 requires a member, types 2 to 6 refuse members, and any other type asks for a
            // newer app version.
            if (_nFormAccessType == 1) {
                if (bMember == false) {
                    Toast.makeText(this, R.string.gate_error_not_member, Toast.LENGTH_LONG).show();
                    return;
                }
                szMsg = getResources().getString(R.string.gate_member);
            }
            else if (_nFormAccessType == 2) {
                if (bMember == true) {
                    Toast.makeText(this, R.string.gate_error_member_no_need_invitation, Toast.LENGTH_LONG).show();
                    return;
                }
                szMsg = getResources().getString(R.string.gate_invited_visitor);
            }
            else if (_nFormAccessType == 4) {
                if (bMember == true) {
                    Toast.makeText(this, R.string.gate_error_member_no_need_invitation, Toast.LENGTH_LONG).show();
                    return;
                }
                szMsg = getResources().getString(R.string.gate_uninvited_visitor);
            }
            else if (_nFormAccessType == 3) {
                if (bMember == true) {
                    Toast.makeText(this, R.string.gate_error_member_no_need_invitation, Toast.LENGTH_LONG).show();
                    return;
                }
                szMsg = getResources().getString(R.string.gate_verify_visitor);
            }
            else if (_nFormAccessType == 5) {
                if (bMember == true) {
                    Toast.makeText(this, R.string.gate_error_member_no_need_invitation, Toast.LENGTH_LONG).show();
                    return;
                }
                szMsg = getResources().getString(R.string.gate_public_visitor);
            }
            else if (_nFormAccessType == 6) {
                if (bMember == true) {
                    Toast.makeText(this, R.string.gate_error_member_no_need_invitation, Toast.LENGTH_LONG).show();
                    return;
                }
                szMsg = getResources().getString(R.string.gate_invited_verify_visitor);
            }
            else {
                Toast.makeText(this, R.string.update_new_version_to_support_this_function, Toast.LENGTH_LONG).show();
                return;
            }
            // The reach time is the device time of identification, and any previously loaded
            // record is dropped.
            _lVisitorReachTime = System.currentTimeMillis();
            _gateItem = null;
            _tvMsg.setText(szMsg);
            _userVisitor = userItem;
            String szFile = "";
            if (_userVisitor._szFaceTNFileToken.length() > 0)
                szFile = _userVisitor._szFaceTNFileToken;
            dispVisitor(szFile, userItem._szUserName, userItem._szPhoneNum, "", "");

        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
        }
    }
    /**
     * Returns 0 when the user may check in with this form's access type, or otherwise the string
     * resource ID of the reason. Besides the membership rule, every type requires the local gate
     * table to show the user's records for the organisation as finished.
     */
    public int CheckValid(long lUserID) {
        String szMsg = "";
        OrgGpListDB orgGpListDB = new OrgGpListDB(this);
        boolean bMember = orgGpListDB.isMemberByUserID(_lOrgID, lUserID);
        if (_nFormAccessType == 1) {
            if (bMember == false) {
                return R.string.gate_error_not_member;
            }
            szMsg = getResources().getString(R.string.gate_member);
            GateDB gateDB = new GateDB(this, _GateDBType);
            if (gateDB.isUserFinish(_lOrgID, lUserID) == false) {
                return R.string.gate_error_member_not_check_out;
            }
        }
        else if (_nFormAccessType == 2) {
            if (bMember == true) {
                return R.string.gate_error_member_no_need_invitation;
            }
            szMsg = getResources().getString(R.string.gate_invited_visitor);
            GateDB gateDB = new GateDB(this, _GateDBType);
            if (gateDB.isUserFinish(_lOrgID, lUserID) == false) {
                return R.string.gate_error_visitor_not_check_out;
            }
        }
        else if (_nFormAccessType == 4) {
            if (bMember == true) {
                return R.string.gate_error_member_no_need_invitation;
            }
            szMsg = getResources().getString(R.string.gate_uninvited_visitor);
            GateDB gateDB = new GateDB(this, _GateDBType);
            if (gateDB.isUserFinish(_lOrgID, lUserID) == false) {
                return R.string.gate_error_visitor_not_check_out;
            }
        }
        else if (_nFormAccessType == 3) {
            if (bMember == true) {
                return R.string.gate_error_member_no_need_invitation;
            }
            szMsg = getResources().getString(R.string.gate_verify_visitor);
            GateDB gateDB = new GateDB(this, _GateDBType);
            if (gateDB.isUserFinish(_lOrgID, lUserID) == false) {
                return R.string.gate_error_visitor_not_check_out;
            }
        }
        else if (_nFormAccessType == 6) {
            if (bMember == true) {
                return R.string.gate_error_member_no_need_invitation;
            }
            szMsg = getResources().getString(R.string.gate_invited_verify_visitor);
            GateDB gateDB = new GateDB(this, _GateDBType);
            if (gateDB.isUserFinish(_lOrgID, lUserID) == false) {
                return R.string.gate_error_visitor_not_check_out;
            }
        }
        else if (_nFormAccessType == 5) {
            if (bMember == true) {
                return R.string.gate_error_member_no_need_invitation;
            }
            szMsg = getResources().getString(R.string.gate_public_visitor);
            GateDB gateDB = new GateDB(this, _GateDBType);
            if (gateDB.isUserFinish(_lOrgID, lUserID) == false) {
                return R.string.gate_error_visitor_not_check_out;
            }
        }
        else {
            return R.string.update_new_version_to_support_this_function;
        }
        return 0;
    }
    /**
     * Handles the member lookup. It refuses non-members and members still checked in, then clears
     * the form, closes the code dialog and shows the member as the visitor.
     */
    private void loadMemberInfo(JSONObject jsonObj) {
        try {
            if (jsonObj.getInt(JK.JK_IsMember) == 0) {
                Toast.makeText(this, R.string.gate_error_not_member, Toast.LENGTH_LONG).show();
                return;
            }
            if (jsonObj.getInt(JK.JK_CheckInCount) > 0) {
                Toast.makeText(this, R.string.gate_not_check_out, Toast.LENGTH_LONG).show();
                return;
            }
            UserDB db = new UserDB(this);
            JSONArray jsonAry = jsonObj.getJSONArray(JK.JK_UserList);
            if (jsonAry.length() <= 0) {
                return;
            }
            db.updateItem(jsonAry);
            UserDB.UserItem userItem = db.getUser(jsonAry.getJSONObject(0).getLong(JK.JK_UserID));

            clrForm();
            if (_dlgDialog != null) {
                _dlgDialog.cancel();
                _dlgDialog = null;
            }

            _userVisitor = userItem;
            String szFile = "";
            if (_userVisitor._szFaceTNFileToken.length() > 0) {
                szFile = _userVisitor._szFaceTNFileToken;
            }
            dispVisitor(szFile, userItem._szUserName, userItem._szPhoneNum, "", "");

        } catch (JSONException e) {
            Log.e("------JSONException", e.toString());
        }
    }
    /**
     * Handles an invitation lookup reply. It rejects people still checked in, members on visitor
     * types and non-members on the member type, then fills the inviters, invitation IDs, title and
     * visitor.
     */
    private void loadSvrCheckInInvitation(JSONObject jsonObj) {
        String szMsg = "";
        try {
            if (jsonObj.getInt(JK.JK_CheckInCount) > 0) {
                if (_dlgDialog != null) {
                    TextView tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
                    tvErrMsg.setText(R.string.gate_not_check_out);
                    tvErrMsg.setVisibility(TextView.VISIBLE);

                    ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                    pgWait.setVisibility(View.GONE);
                    _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                }
                Toast.makeText(this, R.string.gate_not_check_out, Toast.LENGTH_LONG).show();
                return;
            }

            // IsMember 1 with types 2, 3, 4 or 6, or 0 with type 1, stops with a message in the
            // open dialog and a toast.
            if (jsonObj.getInt(JK.JK_IsMember) == 1)
            {
                if (_nFormAccessType == 2
                    || _nFormAccessType == 4
                    || _nFormAccessType == 3
                    || _nFormAccessType == 6)
                    {
                        if (_dlgDialog != null) {
                            TextView tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
                            tvErrMsg.setText(R.string.gate_error_member_no_need_invitation);
                            tvErrMsg.setVisibility(TextView.VISIBLE);

                            ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                            pgWait.setVisibility(View.GONE);
                            _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        }

                        Toast.makeText(this, R.string.gate_error_member_no_need_invitation, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            else if (jsonObj.getInt(JK.JK_IsMember) == 0) {
                if (_nFormAccessType == 1) {
                    if (_dlgDialog != null) {
                        TextView tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
                        tvErrMsg.setText(R.string.gate_error_not_member);
                        tvErrMsg.setVisibility(TextView.VISIBLE);

                        ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                        pgWait.setVisibility(View.GONE);
                        _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    }
                    Toast.makeText(this, R.string.gate_error_not_member, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            clrForm();

            JSONArray jsonAry = null;
            // For non-members at least one invitation must be listed; otherwise the visitor is
            // reported as not found.
            if (jsonObj.getInt(JK.JK_IsMember) == 0) {
                jsonAry = jsonObj.getJSONArray(JK.JK_InvList);
                if (jsonAry.length() == 0) {
                    if (_dlgDialog != null) {
                        TextView tvErrMsg = (TextView) _viewDialog.findViewById(R.id.tvErrMsg);
                        tvErrMsg.setText(R.string.gate_visitor_not_found);
                        tvErrMsg.setVisibility(TextView.VISIBLE);

                        ProgressBar pgWait = (ProgressBar) _viewDialog.findViewById(R.id.pgWait);
                        pgWait.setVisibility(View.GONE);
                        _dlgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        _dlgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    }
                    _tvMsg.setText(R.string.gate_visitor_not_found);
                    return;
                }
            }

            if (_dlgDialog != null) {
                _dlgDialog.cancel();
                _dlgDialog = null;
            }
            if (_nFormAccessType == 1) {
                szMsg = getResources().getString(R.string.gate_member);
            } else if (_nFormAccessType == 2) {
                szMsg = getResources().getString(R.string.gate_invited_visitor);
            }  else if (_nFormAccessType == 4) {
                szMsg = getResources().getString(R.string.gate_uninvited_visitor);
            } else if (_nFormAccessType == 3) {
                szMsg = getResources().getString(R.string.gate_verify_visitor);
            } else if (_nFormAccessType == 6) {
                szMsg = getResources().getString(R.string.gate_invited_verify_visitor);
            } else {
                szMsg = "Error";
            }

            _tvMsg.setText("");
            long lUserID = 0;
            UserDB userDB = new UserDB(this);
            _lVisitorReachTime = System.currentTimeMillis();
            _gateItem = null;
            // The server time replaces the device time set just above.
            _lVisitorReachTime = jsonObj.getLong(JK.JK_SvrTime);
            if (_nFormAccessType != 1) {
                // Each invitation adds its detail ID and inviter at the same index. The title of
                // the last one stays, and the visitor ID of the last one picks the visitor below.
                for (int i = 0; i < jsonAry.length(); i++) {
                    JSONObject jsonObjInvList = jsonAry.getJSONObject(i);
                    _lInvDtlID.add(jsonObjInvList.getLong(JK.JK_InvDtlID));
                    UserDB.UserItem userItem = userDB.getUserItem(jsonObjInvList.getLong(JK.JK_InvitorID));
                    _listUserInvitor.add(userItem);
                    lUserID = jsonObjInvList.getLong(JK.JK_VisitorID);
                    _txtTitle.setText(jsonObjInvList.getString(JK.JK_Title));
                    if (jsonObjInvList.getString(JK.JK_Memo).length() > 0) {
                        if (szMsg.length() > 0) {
                            szMsg += "\n";
                        }
                        szMsg += jsonObjInvList.getString(JK.JK_Memo);
                    }
                }
                dispInvitorByUser(_listUserInvitor, null);
            }

            JSONArray jsonAry1 = jsonObj.getJSONArray(JK.JK_UserList);
            // Without a user record, only the phone number remembered from the typed code is
            // shown.
            if (jsonAry1.length() == 0) {
                dispVisitor("", "", _szBufferPhoneNumber,"","");
            }
            if (jsonAry1.length() > 0) {
                userDB.updateItem(jsonAry1);
                UserDB.UserItem userItem = userDB.getUser(lUserID);
                _userVisitor = userItem;
                String szFile = "";
                if (_userVisitor._szFaceTNFileToken.length() > 0)
                    szFile = _userVisitor._szFaceTNFileToken;
                dispVisitor(szFile, userItem._szUserName, userItem._szPhoneNum, "","");
            }
        } catch (JSONException e) {
            Log.e("------JSONException", e.toString());
        }
    }
    /**
     * Adds one row to the inviter area: a picture sized like the visitor picture, and text with
     * the role, the verify time when set, the name and the phone.
     */
    private void subDispInvitor(String szTNFileToken, String szUserName, String szPhoneNum, long lVerifyTime) {
        String szFile = "";
        if (szTNFileToken.length() != 0) {
            szFile = szTNFileToken;
        }

        LinearLayout parent = new LinearLayout(this);
        parent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT));
        parent.setOrientation(LinearLayout.HORIZONTAL);

        ImageView imageView = new ImageView(this);
        imageView.setPadding(5 ,5 ,5 , 5);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLongClickable(true);
        int nWidth = (int)((float)_nScreenWidth * 0.3);
        // The size comes from the visitor picture's current measured width and height.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(_ivVisitorImg.getWidth(), _ivVisitorImg.getHeight()));
        parent.addView(imageView);

        if (szFile.length() == 0) {
            Bitmap bmProfile = BitmapFactory.decodeResource(getResources(), R.drawable.ic_no_user);
            imageView.setImageBitmap(bmProfile);
        }
        else {
            clsApp gApp = (clsApp)getApplication();
            gApp._downloadImgCtl.addDownload(szFile, Storage.getProfileDir(this), imageView, true);
        }

        // A verify time of 0 labels the row as inviter; a positive one labels it as verifier and
        // adds the time.
        String szMsg = getResources().getString(lVerifyTime == 0 ? R.string.gate_inviter : R.string.gate_verifier);
        if (lVerifyTime > 0) {
            szMsg += "\n" + Comm.TimeStampToLString(this, lVerifyTime);
        }
        szMsg += "\n" + szUserName + "\n" + szPhoneNum;

        TextView textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(szMsg);
        textView.setTextSize(18);
        parent.addView(textView);

        _vslInvitor.addView(parent);
    }
    /**
     * Draws one row per user. Without a gate inviter list every row uses verify time 0 and shows
     * as an inviter; otherwise entry i of that list supplies the time.
     */
    private void dispInvitorByUser(List<UserDB.UserItem> listUserInvitor, List<GateDB.GateInvitor> listGateInvitor) {
        for (int i = 0; i < listUserInvitor.size(); i++) {
            UserDB.UserItem userItem = listUserInvitor.get(i);
            String szFile = "";
            if (userItem._szFaceTNFileToken.length() > 0) {
                szFile = userItem._szFaceTNFileToken;
            }
            subDispInvitor(szFile, userItem._szUserName, userItem._szPhoneNum, listGateInvitor == null ? 0 : listGateInvitor.get(i)._lInvitorVerifyTime);
        }
    }
}
