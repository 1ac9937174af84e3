/*
 * Lets the user take a photo through CameraVideoActivity or pick one from the gallery, then turns
 * it into CS, FS and TN JPEG files and returns their paths to the caller. Both buttons start a
 * request whose answer arrives in onActivityResult. That method resolves a file path and hands it
 * to DoImage, which fills the three path fields and _bm and only then enables OK. Pressing OK
 * publishes _bm through the application object and the paths as result extras. Each new picture
 * replaces the previous paths, so only the last processed picture is returned.
 */
package com.dormetro.profileimg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.R;
import com.dormetro.camera.CameraVideoActivity;
import com.dormetro.clsApp;
import com.dormetro.utility.Comm;

import java.io.IOException;

/**
 * Takes a photo (CameraVideoActivity, pictures only) or picks one from the gallery for a profile,
 * face or organisation picture. CaptureType 1 is a face and keeps the whole photo; 2 is an image
 * and is cropped to a centred square. The picture is written as CS (the photo itself), FS and TN
 * JPEGs in temp files, whose paths come back as "CSFilePath", "FSFilePath" and "TNFilePath", with
 * the bitmap in clsApp._bmPassing. Leaving without OK returns RESULT_CANCELED.
 */
public class ImageCaptureActivity extends AppCompatActivity {
    /**
     * Request codes, compared against the low 16 bits of the code that comes back in
     * onActivityResult.
     */
    private static final int RC_CAMERA = 1;
    private static final int RC_GALLERY = 2;
    // Longest side kept from the source picture.
    private static final int MAX_SIDE = 1920;

    /**
     * Read once in onCreate; any value other than 2 skips the square crop in DoImage, and only 1
     * selects the face title.
     */
    private int _nCaptureType;
    /**
     * Passed through unchanged to CameraVideoActivity; defaults to 0 when the caller gives none.
     */
    private int _nStartCamFrontBack;
    private ImageView _ivImage;
    private Button _btCamera;
    private Button _btGallery;
    private Button _btOK;
    private Bitmap _bm;
    /**
     * These stay empty until DoImage has saved the CS file and made FS and TN from it.
     */
    private String _szFileTN = "";
    private String _szFileFS = "";
    private String _szFileCS = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_capture);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        _nCaptureType = getIntent().getIntExtra("CaptureType", 2);
        _nStartCamFrontBack = getIntent().getIntExtra("StartCamFrontBack", 0);
        setTitle(_nCaptureType == 1 ? R.string.capture_title_face : R.string.capture_title_image);

        _ivImage = (ImageView) findViewById(R.id.ivImage);
        _btCamera = (Button) findViewById(R.id.btCamera);
        _btGallery = (Button) findViewById(R.id.btGallery);
        _btOK = (Button) findViewById(R.id.btOK);
        // Disabled until a picture has been processed, so OK cannot return empty paths or a null
        // bitmap.
        _btOK.setEnabled(false);
        // One listener serves all three buttons; DoClick tells them apart by comparing view
        // identity.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        };
        _btCamera.setOnClickListener(listener);
        _btGallery.setOnClickListener(listener);
        _btOK.setOnClickListener(listener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void DoClick(View v) {
        if (v == _btCamera) {
            Intent intent = new Intent(this, CameraVideoActivity.class);
            intent.putExtra("PictureOnly", true);
            intent.putExtra("StartCamFrontBack", _nStartCamFrontBack);
            // The camera reply carries the saved picture's path in its "FileName" extra.
            startActivityForResult(intent, RC_CAMERA);
        } else if (v == _btGallery) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Any app that can return image content may answer; it comes back as a content Uri.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.capture_gallery)), RC_GALLERY);
        } else if (v == _btOK) {
            ((clsApp) getApplication())._bmPassing = _bm;
            // The bitmap was handed over through the application object just above; only the file
            // paths travel in the result Intent.
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putString("TNFilePath", _szFileTN);
            extras.putString("FSFilePath", _szFileFS);
            extras.putString("CSFilePath", _szFileCS);
            intent.putExtras(extras);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the low 16 bits are compared, so a code with higher bits set still matches
        // RC_CAMERA or RC_GALLERY; anything else goes to the superclass.
        int requestType = requestCode & 0xffff;
        if (requestType != RC_CAMERA && requestType != RC_GALLERY) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancel or an empty reply leaves the previous picture, its paths and the OK state
        // untouched.
        if (resultCode != RESULT_OK || data == null) return;
        String szPath;
        if (requestType == RC_CAMERA) {
            szPath = data.getStringExtra("FileName");
        } else {
            // The gallery content is copied to a temp .jpg first because decoding and the EXIF
            // read in DoImage both work on a file path.
            szPath = Comm.getTmpFilePath(this) + ".jpg";
            if (data.getData() == null || !Comm.copyFile(this, data.getData(), szPath)) {
                Toast.makeText(this, R.string.chat_image_error, Toast.LENGTH_LONG).show();
                return;
            }
        }
        DoImage(szPath);
    }

    /**
     * Loads the picture upright, crops it for CaptureType 2 and writes the CS, FS and TN files.
     */
    private void DoImage(String szPath) {
        // Sampled down by powers of two: a 4000-pixel-wide photo decodes at 2000, since halving
        // again to 1000 would fall below 1920.
        Bitmap bm = Comm.decodeImageFile(szPath, MAX_SIDE);
        if (bm == null) {
            Toast.makeText(this, R.string.chat_image_error, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // If the EXIF data cannot be read, the error is logged and the picture is kept as
            // decoded, possibly sideways.
            bm = Comm.rotateByExif(bm, szPath);
        } catch (IOException e) {
            Comm.AppendLog(this, "ImageCaptureActivity", e);
        }
        if (_nCaptureType == 2) {
            // Centred square crop: 1920x1080 gives a 1080 square starting at x = (1920-1080)/2 =
            // 420, y = 0.
            int nSide = Math.min(bm.getWidth(), bm.getHeight());
            bm = Bitmap.createBitmap(bm, (bm.getWidth() - nSide) / 2, (bm.getHeight() - nSide) / 2, nSide, nSide);
        }
        // Three calls give three distinct names because getUniqueNumber never hands out the same
        // value twice.
        String szFileCS = Comm.getTmpFilePath(this) + ".jpg";
        String szFileFS = Comm.getTmpFilePath(this) + ".jpg";
        String szFileTN = Comm.getTmpFilePath(this) + ".jpg";
        if (!Comm.saveToFile(this, bm, szFileCS)) {
            Toast.makeText(this, R.string.chat_image_error, Toast.LENGTH_LONG).show();
            return;
        }
        // FS (mode 0, longest side 1280) and TN (longest side 240) are both made from the CS file
        // just written, so CS must be saved first.
        Comm.resizeBitmapFS(szFileCS, szFileFS, 0);
        Comm.resizeBitmapTN(szFileCS, szFileTN, null);
        // Fields change only after CS was saved, so a failed attempt keeps the previous picture
        // returnable.
        _szFileCS = szFileCS;
        _szFileFS = szFileFS;
        _szFileTN = szFileTN;
        _bm = bm;
        _ivImage.setImageBitmap(bm);
        _btOK.setEnabled(true);
    }
}
