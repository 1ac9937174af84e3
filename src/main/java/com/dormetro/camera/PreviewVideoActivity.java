/*
 * Previews a camera picture or video, or downloads and plays a full video, with the mode chosen by
 * the "PictureVideo" extra against CameraVideoActivity's constants. A picture is decoded straight
 * into an ImageView. For video, a MediaPlayer is built on the TextureView's surface; its prepared
 * callback sizes the view, sets the seek bar range and shows a still frame. In full-video mode the
 * file is first fetched through the shared download controller, whose completion callback switches
 * to the downloaded file and starts playback if the surface exists. OK and Retry release the
 * player and return RESULT_OK with the file, mode and message, or RESULT_CANCELED.
 */
package com.dormetro.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dormetro.R;
import com.dormetro.clsApp;
import com.dormetro.utility.DownlaodImageCtrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PreviewVideoActivity
        extends
            Activity
        implements
            TextureView.SurfaceTextureListener,
            DownlaodImageCtrl.OnDownloadListener,
            DownlaodImageCtrl.OnDownloadProgressListener{

    private static final String TAG =
                                    PreviewVideoActivity.class.getName();

    /**
     * In this class, used only as a millisecond threshold and frame time when choosing the preview
     * frame, not as a seek bar maximum.
     */
    public static final int MAX_VIDEO_PROGRESS = 1000;

    private int _nRotation;
    private int _nPictureVideo;
    private String _szFileName;
    private String _szFileToken;
    private String _szFolderName;
    /**
     * Expected download size; divided by 100 to size the progress bar.
     */
    private long _lFileSize;
    private boolean _bNeedMsg;

    private TextView _tvFileSize;
    private EditText _txtMsg;
    private TextView _tvRecLength;

    private TextureView mTextureView;
    /**
     * Kept so onDownloadListener can start playback on a surface that became available before the
     * download finished.
     */
    private SurfaceTexture _surfaceTexture;
    private ImageView _ivPlay;
    private ImageView _ivPicture;
    private SeekBar _sbProgress;
    private ImageView _ivOK;
    private ImageView _ivRetry;

    private String _szPreviewFileName;

    private ProgressBar _pbBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_video);

        Intent intent = getIntent();
        _nPictureVideo = intent.getIntExtra("PictureVideo",0);
        _nRotation = intent.getIntExtra("Rotation",0);
        _szFileName = intent.getStringExtra("FileName");
        _szFolderName = intent.getStringExtra("FolderName");
        _szFileToken = intent.getStringExtra("FileToken");
        _lFileSize = intent.getLongExtra("FileSize",0);
        // Only hides the message box; the "Msg" extra is returned on OK in every mode.
        _bNeedMsg = intent.getBooleanExtra("NeedMsg",false);
        mTextureView = (TextureView) findViewById(R.id.surface_view);

        mTextureView.setSurfaceTextureListener( this);

        _pbBar = (ProgressBar)findViewById(R.id.pbProgress);

        _ivOK = (ImageView)findViewById(R.id.ivOK);
        // All four buttons route to DoClick, which tells them apart by comparing the view
        // instance.
        _ivOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _ivRetry = (ImageView)findViewById(R.id.ivRetry);
        _ivRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _ivPicture = (ImageView)findViewById(R.id.ivPicture);
        _ivPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _ivPlay = (ImageView)findViewById(R.id.ivPlay);
        _ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _sbProgress = (SeekBar)findViewById(R.id.sbProgress);
        _sbProgress.setOnSeekBarChangeListener(mSeekListener);

        _txtMsg = (EditText)findViewById(R.id.txtMsg);
        if(!_bNeedMsg) _txtMsg.setVisibility(View.GONE);

        _tvFileSize = (TextView)findViewById(R.id.tvFileSize);
        File f = new File(_szFileName);
        // Size in KiB, integer-divided, so a 3,500-byte file shows 3; the view is hidden right
        // after.
        _tvFileSize.setText(Long.toString(f.length()/1024));
        _tvFileSize.setVisibility(View.GONE);

        _tvRecLength = (TextView)findViewById(R.id.tvRecLength);
        _tvRecLength.setVisibility(View.GONE);

        Bitmap bmp;

        if(_nPictureVideo == CameraVideoActivity.PREVIEW_CAM_PICTURE){
            _pbBar.setVisibility(View.GONE);

            // Picture mode decodes the file once here; the OK handler later writes back the bitmap
            // shown in _ivPicture.
            bmp = BitmapFactory.decodeFile(_szFileName);
            _ivPlay.setVisibility(View.GONE);
            _sbProgress.setVisibility(View.GONE);
            _ivPicture.setImageBitmap(bmp);
        }
        else if(_nPictureVideo == CameraVideoActivity.PREVIEW_CAM_VIDEO) {
            _pbBar.setVisibility(View.GONE);
        }
        else if(_nPictureVideo == CameraVideoActivity.PREVIEW_FULL_VIDEO) {

            _ivOK.setVisibility(View.GONE);
            _ivRetry.setVisibility(View.GONE);

            // The bar's max and each progress update are both divided by 100, so a progress value
            // equal to the file size fills the bar; e.g. 5,000,000 gives max 50,000, and 2,500,000
            // sets 25,000.
            _pbBar.setMax((int) (_lFileSize / 100));
            _pbBar.setProgress(0);
            clsApp gApp = (clsApp) getApplication();
            // This activity is passed as both the completion and the progress listener.
            gApp._downloadImgCtl.addDownload(_szFileToken, _szFolderName, this, this, null, null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public void DoClick(View v){

        // Play toggles between pause and start. Hiding _ivPicture uncovers the TextureView the
        // video renders on.
        if(v == _ivPlay && mMediaPlayer != null)
        {
            _ivPicture.setVisibility(View.GONE);
            if(mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                _ivPlay.setImageResource(R.drawable.ic_play);
            }
            else
            {
                mMediaPlayer.start();
                _ivPlay.setImageResource(R.drawable.ic_pause);
            }

        }

        if(v == _ivOK)
        {
            // The player and surface are released before the result is set and the activity
            // finishes.
            MediaPlayerExit();
            if(_nPictureVideo == CameraVideoActivity.PREVIEW_CAM_PICTURE)
            {
                // Re-encodes the displayed bitmap as JPEG at quality 100 over the original file,
                // so the returned FileName points to the rewritten image.
                Bitmap bitmap=((BitmapDrawable)_ivPicture.getDrawable()).getBitmap();
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(_szFileName);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Intent in = new Intent();
            Bundle bundle = new Bundle();

            bundle.putString("FileName",_szFileName);

            bundle.putInt("PictureVideo",_nPictureVideo);

            // The message text is read even when the box is hidden.
            bundle.putString("Msg",_txtMsg.getText().toString());
            in.putExtras(bundle);

            setResult(RESULT_OK, in);
            finish();
        }

        if(v == _ivRetry)
        {
            MediaPlayerExit();
            Intent in = new Intent();
            setResult(RESULT_CANCELED, in);
            finish();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(
            SurfaceTexture surfaceTexture, int width, int height) {

        _surfaceTexture = surfaceTexture;

        if(_nPictureVideo == CameraVideoActivity.PREVIEW_CAM_VIDEO)
        {
            // The null check prevents a second player if the surface becomes available again.
            if(mMediaPlayer == null) {
                setVideo(surfaceTexture);
            }
        }
        else if(_nPictureVideo == CameraVideoActivity.PREVIEW_FULL_VIDEO)
        {
            // Full-video mode starts only if a file name is already known; otherwise playback
            // starts in onDownloadListener after the download.
            if(mMediaPlayer == null && _szFileName.length() > 0){
                 setVideo(surfaceTexture);
            }
        }
    }

    /**
     * Optional outside hook, run by mPreparedListener after the view has been resized.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {   }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (mMediaPlayer != null && fromUser) {
                // Seek bar units are 100 ms, so progress 35 seeks to 3,500 ms; only user drags
                // seek, not the timer updates.
                mMediaPlayer.seekTo(progress*100);
            }
        }
    };

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {

        mOnPreparedListener = listener;
    }

    private MediaPlayer.OnPreparedListener mPreparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    // The factor is nonzero only for the rotation/orientation pairs tested in
                    // getRotationMultiply. The view's width and height are then passed swapped, so
                    // adjustAspectRatio fits the inverse of the view's shape; the factor itself
                    // cancels in that ratio.
                    float fMultiply = getRotationMultiply(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
                    if(fMultiply != 0)
                        adjustAspectRatio((int)(mTextureView.getHeight()*fMultiply),(int)(mTextureView.getWidth()*fMultiply));

                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(mMediaPlayer);
                    }

                    int nTime = mMediaPlayer.getDuration();
                    _sbProgress.setProgress(0);
                    // Duration is in ms, and the max is in 100 ms steps less 2; e.g. 10,000 ms
                    // gives max 98.
                    _sbProgress.setMax(nTime / 100 - 2);

                    // Preview frame: middle of short clips, otherwise at one second
                    int nIndex = 0;

                    // getFrameAtTime takes microseconds, hence the later *1000. A 600 ms clip uses
                    // its frame at 300,000 µs; longer clips use 1,000,000 µs.
                    if (nTime<MAX_VIDEO_PROGRESS)
                        nIndex = nTime/2;
                    else
                        nIndex = MAX_VIDEO_PROGRESS;

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(_szFileName);
                    Bitmap bmp = retriever.getFrameAtTime(nIndex*1000);
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The still stays over the video until Play is first tapped.
                    _ivPicture.setImageBitmap(bmp);


                }
            };

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    /**
     * Drives the 500 ms seek bar update loop; all its callbacks are cleared in onDestroy.
     */
    private Handler mHandler = new Handler();

    /**
     * Stops and releases the player and its surface, nulling both so later null checks treat them
     * as gone; calling it twice does nothing extra.
     */
    private void MediaPlayerExit()
    {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the self-reposting update runnable before the player is released.
        mHandler.removeCallbacksAndMessages(null);
        MediaPlayerExit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only pauses; the player and surface are kept until OK, Retry or onDestroy releases them.
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    private void setVideo(SurfaceTexture surfaceTexture)
    {
        // The Surface wrapping the texture is kept in mSurface so it is released together with the
        // player.
        Surface surface = new Surface(surfaceTexture);
        mSurface = surface;
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);

            mMediaPlayer.setDataSource(_szFileName);

            mMediaPlayer.setSurface(surface);

            mMediaPlayer.setLooping(false);

            // Returns at once; the rest of the setup happens in mPreparedListener once preparation
            // completes.
            mMediaPlayer.prepareAsync();

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    _ivPlay.setImageResource(R.drawable.ic_play_circle_filled_gray_48px);
                    _ivPlay.setVisibility(View.VISIBLE);
                    int nTime = mMediaPlayer.getDuration();
                    // Sets progress to duration/100, above the max of duration/100 - 2, so the bar
                    // is drawn full at its max.
                    _sbProgress.setProgress(nTime / 100);
                }
            });

            // Update the seek bar every 500 ms while playing
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMediaPlayer!=null && mMediaPlayer.isPlaying()) {
                        int nTime = mMediaPlayer.getCurrentPosition();
                        _sbProgress.setProgress(nTime / 100);
                    }
                    // Reposts itself every 500 ms whether or not the video is playing; each
                    // setVideo call starts one such loop on mHandler.
                    mHandler.postDelayed(this, 500);
                }
            });

        } catch (IllegalArgumentException e) {
            // Every setup failure releases the player and surface and shows a toast; the activity
            // stays open.
            Log.d("error", e.getMessage());
            setVideoFailed();
        } catch (SecurityException e) {
            Log.d("error", e.getMessage());
            setVideoFailed();
        } catch (IllegalStateException e) {
            Log.d("error", e.getMessage());
            setVideoFailed();
        } catch (IOException e) {
            Log.d("error", e.getMessage());
            setVideoFailed();
        }
    }

    /**
     * Unlike MediaPlayerExit, this skips stop(), which a player that never reached the prepared
     * state does not accept.
     */
    private void setVideoFailed()
    {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        Toast.makeText(this, "Video cannot be played.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSurfaceTextureSizeChanged(
            SurfaceTexture surfaceTexture, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture itself; the player is not
        // released here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

    /**
     * Letterboxes the video inside the view through a scale-then-translate matrix that keeps the
     * content centered. E.g. with a 1080x1920 view and 1920x1080 input, aspectRatio is 0.5625.
     * 1080*0.5625 = 607 is below 1920, so the result is 1080x607 with offset 0,656, and the y
     * scale is about 0.316.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {

        int viewWidth = mTextureView.getWidth();
        int viewHeight = mTextureView.getHeight();
        double aspectRatio = (double) videoHeight / videoWidth;
        int newWidth;
        int newHeight;

        // The comparison picks whichever view dimension runs out first when keeping the aspect
        // ratio.
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newHeight = viewHeight;
            newWidth = (int) (viewHeight / aspectRatio);
        }

        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Log.v(TAG, "video=" + videoWidth + "x" + videoHeight +
                " view=" + viewWidth + "x" + viewHeight +
                " newView=" + newWidth + "x" + newHeight +
                " off=" + xoff + "," + yoff);

        Matrix txform = new Matrix();
        mTextureView.getTransform(txform);
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        mTextureView.setTransform(txform);
    }


    /**
     * Gives the view's long side over its short side, or 0f when the display rotation and the
     * video orientation do not match one of the tested cases. The division is on ints, so a
     * 1080x1920 view gives 1, not 1.78.
     */
    private Float getRotationMultiply(int nWidth, int nHeight)
    {
        float fMultiply;
        if (mTextureView.getHeight() > mTextureView.getWidth()) {
            // A zero view width or height would make this integer division throw, so it must run
            // after layout.
            fMultiply = mTextureView.getHeight() / mTextureView.getWidth();

        } else {
            fMultiply = mTextureView.getWidth() / mTextureView.getHeight();

        }

        if (getDisplayRotation() == Surface.ROTATION_90) {
            if (nWidth < nHeight)
                return fMultiply;
            else
                return 0f;
        } else if (getDisplayRotation() == Surface.ROTATION_270) {
            if (nWidth < nHeight)
                return fMultiply;
            else
                return 0f;
        } else if (getDisplayRotation() == Surface.ROTATION_0) {
            if (nWidth > nHeight)
                return fMultiply;
            else
                return 0f;
        } else if (getDisplayRotation() == Surface.ROTATION_180) {
            if (nWidth > nHeight)
                return fMultiply;
            else
                return 0f;
        }

        return 0f;
    }

    /**
     * Returns one of the Surface.ROTATION_* values for the default display.
     */
    public int getDisplayRotation() {
        WindowManager windowManager = (WindowManager)getSystemService(getApplicationContext().WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        return rotation;
    }

/////////////////////////////////////////////////
/// DownlaodImageCtrl 呼叫
    @Override
    public void onDownloadProgressListener(Fragment FragmentCaller, String szURL, String szFile, long progress, Object objPara1, Object objPara2, Object objPara3)
    {
        // Divided by 100 to match the max set from _lFileSize in onCreate.
        _pbBar.setProgress((int)(progress/100));
    }

    @Override
    public void onDownloadListener(String szErr, Fragment FragmentCaller, String szURL, String szFile, long progress, Object objPara1, Object objPara2, Object objPara3)
    {
        _pbBar.setVisibility(View.GONE);
        // Only this one error string ends the method here; the progress bar is hidden in every
        // case.
        if(szErr.equals(getString(R.string.error_url_file_already_deleted))){
            Toast.makeText(this, "Video file had removed.", Toast.LENGTH_LONG).show();
            return;
        }

        if(_nPictureVideo == CameraVideoActivity.PREVIEW_FULL_VIDEO) {
            // Switches to the downloaded file. If the surface is not ready yet,
            // onSurfaceTextureAvailable starts playback later because the name is now set.
            _szFileName = szFile;
            if(mMediaPlayer == null && _surfaceTexture!=null) {
                setVideo(_surfaceTexture);

            }
        }
    }
}
