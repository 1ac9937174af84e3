/*
 * Runs a camera screen that takes a still picture on a short press or records a video while the
 * capture button is held, then hands the result back to its caller. Opening the camera, starting
 * the preview and preparing MediaRecorder run off the UI thread in MediaPrepareTask, whose result
 * either shows the capture button or ends the activity. Press and release events set the
 * _bCaptureDown and _bCaptureUp flags, and a 500 ms Handler timer decides between picture and
 * video. Those flags are cleared once the capture is handled, so the next press is accepted. Each
 * file goes to PreviewVideoActivity for confirmation when NeedRetry is set, or is otherwise added
 * to _lstFileName until MaxPictureCount is reached. An orientation listener supplies _nRotation,
 * which is used to rotate pictures and to tag videos.
 */
package com.dormetro.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dormetro.R;
import com.dormetro.clsApp;
import com.dormetro.utility.Comm;
import com.dormetro.utility.ZoomableTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraVideoActivity extends Activity implements TextureView.SurfaceTextureListener {

	private static final String TAG = "Recorder";
	private static final int REQUEST_AUDIO_PERMISSIONS = 1;
	private static final int REQUEST_CAMERA_PERMISSION = 2;
	/**
	 * Request code for PreviewVideoActivity; onActivityResult compares it against the low byte of
	 * the returned request code.
	 */
	private static final int RC_PREVIEW = 10;

	/**
	 * Values of the PictureVideo extra sent to PreviewVideoActivity and returned to the caller: 1
	 * marks a picture and 2 a recorded video.
	 */
	public static int PREVIEW_CAM_PICTURE = 1;
	public static int PREVIEW_CAM_VIDEO = 2;
	public static int PREVIEW_FULL_VIDEO = 3;

	private Camera mCamera;
	private ZoomableTextureView mPreview;
	private MediaRecorder mMediaRecorder;
	/**
	 * Set true in MediaPrepareTask only after MediaRecorder.start() returns, and set false when
	 * stopping; stopRecordingVideo defers its work while this is false.
	 */
	private boolean isRecording = false;
	private File mOutputFile;
	/**
	 * Records a release that arrived before recording had started, so onPostExecute can stop the
	 * recording as soon as it begins.
	 */
	private boolean _bStopPending;

	private Handler _handleTouchTimer;
	private Runnable _runnableTouchTimer;
	/**
	 * Current camera zoom index, kept across camera reopens so that startPreview can apply it
	 * again.
	 */
	private int _nZoomRate = 0;
	private int _nStartCamFrontBack;
	/**
	 * _bCaptureDown and _bCaptureUp make sure each press is handled once; they are cleared only
	 * after a capture finishes or fails.
	 */
	private boolean _bCaptureDown = false;
	private boolean _bCaptureUp = false;
	private boolean _bNeedRetry;
	private boolean _bPictureOnly;
	private LinearLayout _hslMultiImg;
	private HorizontalScrollView _hsMultiImg;
	/**
	 * A value of 0 returns after the first capture; a positive value collects that many files
	 * before returning, with a thumbnail added for each picture.
	 */
	private int _nMaxPictureCount;
	/**
	 * A value of 0 makes startPreview open getDefaultFrontFacingCameraInstance and 1 makes it open
	 * getDefaultBackFacingCameraInstance; the switch button toggles between the two.
	 */
	private int _nCamFrontBack;
	private boolean _bNeedMsg;
	private int _nScnWidth;
	private CameraVideoActivity _me = this;
	private boolean mIsAutoFocusing;
	private SurfaceTexture _surfaceTexture;
	/**
	 * Device rotation in quarter turns, from 0 to 3, written by mOrientationListener.
	 */
	private int _nRotation;
	/**
	 * True once the hold timer has started recording, which tells the release handler to stop a
	 * video instead of taking a picture.
	 */
	private boolean _bVideoTouch = false;
	private List<String> _lstFileName;
	/**
	 * Set by startPreview so that onSurfaceTextureAvailable binds a texture only after the camera
	 * is open.
	 */
	private boolean _bInitSurfaceTexture;
	private ImageView _ivSwitchCam;
	private ImageView _ibCapture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_video);

		_bInitSurfaceTexture = false;
		Intent intent = getIntent();
		Log.d("--setOnTouchListener-->", "1111111111111111111111111");
		// NeedRetry defaults to true, so unless the caller turns it off, every capture goes
		// through PreviewVideoActivity.
		_bNeedRetry = intent.getBooleanExtra("NeedRetry", true);
		_bPictureOnly = intent.getBooleanExtra("PictureOnly", false);
		_nMaxPictureCount = intent.getIntExtra("MaxPictureCount", 0);
		_nStartCamFrontBack = intent.getIntExtra("StartCamFrontBack", 0);
		_bNeedMsg = intent.getBooleanExtra("NeedMsg", false);
		_lstFileName = new ArrayList<String>();
		// The same list object is stored on the application, so files collected here are visible
		// there as they are added.
		if (_nMaxPictureCount > 0) {
			clsApp gApp = (clsApp) getApplication();
			gApp._lstCameraVideoFileName = _lstFileName;
		}
		_nCamFrontBack = _nStartCamFrontBack;
		_nScnWidth = Comm.getScreenWidth(this);

		mPreview = (ZoomableTextureView) findViewById(R.id.surface_view);
		mPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DoClick(v);
			}
		});
		mPreview._cameraVideoActivity = this;
		mPreview.setSurfaceTextureListener(this);

		_hslMultiImg = (LinearLayout) findViewById(R.id.hslMultiImg);
		_hsMultiImg = (HorizontalScrollView) findViewById(R.id.hsMultiImg);
		// Without a picture limit no thumbnails are ever added, so the strip is hidden.
		if (_nMaxPictureCount == 0)
			_hsMultiImg.setVisibility(View.GONE);

		_ivSwitchCam = (ImageView) findViewById(R.id.ivSwitchCam);
		_ivSwitchCam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DoClick(v);
			}
		});
		_ibCapture = (ImageView) findViewById(R.id.ibCapture);
		// Stays hidden until a MediaPrepareTask succeeds, so no capture can be attempted before
		// the camera is open.
		_ibCapture.setVisibility(View.INVISIBLE);
		// In picture-only mode a click takes a picture; otherwise press and release are tracked
		// separately to tell a short press from a hold.
		if (_bPictureOnly) {
			_ibCapture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DoClick(v);
				}
			});
		} else {
			_ibCapture.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Log.d("--setOnTouchListener-->", "-1");

						// Repeated down events are ignored until the current capture is finished
						// and the flag is cleared.
						if (_bCaptureDown)
							return true;

						_bCaptureDown = true;
						// Re-enables orientation tracking for this press, because every release
						// disables it again.
						mOrientationListener.enable();
						Log.d("--setOnTouchListener-->", "1");
						DoVideoTouch(false);
						return true;

					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						Log.d("--setOnTouchListener-->", "2");

						if (_bCaptureUp)
							return true;

						_bCaptureUp = true;
						// Cancels the pending recording timer; if the timer had not fired yet,
						// _bVideoTouch is still false and the press counts as a picture.
						DoVideoTouch(true);
						if (!_bVideoTouch) {
							Log.d("--setOnTouchListener-->", "3");
							takePicture();
						} else {
							stopRecordingVideo();
						}
						mOrientationListener.disable();
						Log.d("--setOnTouchListener-->", "4");
						return true;
					}

					return false;
				}
			});
		}

		Log.d("------->", "-------------Start-----------");
		// The camera permission is requested first. The audio request follows from
		// onRequestPermissionsResult once the camera is granted, or is made here when only audio
		// is missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasPermissionsGranted(Manifest.permission.CAMERA)) {
				requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
				return;
			}
		}
		if (!_bPictureOnly) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!hasPermissionsGranted(Manifest.permission.RECORD_AUDIO)) {
					requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_AUDIO_PERMISSIONS);
					return;
				}
			}
		}
	}

	/**
	 * Handles clicks from the switch button, from the capture button in picture-only mode and from
	 * the preview itself.
	 */
	public void DoClick(View v) {

		if (v == _ivSwitchCam) {
			if (_nCamFrontBack == 0)
				_nCamFrontBack = 1;
			else
				_nCamFrontBack = 0;

			if (mCamera == null)
				return;

			// Once the camera is released mCamera is null, so MediaPrepareTask with 0 makes
			// startPreview open the other camera chosen above.
			mCamera.stopPreview();
			releaseCamera();
			new MediaPrepareTask().execute(0, null, null);
		}
		if (v==_ibCapture) {
			if (_bCaptureDown)
				return;

			_bCaptureDown = true;
			takePicture();
		}
		if (v == mPreview) {
			if (mCamera != null) {
				// Only one autofocus runs at a time; the flag is cleared by the callback, by a
				// thrown exception, or when the camera is released.
				if (mIsAutoFocusing) {
					return;
				}
				// To set auto-focus
				try {
					mIsAutoFocusing = true;
					mCamera.cancelAutoFocus();
					mCamera.autoFocus(new Camera.AutoFocusCallback() {

						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							mIsAutoFocusing = false;
							if (!success) {
								Toast.makeText(_me, "Unable to auto-focus!", 0).show();
							}
						}
					});
				} catch (Throwable e) {
					mIsAutoFocusing = false;
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Makes the same autofocus request as the preview click in DoClick, with the same
	 * one-at-a-time guard but without catching exceptions from the camera.
	 */
	public void doFocus() {
		if (mCamera != null) {
			if (mIsAutoFocusing) {
				return;
			}
			// To set auto-focus
			mIsAutoFocusing = true;
			mCamera.cancelAutoFocus();
			mCamera.autoFocus(new Camera.AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					mIsAutoFocusing = false;
					if (!success) {
						Toast.makeText(_me, "Unable to auto-focus!", 0).show();
					}
				}
			});
		}
	}
	
	/**
	 * Maps the preview's scale factor to a camera zoom index at ten steps per 1.0 of scale. For
	 * example, 1.5 gives (0.5*10)=5, which is then clamped to getMaxZoom(). Camera parameters are
	 * written only when the index changes.
	 */
	public void zoom(float mScaleFactor) {
		int nScale = (int) ((mScaleFactor - 1) * 10);
		Camera.Parameters params = mCamera.getParameters();
		if (nScale > params.getMaxZoom()) {
			nScale = params.getMaxZoom();
		}
		if (_nZoomRate == nScale)
			return;

		_nZoomRate = nScale;
		params.setZoom(_nZoomRate);
		mCamera.setParameters(params);
	}

	/**
	 * Saves the zoomed preview frame rotated by _nRotation quarter turns (1 is 90, 2 is 180, 3 is
	 * 270). A failed write is logged and null is returned.
	 */
	private Bitmap captureBitmap(String szFilePath) {
		Bitmap bm = mPreview.getZoomedBitmap();
		if (_nRotation == 1)
			bm = Comm.rotateImage(bm, 90);

		if (_nRotation == 2)
			bm = Comm.rotateImage(bm, 180);

		if (_nRotation == 3)
			bm = Comm.rotateImage(bm, 270);

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(szFilePath);
			// Writes a JPEG at quality 100; a false return from compress is handled the same way
			// as an exception.
			if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, out))
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Returns the rotated bitmap, which takePicture stores on the application.
		return bm;
	}

	private void addPictureToMultiImg(String szFilePath) {
		// Thumbnails are square, with a side of one eighth of the screen width. On a 1080 px
		// screen the side is 135. A 1920x1080 picture has a shorter side of 1080, so fMulti is 8
		// and it is scaled to 240x135, then center-cropped to 135x135 by the view.
		int nHeight = _nScnWidth / 8;
		Bitmap bm = BitmapFactory.decodeFile(szFilePath);
		float fMulti = ((((bm.getWidth() > bm.getHeight()) ? bm.getHeight() : bm.getWidth())) / (float) nHeight);
		bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() / fMulti), (int) (bm.getHeight() / fMulti), true);

		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(nHeight, nHeight));
		imageView.setPadding(5, 5, 5, 5);
		imageView.setImageBitmap(bm);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		_hslMultiImg.addView(imageView);
	}

	private void takePicture() {
		// The bitmap is kept on the application in _bmPassing; a failed capture clears both press
		// flags so the button works again.
		String szFilePath = Comm.getTmpFilePath(this) + ".jpg";
		((clsApp) getApplication())._bmPassing = captureBitmap(szFilePath);
		if (((clsApp) getApplication())._bmPassing == null) {
			_bCaptureDown = false;
			_bCaptureUp = false;
			return;
		}
		// With NeedRetry the decision passes to PreviewVideoActivity, and the press flags stay set
		// until onActivityResult clears them.
		if (_bNeedRetry) {
			Intent intent = new Intent(CameraVideoActivity.this, PreviewVideoActivity.class);
			intent.putExtra("FileName", szFilePath);
			intent.putExtra("PictureVideo", PREVIEW_CAM_PICTURE);
			intent.putExtra("Rotation", _nRotation);
			intent.putExtra("NeedMsg", _bNeedMsg);
			startActivityForResult(intent, RC_PREVIEW);
		} else {
			_lstFileName.add(szFilePath);
			boolean bBreak = false;
			// With a limit of 0 the first picture ends the activity; with a limit of 3 the third
			// picture ends it, after its thumbnail is added.
			if (_nMaxPictureCount == 0)
				bBreak = true;
			else {
				if (_lstFileName.size() >= _nMaxPictureCount)
					bBreak = true;

				addPictureToMultiImg(szFilePath);
			}
			if (bBreak) {
				Intent intent = new Intent();
				intent.putExtra("FileName", szFilePath);
				intent.putExtra("PictureVideo", PREVIEW_CAM_PICTURE);
				setResult(RESULT_OK, intent);
				finish();
			}

			_bCaptureDown = false;
			_bCaptureUp  =false;
			Log.d("--setOnTouchListener-->", "false");
		}
	}
	
    /**
     * When bEnd is false, arms a 500 ms timer on a Handler created on the UI thread; when bEnd is
     * true, cancels that timer if it is still set. Whether the timer fired before the release is
     * read afterwards from _bVideoTouch.
     */
    private void DoVideoTouch(boolean bEnd) {
    	if (bEnd) {
    		if (_handleTouchTimer==null)
    			return;

    		_handleTouchTimer.removeCallbacks(_runnableTouchTimer);
    		_handleTouchTimer = null;
    		_runnableTouchTimer = null;
    		return;
    	}
    	_bVideoTouch = false;
    	_handleTouchTimer = new Handler();
    	// A press held longer than 500 ms starts video recording
    	_runnableTouchTimer = new Runnable() {
    		private int nDuration = 0;
    		@Override
    		public void run() {
    			if (startRecordingVideo())
    				_bVideoTouch = true;
    		}
    	};
    	_handleTouchTimer.postDelayed(_runnableTouchTimer, 500);
    }
	
	/**
	 * Stops the preview and queues MediaPrepareTask with 1. It returns true as soon as the task is
	 * queued, so recording may still be starting when the button is released, a case that
	 * _bStopPending covers.
	 */
	private boolean startRecordingVideo() {
		if (mCamera == null)
			return false;

		mCamera.stopPreview();
		isRecording = false;
		_bStopPending = false;
		new MediaPrepareTask().execute(1, null, null);
		return true;
	}
  
    /**
     * If stop() throws, usually because the press was too short, the file is deleted, the
     * recorder is released and the preview restarts. A stop before recording has begun is
     * carried out once it begins.
     */
    private void stopRecordingVideo() {
		if (!isRecording) {
			_bStopPending = true;
			return;
		}
		_bStopPending = false;
		isRecording = false;
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			Log.d(TAG, "RuntimeException: stop() is called immediately after start()");
			//technically the mediaRecorder failed, so it needs to be discarded.
			mOutputFile.delete();
			releaseMediaRecorder();
			resumeCapture();
			return;
		}
		File f = new File(mOutputFile.getAbsolutePath());
		// A file of 10 KB (10240 bytes) or less is neither previewed nor returned; the recorder is
		// released and capture resumes.
		if (f.length() > 10 * 1024) {
			// The camera is closed before leaving this screen; resumeCapture or onResume opens it
			// again later.
			releaseMediaRecorder();
			mCamera.lock();
			releaseCamera();	

			if (_bNeedRetry) {
				Intent intent = new Intent(CameraVideoActivity.this, PreviewVideoActivity.class);
				intent.putExtra("FileName", mOutputFile.getAbsolutePath());
				intent.putExtra("PictureVideo", PREVIEW_CAM_VIDEO);
				intent.putExtra("Rotation", _nRotation);
				intent.putExtra("NeedMsg", _bNeedMsg);
				startActivityForResult(intent, RC_PREVIEW);
			} else {
				// Uses the same counting rule as takePicture, but no thumbnail is added for a
				// video.
				_lstFileName.add(mOutputFile.getAbsolutePath());
				boolean bBreak = false;
				if (_nMaxPictureCount == 0)
					bBreak = true;
				else {
					if (_lstFileName.size() >= _nMaxPictureCount)
						bBreak = true;
				}
				if (bBreak) {
					Intent intent = new Intent();
					intent.putExtra("FileName", mOutputFile.getAbsolutePath());
					intent.putExtra("PictureVideo", PREVIEW_CAM_VIDEO);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					resumeCapture();
				}
			}
		} else {
			releaseMediaRecorder();
			resumeCapture();
		}
		Log.d("--->", "5");
    }

	/**
	 * Reopens the camera if needed and restarts the preview, then clears both press flags so the
	 * next press is accepted.
	 */
	private void resumeCapture() {
		new MediaPrepareTask().execute(0, null, null);
		_bCaptureDown = false;
		_bCaptureUp = false;
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    // The recorder is released before the camera, because releaseMediaRecorder locks mCamera
	    // again and needs it to still be open.
	    releaseMediaRecorder();
	    releaseCamera();
	    if (mOrientationListener != null)
	        mOrientationListener.disable();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    long lTest = System.nanoTime();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasPermissionsGranted(Manifest.permission.CAMERA)) {
				return;
			}
		}
		// Reopens the camera on every resume while the camera permission is held; the orientation
		// listener is created once and reused after that.
		new MediaPrepareTask().execute(0, null, null);
		if (mOrientationListener==null) {
			mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
				@Override
				public void onOrientationChanged(int orientation) {
					if(orientation == ORIENTATION_UNKNOWN) {
						return;
					}
					// Maps degrees to quarter turns: 225 to 315 gives 3, 45 to 135 gives 1, 135 to
					// 225 gives 2, and everything else gives 0. A boundary value goes to the first
					// branch that matches, so 135 gives 1 and 225 gives 3.
					if(orientation >= 225 && orientation <= 315) {
						_nRotation = 3;
					} else if (orientation >= 45 && orientation <= 135) {
						_nRotation = 1;
					} else if (orientation >= 135 && orientation <= 225) {
						_nRotation = 2;
					} else if (orientation < 315 && orientation > 45) {
						_nRotation = 0;
					} else {
						_nRotation = 0;
					}
				}
			};
			if (mOrientationListener.canDetectOrientation())
				mOrientationListener.enable();
			else
				mOrientationListener.disable();
		} else
			mOrientationListener.enable();
	}

	OrientationEventListener mOrientationListener;

	/**
	 * Orientation hints for MediaRecorder, indexed by _nRotation: DEFAULT is used for
	 * _nCamFrontBack 1 and INVERSE for 0. For example, rotation 0 tags 90 degrees on camera 1 and
	 * 270 on camera 0, while rotation 1 tags 180 on both.
	 */
	private static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
	private static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();

	static {
		DEFAULT_ORIENTATIONS.append(0, 90);
		DEFAULT_ORIENTATIONS.append(1, 180);
		DEFAULT_ORIENTATIONS.append(2, 270);
		DEFAULT_ORIENTATIONS.append(3, 0);

		INVERSE_ORIENTATIONS.append(0, 270);
		INVERSE_ORIENTATIONS.append(1, 180);
		INVERSE_ORIENTATIONS.append(2, 90);
		INVERSE_ORIENTATIONS.append(3, 0);
	}


	/**
	 * Resets and releases the recorder, then locks mCamera again so the app can use the camera
	 * after MediaRecorder held it; does nothing when no recorder exists.
	 */
	private void releaseMediaRecorder() {
	    if (mMediaRecorder != null) {
	        // clear recorder configuration  
	        mMediaRecorder.reset();  
	        // release the recorder object  
	        mMediaRecorder.release();
	        mMediaRecorder = null;  
	        // Lock camera for later use i.e taking it back from MediaRecorder
	        mCamera.lock();
	    }
	}
	
	/**
	 * Clearing _surfaceTexture lets onSurfaceTextureAvailable bind a texture again after the next
	 * open, and clearing the autofocus flag keeps a lost callback from blocking focus.
	 */
	private void releaseCamera() {
	    if (mCamera != null) {
	        // release the camera for other applications  
	        mCamera.release();
	        mCamera = null;
	        mIsAutoFocusing = false;
	        _surfaceTexture = null;
	    }
	}
	

	/**
	 * The argument 0 opens and shows the preview. The argument 1 prepares and starts recording. If
	 * prepare or opening the camera fails the activity ends, and on success the capture button is shown.
	 */
	class MediaPrepareTask extends AsyncTask<Integer, Void, Boolean> {

	    /**
	     * Runs off the UI thread; isRecording is set here and later read on the UI thread by
	     * stopRecordingVideo and onPostExecute.
	     */
	    @Override
	    protected Boolean doInBackground(Integer... nType) {
	        if (nType[0]==0) {
	        	if (!startPreview())
	        		return false;
	        } else if (nType[0]==1){
	        	if (!prepareVideoRecorder()) {
	                // prepare didn't work, release the recorder
	                releaseMediaRecorder();
	                return false;
	            }
	         	Log.d("-->In2", "mMediaRecorder.start()");
	            // Camera is available and unlocked, MediaRecorder is prepared, now you can start recording
	            mMediaRecorder.start();
	            isRecording = true;

	            Log.d("-->In2", "11111111");
	        }
	        return true;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        if (!result) {
	            finish();
	        } else {
	            _ibCapture.setVisibility(View.VISIBLE);
	            if (_bStopPending && isRecording)
	                stopRecordingVideo();
	        }
	    }
	}
	
	/**
	 * Configures MediaRecorder in the order it requires: camera parameters and preview texture,
	 * orientation hint, camera unlock and setCamera, sources before setProfile, then the output
	 * file and prepare. The QUALITY_HIGH profile is overridden with the chosen frame size, H.264
	 * video at 3,000,000 bit/s and 20 fps, and AAC audio.
	 */
	private boolean prepareVideoRecorder() {
	    if (mCamera == null) {
            // The camera is normally already open from startPreview; otherwise CameraHelper's
            // default camera is used.
            mCamera = CameraHelper.getDefaultCameraInstance();
	    }
	    
	    Camera.Parameters parameters = mCamera.getParameters();
	    List<Camera.Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
	    List<Camera.Size> mSupportedVideoSizes = parameters.getSupportedVideoSizes();
	    Camera.Size optimalSize = getThisOptimalVideoSize(mSupportedVideoSizes, mSupportedPreviewSizes,
	            mPreview.getWidth(), mPreview.getHeight());
	    
	    CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
	    profile.videoFrameWidth = optimalSize.width;
	    profile.videoFrameHeight = optimalSize.height;
	    
	    profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
	    profile.videoCodec = MediaRecorder.VideoEncoder.H264;
	    profile.videoBitRate = 3000000;
	    profile.videoFrameRate = 20;
	    // Set optimal preview size
	    parameters.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
	    mCamera.setParameters(parameters);

	    try {
			mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
	    } catch (IOException e) {
	        Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.getMessage());
	        return false;
	    }
	    
	    mMediaRecorder = new MediaRecorder();

		Log.d("---->1", "getDeviceDefaultOrientation: "+Integer.toString(_nRotation));
		
        if (_nCamFrontBack==0) {
        	mMediaRecorder.setOrientationHint(INVERSE_ORIENTATIONS.get(_nRotation));
        } else if (_nCamFrontBack==1) {
        	mMediaRecorder.setOrientationHint(DEFAULT_ORIENTATIONS.get(_nRotation));
        }
	    
	    // The camera has to be unlocked before MediaRecorder can take it over;
	    // releaseMediaRecorder locks it again.
	    mCamera.unlock();
	    mMediaRecorder.setCamera(mCamera);
	    
	    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
	    mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
	    mMediaRecorder.setProfile(profile);
	    
	    // Each recording gets a new temporary .mp4 path, which stopRecordingVideo reads to return,
	    // preview or delete the file.
	    mOutputFile = new File(Comm.getTmpFilePath(this) + ".mp4");
	    if (mOutputFile==null)
	    	return false;

	    mMediaRecorder.setOutputFile(mOutputFile.getPath());
	    
	    try {
	        mMediaRecorder.prepare();
	    } catch (IllegalStateException e) {
	        Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
	        // After a failed prepare the recorder is released here; the second release in
	        // doInBackground then finds mMediaRecorder null and does nothing.
	        releaseMediaRecorder();
	        return false;
	    } catch (IOException e) {
	        Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
	        releaseMediaRecorder();
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Opens the camera when none is open, applies the stored zoom and binds the preview texture.
	 * It returns false only when the camera cannot be opened or bound, which makes
	 * MediaPrepareTask finish the activity.
	 */
	private boolean startPreview() {
		long lTest = System.nanoTime();
		if (mCamera == null) {
			try {
				if (_nCamFrontBack==0)
					mCamera = CameraHelper.getDefaultFrontFacingCameraInstance();
				else if (_nCamFrontBack==1)
					mCamera = CameraHelper.getDefaultBackFacingCameraInstance();

			} catch (Exception e) {
				Comm.AppendLog(this, "startPreview", e);
				return false;
			}
			if (mCamera == null)
				return false;
			// Turns the displayed preview by 90 degrees.
			mCamera.setDisplayOrientation(90);
		}

		Camera.Parameters parameters = mCamera.getParameters();
		// The maximum view scale is maxZoom/10 + 1, so zoom() maps the largest scale back to
		// getMaxZoom(); with a max zoom of 30 the limit is 4.0.
		mPreview.setMaxScale(parameters.getMaxZoom() / 10f + 1);
		parameters.setZoom(_nZoomRate);

		List<Camera.Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
		List<Camera.Size> mSupportedVideoSizes = parameters.getSupportedVideoSizes();
		Camera.Size optimalSize = getThisOptimalVideoSize(mSupportedVideoSizes, mSupportedPreviewSizes, mPreview.getWidth(), mPreview.getHeight());
		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		profile.videoFrameWidth = optimalSize.width;
		profile.videoFrameHeight = optimalSize.height;

		mCamera.setParameters(parameters);
		_surfaceTexture =  mPreview.getSurfaceTexture();
		_bInitSurfaceTexture = true;
		// Without a texture yet, the preview starts in onSurfaceTextureAvailable
		if (_surfaceTexture==null) {
			return true;
		}
		try {
			mCamera.setPreviewTexture(_surfaceTexture);
		} catch (IOException e) {
			Comm.AppendLog(this, "startPreview", e);
			Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.getMessage());
			return false;
		}

		mCamera.startPreview();
		return true;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
		// Finishes the preview only when startPreview has opened the camera but found no texture
		// yet; otherwise startPreview has already bound one.
		if (_bInitSurfaceTexture) {
			if (_surfaceTexture==null) {
				try {
					_surfaceTexture = surfaceTexture;
					mCamera.setPreviewTexture(_surfaceTexture);
				} catch (IOException e) {
					Comm.AppendLog(this, "startPreview", e);
					Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.getMessage());
					return;
				}
				mCamera.startPreview();
			}
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Chains the two runtime requests: once the camera is granted, audio is requested unless
		// PictureOnly is set. Refusing either one shows a message and ends the activity.
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (!_bPictureOnly) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (!hasPermissionsGranted(Manifest.permission.RECORD_AUDIO)) {
							requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSIONS);
							return;
						}
					}
				}
			} else {
				Toast.makeText(this, String.format(getResources().getString(R.string.permission_camera)), Toast.LENGTH_LONG).show();
				finish();
			}
		} else if (requestCode == REQUEST_AUDIO_PERMISSIONS) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, String.format(getResources().getString(R.string.permission_video)), Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private boolean hasPermissionsGranted(String sPermission) {
		// Before Android 6.0 permissions are granted at install time, so every permission counts
		// as held.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		return checkSelfPermission(sPermission) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the low 8 bits of the request code are compared; RC_PREVIEW is 10, so a returned 10
		// matches.
		byte requestCode1 = (byte) (requestCode & 0xffff);
		Log.d("---->1", "onActivityResult 1");
		if (requestCode1 == RC_PREVIEW) {
			// A result other than OK means the capture was turned down, so the preview restarts
			// and the button is armed again.
			if (resultCode != RESULT_OK) {
				new MediaPrepareTask().execute(0, null, null);
				_bCaptureDown = false;
				_bCaptureUp  =false;
				Log.d("--setOnTouchListener-->", "false");
				return;
			}
			Bundle b = data.getExtras();
			boolean bBreak = false;
			// With a limit of 0 the preview screen's FileName, PictureVideo and Msg are forwarded
			// at once. Otherwise the file is added and they are forwarded once the list reaches
			// the limit.
			if (_nMaxPictureCount == 0)
				bBreak = true;
			else {
				_lstFileName.add(b.getString("FileName"));
				if (_lstFileName.size() >= _nMaxPictureCount)
					bBreak = true;
			}
			if (bBreak) {
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				extras.putString("FileName", b.getString("FileName"));
				extras.putInt("PictureVideo", b.getInt("PictureVideo"));
				extras.putString("Msg", b.getString("Msg"));
				intent.putExtras(extras);
				setResult(RESULT_OK,intent);
				finish();
			}

				_bCaptureDown = false;
				_bCaptureUp  =false;
				Log.d("--setOnTouchListener-->", "false");
		} else {
			super.onActivityResult(requestCode1, resultCode, data);
		}
	}


    /**
     * Picks a size whose ratio of long side to short side is within 0.1 of the view's ratio and
     * which, among sizes that are also preview sizes, has the height closest to h. For a 1080x1920
     * view the target ratio is 1.78: 1920x1080 (height gap 840) beats 1280x720 (gap 1200), and
     * 640x480 (ratio 1.33) is skipped. Returns null for an empty list.
     */
    public static Camera.Size getThisOptimalVideoSize(List<Camera.Size> supportedVideoSizes,
                                       List<Camera.Size> previewSizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        int targetHeight = h;
        // 이것은 실제 화면의 종횡비입니다. (1080/1920 혹은 720 / 1280))
        double targetRatio;
        if (w > h) {
            targetRatio = (double) w / h;
        } else {
            targetRatio = (double) h / w;
        }
        // Without a video size list the preview sizes are used, so every candidate then passes the
        // contains check.
        if (supportedVideoSizes == null) {
            supportedVideoSizes = previewSizes;
        }
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        // 여기서 지원하는 모든 해상도를 통해 루프
        for (Camera.Size size : supportedVideoSizes) {
            double ratio;
            if (size.width > size.height) {
                ratio = (double) size.width / size.height;
            } else {
                ratio = (double) size.height / size.width;
            }
            //카메라의 종횡비가 진짜의 종횡비보다 차이가 큰 것을 건너 뜀.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - targetHeight) < minDiff && previewSizes.contains(size)) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        // 적절한 해상도가 없으면 종횡비가 가장 가까운 것을 취함.
        if (optimalSize == null) {
            // minDiff is still Double.MAX_VALUE here, because it only changes together with
            // optimalSize. The first size is therefore taken and then replaced by any size with a
            // closer ratio, with no preview-size check.
            for (Camera.Size size : supportedVideoSizes) {
                double ratio;
                if (size.width > size.height) {
                    ratio = (double) size.width / size.height;
                } else {
                    ratio = (double) size.height / size.width;
                }
                if (Math.abs(ratio - targetRatio) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(Math.abs(ratio) - Math.abs(targetRatio));
                }
            }
        }
        return optimalSize;
    }
}
