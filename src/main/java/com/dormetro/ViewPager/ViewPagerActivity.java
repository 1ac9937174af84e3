/*
 * Shows a swipeable gallery of the image list held on the clsApp application object, opening at
 * the page given by the "ImageIndex" extra. The inner adapter builds one zoomable TouchImageView
 * per page. It uses the item's CS file and path when the CS file name is non-empty, otherwise the
 * FS pair. A view with a non-empty path is handed to the shared download controller to fill;
 * otherwise the file is decoded straight from local storage. Each page view is also its own key
 * object, so pages are added and removed by identity.
 */
package com.dormetro.ViewPager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.dormetro.GateEnterInfoActivity;
import com.dormetro.R;
import com.dormetro.TouchImageView;
import com.dormetro.clsApp;

import java.util.List;

//圖片瀏覽
//以 TouchImageView 縮放圖片
public class ViewPagerActivity extends Activity {

    private int _nImageIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);

        Intent in = getIntent();
        Bundle b = in.getExtras();
        // A missing "ImageIndex" key yields 0, so the gallery opens on the first image.
        _nImageIndex = b.getInt("ImageIndex");

        clsApp gApp = (clsApp)getApplication();

        ViewPagerExtended mViewPager = findViewById(R.id.view_pager);

        // The adapter stores the same list reference that clsApp holds, so its page count follows
        // that list.
        TouchImageAdapter touchImageAdapter = new TouchImageAdapter(gApp._lstViewPagerImgItem);
        mViewPager.setAdapter(touchImageAdapter);
        // Called after setAdapter so the pager has items to select.
        mViewPager.setCurrentItem(_nImageIndex);

    }

    class TouchImageAdapter extends PagerAdapter {
        List<GateEnterInfoActivity.VisitorImgItem> _lstViewPagerImgItem;

        private TouchImageAdapter(List<GateEnterInfoActivity.VisitorImgItem> lstViewPagerImgItem) {
            _lstViewPagerImgItem = lstViewPagerImgItem;
        }

        @Override
        public int getCount() {
            return _lstViewPagerImgItem.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            String szFileName;
            String szPath;

            // An empty CS file name means the FS file and path are used together; the two pairs
            // are never mixed.
            if(_lstViewPagerImgItem.get(position)._szCSFile.length()>0){
                szFileName = _lstViewPagerImgItem.get(position)._szCSFile;
                szPath = _lstViewPagerImgItem.get(position)._szCSPath;
            }
            else
            {
                szFileName = _lstViewPagerImgItem.get(position)._szFSFile;
                szPath = _lstViewPagerImgItem.get(position)._szFSPath;
            }

            TouchImageView img = new TouchImageView(container.getContext());

            // A non-empty path means the download controller loads the image into the view. A null
            // or empty path means szFileName is treated as a local file path.
            if (szPath != null) {
                if (szPath.length() != 0) {
                    clsApp gApp = (clsApp) getApplication();
                    gApp._downloadImgCtl.addDownload(szFileName, szPath, img, true);
                }
                else
                    img.setImageBitmap(BitmapFactory.decodeFile(szFileName));
            }
            else
                img.setImageBitmap(BitmapFactory.decodeFile(szFileName));

            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check
            // matches view to page.
            return view == object;
        }

    }
}
