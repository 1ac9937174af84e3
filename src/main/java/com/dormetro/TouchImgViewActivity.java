/*
 * Shows a single full-size image that the application's shared download controller fetches into a
 * zoomable view. onCreate hides the view, shows a spinner and queues the download with this
 * activity as listener; onDownloadListener then hides the spinner and either shows an error toast
 * or reveals the filled view. If the "szImgUrlFS" extra is empty, no download is queued and a
 * deleted-file message is shown instead.
 */
package com.dormetro;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dormetro.utility.DownlaodImageCtrl;

/**
 * Shows a downloaded image in a zoomable view.
 */
public class TouchImgViewActivity extends Activity implements DownlaodImageCtrl.OnDownloadListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_view);
        TouchImageView img = (TouchImageView) findViewById(R.id.imgView);
        img.setVisibility(View.GONE);
        ProgressBar pb=(ProgressBar)findViewById(R.id.pbImageView);
        pb.setVisibility(View.VISIBLE);
        Bundle bundle = this.getIntent().getExtras();
        //Extract the data…
        bundle.getString("szImgUrlTN");
        String  szImgUrlFS = bundle.getString("szImgUrlFS");
        bundle.getString("szImgUrlCS");
        String folder = bundle.getString("Folder");
        clsApp gApp = (clsApp) this.getApplication();

        // Only the FS URL and "Folder" extras affect behaviour; an empty FS URL leaves the view
        // hidden and never reaches the download controller.
        if (szImgUrlFS.length()==0) {
            pb.setVisibility(View.GONE);
            Toast.makeText(this, String.format(getResources().getString(R.string.error_url_file_already_deleted)), Toast.LENGTH_LONG).show();
        }else
            gApp._downloadImgCtl.addDownload(szImgUrlFS, folder,img, true, this,null,null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
        // The transition override comes after finish() so that the back animation replaces the
        // default exit animation.
        super.overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    /**
     * Runs whether or not szErr is set. On error a toast is shown instead of the image.
     */
    @Override
    public void onDownloadListener(String szErr, Fragment FragmentCaller, String szUrl, String szLocalUrl, long fileSize, Object objPara1, Object objPara2, Object objPara3) {
        Log.d("---fileSize--", Long.toString(fileSize));
        ProgressBar pb = (ProgressBar) findViewById(R.id.pbImageView);
        pb.setVisibility(View.GONE);
        if (szErr != null && szErr.length() > 0) {
            Toast.makeText(this, szErr, Toast.LENGTH_LONG).show();
            return;
        }
        TouchImageView img = (TouchImageView) findViewById(R.id.imgView);
        img.setVisibility(View.VISIBLE);
        clsApp gApp = (clsApp) this.getApplication();
        // Integer division truncates, so 1,500 bytes shows "1K" and 2,560,000 bytes shows "2500K".
        if (gApp._DEBUG)   Toast.makeText(this, Long.toString(fileSize/1024) +"K", Toast.LENGTH_LONG).show();
    }
}
