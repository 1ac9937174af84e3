/*
 * Reads vehicle plates from the back camera and records a gate check-in or check-out for the group
 * that owns the matched plate. onCreate loads the organisation's plate list, and the camera source
 * sends frames through MyTextDetector to an OcrDetectorProcessor that is given this activity
 * through setParent. Recognised text comes in through the public scannedOCRList and TooManyText. A
 * match sets _lScannedGrpID, _bBusy and _bNeedSave. On the next frame, MyTextDetector.detect saves
 * a JPEG and posts DoChecking to the UI thread, which builds a JSON request and hands it to the
 * application's HTTP controller. While _bBusy or _bNotify is set, new scan results are ignored.
 */
package com.dormetro.ocr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.android.material.snackbar.Snackbar;
import com.dormetro.GateDB;
import com.dormetro.OrgGpListAdapter;
import com.dormetro.OrgGpListDB;
import com.dormetro.OrgLevelActivity;
import com.dormetro.OrgListAdapter;
import com.dormetro.OrgListDB;
import com.dormetro.R;
import com.dormetro.clsApp;
import com.dormetro.ocr.uiCamera.CameraSource;
import com.dormetro.ocr.uiCamera.CameraSourcePreview;
import com.dormetro.ocr.uiCamera.GraphicOverlay;
import com.dormetro.utility.Comm;
import com.dormetro.utility.GPS;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera source is built in onCreate, or after permission is granted. onResume starts it,
 * onPause stops the preview and onDestroy releases it. An onResume that runs before the source
 * exists does nothing, and the permission callback only creates the source.
 */
public final class OcrCaptureActivity extends AppCompatActivity {
    private static final String TAG = "OcrCaptureActivity";

    // Intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // Permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    // Constants used to pass extra data in the intent
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    /**
     * This is the extra key under which onTap returns the tapped block's text. The key is the
     * literal text "String".
     */
    public static final String TextBlockObject = "String";
    /**
     * onCreate reads the check-in extra with the literal "CheckIn", which equals this constant.
     */
    public static final String CheckIn = "CheckIn";

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<OcrGraphic> mGraphicOverlay;

    // helper objects for detecting taps and pinches.
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;

    /**
     * This holds the activity, used as a Context from anonymous runnables and from the detector's
     * frame thread.
     */
    private OcrCaptureActivity _Me;

    private TextView _txtInfo;
    /**
     * This is true while a one-second notice ("Too Many Text" or not found) is shown.
     * scannedOCRList and TooManyText return early while it is set, and DoTimer clears it.
     */
    private boolean _bNotify;
    /**
     * DoChecking uses this to choose between the check-in path and the check-out path.
     */
    private boolean _bCheckIn;
    /**
     * This comes from the "OrgID" extra and defaults to 0. It selects the plate list and goes into
     * every request body.
     */
    public long _lOrgID;
    /**
     * These are the plates and group IDs for the organisation. The list is never empty past
     * onCreate, because an empty list finishes the activity.
     */
    private List<OrgGpListDB.CarPlateItem> _CarPlateList;
    /**
     * onCreate computes the shortest plate length here, and the longest in the next field.
     */
    private int _nCarPlateMinLenght;
    private int _nCarPlateMaxLenght;
    /**
     * This is the group ID of the last match. DoChecking uses it in its query.
     */
    public long _lScannedGrpID;
    /**
     * This is the plate that matched most recently. It is copied into _szLastSuccessPlate once a
     * request has been handed off.
     */
    private String _szVerifyPlate;
    /**
     * This is the last plate that was sent, and it starts empty. scannedOCRList drops a lone text
     * equal to it and abandons the call when any candidate equals it, so the same car is not
     * processed twice in a row.
     */
    private String _szLastSuccessPlate;
    private ImageView _ivColor;
    /**
     * This is set when a plate matches and cleared by the runnable that detect posts after
     * DoChecking. Scan results are ignored while it is set.
     */
    private boolean _bBusy;
    private RelativeLayout _layoutMain;


    /**
     * This flag is written by scannedOCRList and read by detect on the frame thread. The next
     * frame seen while it is true is saved, and the flag is then cleared.
     */
    private boolean _bNeedSave;
    /**
     * This holds the path of the JPEG saved by the most recent detect call that had _bNeedSave
     * set.
     */
    public String _szCSImgFile;


    /**
     * This maps display rotation to degrees, for example ROTATION_0 to 90 and ROTATION_270 to 0.
     */
    private static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
    /**
     * In this table ROTATION_0 maps to 270. For rotations 0, 90 and 180 the entry plus the
     * matching DEFAULT_ORIENTATIONS entry is 360, and for 270 both entries are 0.
     */
    private static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();

    static {
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    static {
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    /**
     * This sets up the views and gesture detectors, creates the camera source or asks for
     * permission, and loads the plate list with its length bounds.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.ocr_capture);

        // The plates start empty so that the first real match is never mistaken for a repeat.
        _szVerifyPlate = "";
        _szLastSuccessPlate = "";

        _bBusy = false;
        _bNotify = false;
        _bNeedSave = false;

        _Me = this;

        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay<OcrGraphic>) findViewById(R.id.graphicOverlay);

        // read parameters from the intent used to launch the activity.
        boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, false);
        boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);
        // When the extra is missing this is false, so DoChecking takes the check-out path.
        _bCheckIn = getIntent().getBooleanExtra("CheckIn", false);
        _lOrgID = getIntent().getLongExtra("OrgID",0);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Without permission, the source is created later in onRequestPermissionsResult.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }

        gestureDetector = new GestureDetector(this, new CaptureGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        _txtInfo = (TextView) findViewById(R.id.txtInfo);
        _txtInfo.setText("Screen Plate...");
        _ivColor = (ImageView)findViewById(R.id.ivColor);
        _ivColor.setVisibility(View.GONE);

        _layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);


        OrgGpListDB db = new OrgGpListDB(this);
        _CarPlateList = db.getOrgGpCarPlateList(_lOrgID);

        // An organisation without plates closes the activity. The return skips the length scan,
        // which needs at least one plate.
        if(_CarPlateList.size()==0)
        {
            Toast.makeText(this, "No Car Plate", Toast.LENGTH_LONG).show();

            finish();
            return;
        }

        // The bounds start at 1000 and 0 so that the first plate sets both. For example, plates
        // "AB1" and "WXY1234" give a minimum of 3 and a maximum of 7.
        _nCarPlateMinLenght = 1000;
        _nCarPlateMaxLenght = 0;
        for(int i=0;i<_CarPlateList.size();i++)
        {
            if(_CarPlateList.get(i).szCarPlate.length()> _nCarPlateMaxLenght)
                _nCarPlateMaxLenght = _CarPlateList.get(i).szCarPlate.length();
            if(_CarPlateList.get(i).szCarPlate.length() < _nCarPlateMinLenght)
                _nCarPlateMinLenght = _CarPlateList.get(i).szCarPlate.length();
        }
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is needed, the request is sent straight away.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        // This is captured because inside the anonymous listener, this refers to the listener and
        // not the activity.
        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        // The Snackbar stays up until OK is tapped, and tapping OK sends the permission request.
        Snackbar.make(mGraphicOverlay, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.dialog_msg_ok, listener)
                .show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors are called and their results stored before the || test, so
        // short-circuiting never stops the gesture detector from seeing an event.
        boolean b = scaleGestureDetector.onTouchEvent(e);

        boolean c = gestureDetector.onTouchEvent(e);

        return b || c || super.onTouchEvent(e);
    }

    /**
     * Creates the camera source, feeding its frames to the text detector.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // The recognizer is wrapped so that a frame can be saved once a plate has been matched.
        TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();

        // Every frame goes through the wrapper's detect, which can save the frame before
        // delegating to the recognizer.
        Detector<TextBlock> textDetector = new MyTextDetector(textRecognizer);

        // The processor gets both the overlay and this activity, which lets recognised text reach
        // scannedOCRList and TooManyText.
        OcrDetectorProcessor mTextDetectorProcessor = new OcrDetectorProcessor(mGraphicOverlay);
        mTextDetectorProcessor.setParent(this);
        textDetector.setProcessor(mTextDetectorProcessor);




        if (!textRecognizer.isOperational()) {
            // Note: The first time that an app using a Vision API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any text,
            // barcodes, or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            {boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

                if (hasLowStorage) {
                    Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                    Log.w(TAG, getString(R.string.low_storage_error));
                }
            }
        }




        // The source is built with camera facing 0, a requested 640x480 preview at 2 frames per
        // second, and flash and focus modes taken from the intent extras. When an option is off,
        // its mode is passed as null.
        mCameraSource = new CameraSource.Builder(getApplicationContext(), textDetector)
                .setFacing(0) // back-facing camera
                .setRequestedPreviewSize(640, 480)
                .setRequestedFps(2.0f)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This does nothing until mCameraSource exists.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // mPreview is null only if the layout lacks the view. Stopping here keeps the camera from
        // running while the activity is paused.
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array, which comes from an interrupted request, is treated like a
        // denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, false);
            boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);
            createCameraSource(autoFocus, useFlash);
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // Tapping OK on the denial dialog closes the activity.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.dialog_msg_ok, listener)
                .show();
    }

    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // If Play services are unavailable, the error dialog is shown, but the camera start is
        // still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // After an IOException the source is released and set to null, so later onResume calls
        // skip the start.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }


    /**
     * This shows "Too Many Text" for one second. It returns early while a match is being handled
     * or another notice is shown.
     */
    public void TooManyText()
    {
        if(_bBusy||_bNotify)return;

        // The thread only posts to the text view, so the text, the flag and DoTimer all run on the
        // UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                _txtInfo.post(new Runnable() {
                    @Override
                    public void run() {
                        _txtInfo.setText("Too Many Text");
                        _bNotify = true;
                        DoTimer();
                    }
                });
            }
        });
        thread.start();
    }

    private void DoTimer()
    {
        // The Handler binds to the calling thread's looper. Here that is the UI thread, because
        // DoTimer is only called from posted runnables.
        Handler handler = new Handler();
        // After 1000 ms, the prompt text is restored and _bNotify is cleared, which lets scan
        // results in again.
        handler.postDelayed(new Runnable() {
            public void run() {
                {
                    _txtInfo.setText("Screen Plate...");

                    _bNotify = false;
                }
            }
        }, 1000);
    }


    /**
     * This turns recognised texts into candidate plates, looks for the first known plate among
     * them, and then either flags the next frame for saving or shows a one-second red not-found
     * notice.
     */
    public void scannedOCRList(List<String> ocrList) {


        if(_bBusy||_bNotify)return;

        // Candidate plates: each text, and each pair of texts joined together.
        List<String> plateList = new ArrayList<>();
        // A single text is the only candidate, unless it equals the last sent plate. An empty list
        // goes to the else branch, yields no candidates and so shows not-found.
        if(ocrList.size()==1)
        {
            if(!_szLastSuccessPlate.equals(ocrList.get(0)))
                plateList.add(ocrList.get(0));
        }
        else
        {
            for(int i=0;i<ocrList.size();i++)
            {
                String strA = ocrList.get(i);
                if(strA.length() <= _nCarPlateMaxLenght && strA.length() >= _nCarPlateMinLenght)
                {
                    // A candidate equal to the last sent plate ends the whole call, and no
                    // not-found notice is shown.
                    if(_szLastSuccessPlate.equals(strA))
                        return;
                    plateList.add(strA);
                }
                // Each ordered pair with i different from j is joined both ways. For ["AB","123"]
                // the candidates are "AB", "AB123", "123" and "123AB". Three texts give 3 + 6 = 9
                // candidates.
                for(int j=0;j<ocrList.size();j++)
                {
                    if(i == j)
                        continue;
                    String strB = ocrList.get(j);
                    if((strA + strB).length() <= _nCarPlateMaxLenght && (strA + strB).length() >= _nCarPlateMinLenght)
                    {
                        if(_szLastSuccessPlate.equals(strA + strB))
                            return;
                        plateList.add(strA + strB);
                    }
                }
            }
        }

        // Plates are checked in list order and the first one found wins. A group ID of 0 or less
        // counts as no match.
        long lGrpID = 0;
        for(int i=0;i<_CarPlateList.size();i++)
        {
            if(plateList.contains(_CarPlateList.get(i).szCarPlate))
            {
                _szVerifyPlate = _CarPlateList.get(i).szCarPlate;
                lGrpID = _CarPlateList.get(i).lGrpID;
                break;
            }
        }

        // On a match nothing is shown yet. The saved frame's runnable later updates the screen
        // through DoChecking.
        if(lGrpID > 0)
        {
            // The next detected frame is saved and the check-in/out is done from there.
            _lScannedGrpID = lGrpID;
            _bBusy = true;
            _bNeedSave = true;
            return;
        }

        // The thread only posts the red not-found display to the UI thread, and then starts the
        // one-second timer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                _txtInfo.post(new Runnable() {
                    @Override
                    public void run() {

                        _layoutMain.setBackgroundResource(R.color.color_red);
                        _txtInfo.setBackgroundResource(R.color.color_red);
                        _txtInfo.setText(R.string.Not_Found);
                        _ivColor.setColorFilter(ContextCompat.getColor(_Me, R.color.color_red));
                        _ivColor.setVisibility(View.VISIBLE);

                        _bNotify = true;
                        DoTimer();
                    }
                });
            }
        }).start();
    }

    /**
     * This runs on the UI thread, posted from detect. It loads the scanned group, shows its name
     * on green, and sends either a check-in or a check-out.
     */
    private void DoChecking()
    {
        OrgGpListDB db = new OrgGpListDB(this);
        // The numeric group ID is concatenated straight into the query text.
        String selectQuery = "select *  from TblOrgGrpList WHERE  GrpID=" + _lScannedGrpID;
        List<OrgGpListAdapter.OrgGpListItem> grpList = db.getOrgGpList(selectQuery);
        // When no row is found, it returns without changing the screen. The caller still clears
        // _bBusy afterwards.
        if(grpList.size() == 0)
        {
            return;
        }

        OrgGpListAdapter.OrgGpListItem grpItem = grpList.get(0);
        // An empty group display name falls back to the user's name.
        if(grpItem._szUserGrpDispName.length()==0)
            _txtInfo.setText(grpItem._userItem._szUserName);
        else
            _txtInfo.setText(grpItem._szUserGrpDispName);

        _layoutMain.setBackgroundResource(R.color.color_green);
        _txtInfo.setBackgroundResource(R.color.color_green);
        _ivColor.setColorFilter(ContextCompat.getColor(_Me, R.color.color_green));
        _ivColor.setVisibility(View.VISIBLE);


        if(_bCheckIn)
        {
            SaveCheckIn(grpItem);
        }
        else
        {
            GateDB gatedb = new GateDB(this,1);

            // A non-empty result must hold at least two entries, because the first two are passed
            // to SaveUnSendCheckOut. An empty result means the last stored check-in header ID is
            // closed instead.
            List<String> listStr = gatedb.getLastUnSendCheckInMember(_lOrgID,grpItem._userid);
            if(listStr.size()==0)
            {
                Long lGateHdrID = gatedb.getLastCheckInMember(_lOrgID,grpItem._userid);
                SaveCheckOut(lGateHdrID);
            }
            else
            {
                SaveUnSendCheckOut(listStr.get(0),listStr.get(1));
            }
        }
    }

    /**
     * This builds a check-out request for the given gate header and queues it on the application's
     * HTTP controller.
     */
    private void SaveCheckOut(Long lGateHdrID)
    {
        JSONObject postDataParams = null;

        // The same number goes in the body as SendRefID and becomes the request's _lKey.
        long lSendRefID = Comm.getUniqueNumber(this);

        try {
            postDataParams = new JSONObject();

            postDataParams.put(JK.JK_AppVersion, 74);
            postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(this));
            postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(this));
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_GateHdrID, lGateHdrID);
            postDataParams.put(JK.JK_CheckOutMemo, "");
            postDataParams.put(JK.JK_CheckOutGuardID, Comm.getMyID(this));
            postDataParams.put(JK.JK_SendRefID,lSendRefID);
            postDataParams.put(JK.JK_CheckOutType,5);
            postDataParams.put(JK.JK_LocalCheckOutTime,System.currentTimeMillis());
            postDataParams.put(JK.JK_SvrCheckOutTime,0);
            GPS gps = GPS.sharedInstance( this);
            Location loc = gps.getLastKnownLocation();

            // When no location is known, coordinates 0,0 are sent.
            if (loc == null) {
                postDataParams.put(JK.JK_CheckOutLocX, 0);
                postDataParams.put(JK.JK_CheckOutLocY, 0);
            } else {
                postDataParams.put(JK.JK_CheckOutLocX, loc.getLongitude());
                postDataParams.put(JK.JK_CheckOutLocY, loc.getLatitude());
            }

            postDataParams.put(JK.JK_IsFinish, true);





        } catch (JSONException e) {
            Comm.AppendLog(this, "xxxx", e);
            Log.d("------", e.toString());
            e.printStackTrace();
        }



        String szLastConnURL="Gate/CheckOut";
        String szLastConnName="GateCheckIn";
        clsApp gApp = (clsApp)getApplication();
        // The request is queued under the connection name "GateCheckIn" with the path
        // "Gate/CheckOut".
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp,szLastConnName,false,szLastConnURL,postDataParams);
        httpURLItem._lKey = lSendRefID;
        gApp._httpURLCtrl.run(httpURLItem);

        // Here the plate is recorded as sent without looking at the result of run.
        _szLastSuccessPlate = _szVerifyPlate;
    }

    /**
     * This reuses a stored, unsent check-in record, fills in its check-out fields and queues it
     * again.
     */
    private void SaveUnSendCheckOut(String szJsonData, String szJsonImg)
    {
        JSONObject postDataParams = null;
        long lSendRefID = 0;
        try {
            // If the stored text fails to parse, postDataParams stays null and lSendRefID stays 0
            // when they are passed to HttpURLItem.
            postDataParams = new JSONObject(szJsonData);


            // The record's own SendRefID is kept as the request key, so the check-out refers to
            // the same record.
            lSendRefID = postDataParams.getLong(JK.JK_SendRefID);
            postDataParams.put(JK.JK_CheckOutType,5);
            postDataParams.put(JK.JK_LocalCheckOutTime,System.currentTimeMillis());
            postDataParams.put(JK.JK_SvrCheckOutTime,0);
            postDataParams.put(JK.JK_CheckOutMemo, "");
            postDataParams.put(JK.JK_CheckOutGuardID, Comm.getMyID(this));
            GPS gps = GPS.sharedInstance( this);
            Location loc = gps.getLastKnownLocation();

            if (loc == null) {
                postDataParams.put(JK.JK_CheckOutLocX, 0);
                postDataParams.put(JK.JK_CheckOutLocY, 0);
            } else {
                postDataParams.put(JK.JK_CheckOutLocX, loc.getLongitude());
                postDataParams.put(JK.JK_CheckOutLocY, loc.getLatitude());
            }

            postDataParams.put(JK.JK_IsFinish, true);
        } catch (JSONException e) {
            Comm.AppendLog(this, "xxx", e);
            Log.d("------", e.toString());
            e.printStackTrace();
        }

        // Unlike the other methods, this one does not update _szLastSuccessPlate.
        String szLastConnURL="Gate/CheckIn";
        String szLastConnName="GateCheckIn";
        clsApp gApp = (clsApp)getApplication();
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp,szLastConnName,false,szLastConnURL,postDataParams);
        httpURLItem._lKey = lSendRefID;
        gApp._httpURLCtrl.run(httpURLItem);
    }

    /**
     * This builds a full check-in record for the group's user, with empty invitation lists and
     * zeroed check-out fields, and queues it.
     */
    private void SaveCheckIn(OrgGpListAdapter.OrgGpListItem grpItem)
    {
        JSONObject postDataParams = null;

        long lSendRefID = Comm.getUniqueNumber(this);
        JSONArray  jsonAryInvitor = new JSONArray();

        try {
            JSONArray  jsonAry = new JSONArray();

            postDataParams = new JSONObject();

            postDataParams.put(JK.JK_AppVersion, 74);
            postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(this));
            postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(this));
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_CheckInGuardID, Comm.getMyID(this));
            postDataParams.put(JK.JK_CheckOutGuardID,0);
            postDataParams.put(JK.JK_AccessType, 1);
            postDataParams.put(JK.JK_InvitorID, 0);
            postDataParams.put(JK.JK_VisitorID, grpItem._userid);
            postDataParams.put(JK.JK_VisitorIC, "");
            postDataParams.put(JK.JK_VisitorRefNum,"");
            postDataParams.put(JK.JK_VisitorPhoneNumber,grpItem._userItem._szPhoneNum);
            postDataParams.put(JK.JK_VisitorName,grpItem._userItem._szUserName);
            postDataParams.put(JK.JK_VisitorReachTime,System.currentTimeMillis());
            postDataParams.put(JK.JK_CheckInType,5);
            postDataParams.put(JK.JK_LocalCheckInTime,System.currentTimeMillis());
            postDataParams.put(JK.JK_SvrCheckInTime,0);
            postDataParams.put(JK.JK_CheckOutType,0);
            postDataParams.put(JK.JK_LocalCheckOutTime,0);
            postDataParams.put(JK.JK_SvrCheckOutTime,0);
            postDataParams.put(JK.JK_SendRefID,lSendRefID);
            postDataParams.put(JK.JK_Title,"");
            postDataParams.put(JK.JK_CheckInMemo,"");
            postDataParams.put(JK.JK_CheckOutMemo,"");
            postDataParams.put(JK.JK_DeleteTime,0);
            GPS gps = GPS.sharedInstance( this);
            Location loc = gps.getLastKnownLocation();

            if (loc == null) {
                postDataParams.put(JK.JK_CheckInLocX, 0);
                postDataParams.put(JK.JK_CheckInLocY, 0);
            } else {
                postDataParams.put(JK.JK_CheckInLocX, loc.getLongitude());
                postDataParams.put(JK.JK_CheckInLocY, loc.getLatitude());
            }

            postDataParams.put(JK.JK_CheckOutLocX,0);
            postDataParams.put(JK.JK_CheckOutLocY, 0);
            postDataParams.put(JK.JK_InvDtlIdList, jsonAry);
            postDataParams.put("InvitorIdList", jsonAryInvitor);
            postDataParams.put(JK.JK_VisitorTNFileToken, "");
            postDataParams.put(JK.JK_VisitorFSFileToken, "");
            postDataParams.put(JK.JK_VisitorCSFileToken, "");

            // The organisation's level decides whether the visit stays open for a later check-out
            // (IsFinish false) or is closed at once (IsFinish true).
            OrgListDB db = new OrgListDB(this);
            OrgListAdapter.OrgListItem orgItem = db.getOrgByOrgID(_lOrgID);

            if (OrgLevelActivity.needCheckOut(orgItem._lOrgLevel)) {
                postDataParams.put(JK.JK_IsFinish, false);
            } else {
                postDataParams.put(JK.JK_IsFinish, true);
            }
        } catch (JSONException e) {
            Comm.AppendLog(this, "xxx", e);
            Log.d("------", e.toString());
            e.printStackTrace();
        }

        String szLastConnURL="Gate/CheckIn";
        String szLastConnName="GateCheckIn";
        clsApp gApp = (clsApp)getApplication();
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp,szLastConnName,false,szLastConnURL,postDataParams);
        httpURLItem._lKey = lSendRefID;
        // The plate is recorded as sent only when run returns true, so a failed hand-off lets the
        // same plate match again.
        if(!gApp._httpURLCtrl.run(httpURLItem))
        {
            return;
        }

        _szLastSuccessPlate = _szVerifyPlate;
    }

    /**
     * Called on a single tap. If a TextBlock is found at the tapped raw screen position,
     * its value is put in the result Intent as the TextBlockObject extra and the activity finishes.
     *
     * @param rawX - the raw position of the tap
     * @param rawY - the raw position of the tap.
     * @return true if a text block was found at the tapped position.
     */
    private boolean onTap(float rawX, float rawY) {
        // The hit test uses raw screen coordinates from the tap event.
        OcrGraphic graphic = mGraphicOverlay.getGraphicAtLocation(rawX, rawY);
        TextBlock text = null;
        boolean result = false;
        if (graphic != null) {
            text = graphic.getTextBlock();
            if (text != null && text.getValue() != null) {
                Intent data = new Intent();
                data.putExtra(TextBlockObject, text.getValue());
                setResult(CommonStatusCodes.SUCCESS, data);
                finish();
            }
            else {
                Log.d(TAG, "text data is null");
            }
        }
        else
        {
            Log.d(TAG,"no text detected");
        }
        // This returns true whenever the hit graphic had a text block, even one whose value was
        // null.
        return result || text != null;
    }

    /**
     * A confirmed single tap goes to onTap, and falls back to the default handling when no text
     * block is hit.
     */
    private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return onTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Pinches do not zoom while the gesture is in progress; the zoom is applied once, when the
     * gesture ends.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector
         * will continue to accumulate movement until an event is
         * handled. This can be useful if an application, for example,
         * only wants to update scaling factors if the change is
         * greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false makes the detector keep accumulating movement instead of treating
            // each step as handled.
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture. For example, if a gesture is beginning
         * with a focal point outside of a region where it makes
         * sense, onScaleBegin() may return false to ignore the
         * rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The factor reported at the end of the gesture is passed once to the camera source's
            // doZoom.
            if (mCameraSource != null) {
                mCameraSource.doZoom(detector.getScaleFactor());
            }
        }
    }


    /**
     * This wraps the TextRecognizer so that a frame can be saved after a match. Detection itself
     * is always delegated.
     */
    class MyTextDetector extends Detector<TextBlock> {
        private TextRecognizer mDelegate;

        MyTextDetector(TextRecognizer delegate) {
            mDelegate = delegate;
        }

        public SparseArray<TextBlock> detect(Frame frame) {
            if(_bNeedSave) {
                // The grayscale buffer is treated as NV21 data sized from the frame metadata, so
                // it can be JPEG-compressed through YuvImage.
                YuvImage yuvImage = new YuvImage(frame.getGrayscaleImageData().array(), ImageFormat.NV21, frame.getMetadata().getWidth(), frame.getMetadata().getHeight(), null);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The whole frame is compressed at quality 100, then decoded into a Bitmap so that
                // it can be rotated.
                yuvImage.compressToJpeg(new Rect(0, 0, frame.getMetadata().getWidth(), frame.getMetadata().getHeight()), 100, byteArrayOutputStream);
                byte[] jpegArray = byteArrayOutputStream.toByteArray();
                Bitmap bm = BitmapFactory.decodeByteArray(jpegArray, 0, jpegArray.length);
                // The image is rotated 90 degrees before saving.
                bm = Comm.rotateImage(bm,90.0f);

                // The path is a temporary file name plus ".jpg", and it is stored in the shared
                // field.
                _szCSImgFile = Comm.getTmpFilePath(_Me) + ".jpg";
                Comm.saveToFile(_Me,bm,_szCSImgFile);


                // The thread only posts to the UI thread. There DoChecking runs, and then _bBusy
                // is cleared so that scanning resumes.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        _txtInfo.post(new Runnable() {
                            @Override
                            public void run() {
                                _txtInfo.setText(getResources().getString(R.string.gate_scan_waiting));
                                _ivColor.setVisibility(View.INVISIBLE);

                                DoChecking();

                                _bBusy = false;
                            }
                        });
                    }
                });
                thread.start();


                // Clearing the flag means only one frame is saved per match.
                _bNeedSave = false;
            }
            // The saved frame is still passed to the recognizer, so its results still reach the
            // processor, although scannedOCRList ignores them while _bBusy is set.
            return  mDelegate.detect(frame);
        }



        /**
         * The rest of the detector interface is forwarded unchanged to the wrapped recognizer.
         */
        public boolean isOperational() {
            return this.mDelegate.isOperational();
        }

        public boolean setFocus(int id) {
            return this.mDelegate.setFocus(id);
        }

        public void release() {
            this.mDelegate.release();
        }
    }
}
