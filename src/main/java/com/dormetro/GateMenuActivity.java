package com.dormetro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.utility.GPS;

/**
 * Hosts the guard's GateMenuFragment for one organisation (extra "OrgID"), opened from the gate
 * organisation list of DrawerActivity. The fragment finishes its activity when the guard right is
 * lost, which closes this screen only.
 */
public class GateMenuActivity extends AppCompatActivity {

    private GateMenuFragment _fragment;

    // With fragment 1.3 a fragment's activity result reaches the fragment itself, not the host.
    public static class GateMenuResultFragment extends GateMenuFragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            DoActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            _fragment = new GateMenuResultFragment();
            _fragment.setArguments(GateMenuFragment.newInstance(getIntent().getLongExtra("OrgID", 0)).getArguments());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, _fragment).commit();
        } else
            _fragment = (GateMenuFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Location permission asked by a gate button (GPS.requestLocationPermission): once granted, the
    // button is run again.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 103 && grantResults.length > 0) {
            GPS.sharedInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                _fragment.DoLocationClick();
        }
    }
}
