/*
 * Settings screen with a font-size seek bar and entries that open the device list and send the log
 * file. The font setting is stored in SharedPrefManager as the bar position times 4, and the bar's
 * listener writes it on every change rather than on release. Both text entries route to DoClick,
 * which tells them apart by view identity.
 */
package com.dormetro;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.utility.SharedPrefManager;

public class SettingMainActivity extends AppCompatActivity {

    private SeekBar         _sbFontSize;
    private TextView        _tvFontSize;
    private float           _fFontSizeOrgPx;
    private TextView        _tvDeviceList;
    private TextView        _tvSendLog;
    private Switch          _swSaveToCache;
    private TextView        _tvSDCardLocation;
    private String          _szLocation;

    final SettingMainActivity _me = this;
    boolean _bProcessing = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_main);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }
        setTitle(getResources().getString(R.string.drawermenu_setting));

        _sbFontSize = (SeekBar)findViewById(R.id.sbFontSize);
        _tvFontSize = (TextView)findViewById(R.id.tvFontSize);
        _fFontSizeOrgPx = _tvFontSize.getTextSize();
        _tvDeviceList = (TextView)findViewById(R.id.tvDeviceList);
        _tvDeviceList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _tvSendLog = (TextView)findViewById(R.id.tvSendLog);
        _tvSendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        // The stored value is the position times 4, so dividing restores the position: a stored 12
        // puts the bar at 3. Integer division drops any remainder, so a stored 13 also gives 3.
        int nDiffFontSize = SharedPrefManager.getDiffFontSize(this);
        nDiffFontSize /= 4;
        // setProgress runs before the listener is attached, so restoring the position does not
        // write the preference back.
        _sbFontSize.setProgress(nDiffFontSize);
        _sbFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, moving the bar to 5 stores 20.
                SharedPrefManager.setDiffFontSize(_me, progress * 4);
            }
        });

    }
    
    public void DoClick(View v) {
        // The clicked view is compared by reference with the stored TextViews.
        if (v == _tvDeviceList) {
            Intent in = new Intent(getApplicationContext(), SettingDeviceListActivity.class);
            startActivityForResult(in, 13);

        } else if (v == _tvSendLog) {
            clsApp gApp = (clsApp)this.getApplication();

            // A toast confirms only when sendLogFile reports success; a failure shows nothing
            // here.
            boolean bOK = gApp.sendLogFile();
            if(bOK)
                Toast.makeText(this, String.format(getResources().getString(R.string.send_log_successful)),Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The home arrow closes the screen, and every other item is also reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return true;
    }

}
