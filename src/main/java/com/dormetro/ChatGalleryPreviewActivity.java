/*
 * Shows the image at the URI held in the application's _uriPassing on a zoomable view and, when
 * the send icon is tapped, returns RESULT_OK with a boolean taken from the full-size check box.
 */
package com.dormetro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

public class ChatGalleryPreviewActivity extends AppCompatActivity {

    private ImageView _ivSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_gallery_preview);

        final clsApp gApp = (clsApp) getApplication();

        _ivSend = (ImageView) findViewById(R.id.ivSend);
        _ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        TouchImageView img = (TouchImageView) findViewById(R.id.imgView);
        Bitmap bmSrc = null;
        try {
            // If the image can't be read, the IOException is only printed, bmSrc stays null and
            // null is passed to the view.
            bmSrc = MediaStore.Images.Media.getBitmap(getContentResolver(), gApp._uriPassing);
        } catch (IOException e) {
            e.printStackTrace();
        }
        img.setImageBitmap(bmSrc);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu is created empty.
        return true;
    }
    public void DoClick(View v) {
        if (v == _ivSend) {
            CheckBox ckFullSize = (CheckBox) findViewById(R.id.ckFullSize);
            Intent in = new Intent();
            // The extra key is "FillSize", so the caller must read that same key to learn whether
            // the box was ticked.
            in.putExtra("FillSize", ckFullSize.isChecked());
            setResult(Activity.RESULT_OK, in);
            finish();
        }
    }
}
