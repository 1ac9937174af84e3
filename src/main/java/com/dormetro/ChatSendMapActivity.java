/*
 * Shows a Google map centred on the last known GPS location, takes a snapshot once the map has
 * loaded, and returns a location together with the snapshot file to the caller. The send icon
 * stays invisible until the snapshot has been handed to Comm.resizeBitmapMap along with a new Rect
 * in _rect. Tapping the map only moves the marker. The returned coordinates always come from _loc,
 * which starts as the last known location and is replaced by GPSUpdate.
 */
package com.dormetro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dormetro.utility.Comm;
import com.dormetro.utility.GPS;

public class ChatSendMapActivity extends AppCompatActivity {

    private MapView _mapviewMap;

    private ImageView _ivSend;
    private GPS _gps;
    private Location _loc;
    /**
     * Both _rect and _szFileTN stay null until the snapshot callback fills them.
     */
    private Rect _rect = null;
    private String _szFileTN = null;
    private ChatSendMapActivity _me = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_send_map);

        _ivSend = (ImageView) findViewById(R.id.ivSend);
        _ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _gps = GPS.sharedInstance(ChatSendMapActivity.this);
        // This can be null when no location is known yet, in which case the map gets no initial
        // marker or camera move.
        _loc = _gps.getLastKnownLocation();

        _ivSend.setVisibility(View.INVISIBLE);

        _mapviewMap = findViewById(R.id.mapviewMap);
        _mapviewMap.onCreate(savedInstanceState);
        // The MapView needs its lifecycle calls forwarded; onResume, onPause and onDestroy are below.

        _mapviewMap.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        // Clearing first keeps a single marker on the map, which removes the
                        // location marker as well. The tapped point itself is not stored.
                        googleMap.clear();
                        googleMap.addMarker(new MarkerOptions()
                                .position(point)
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                    }
                });
                googleMap.getUiSettings().setRotateGesturesEnabled(true);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // The marker and camera are set only when a last known location exists.
                if (_loc != null) {
                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(_loc.getLatitude(), _loc.getLongitude()))
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                    //For zooming automatically to the location of the marker
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(_loc.getLatitude(), _loc.getLongitude()), 18));
                }

                // The snapshot waits until the map reports that it has finished loading, so that
                // the loaded map is what gets captured.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap bitmap) {

                                // The file path is the temp path with ".jpg" appended, and it is
                                // passed to Comm.resizeBitmapMap together with the new empty Rect.
                                _szFileTN = Comm.getTmpFilePath(_me)+".jpg";

                                _rect = new Rect();
                                Comm.resizeBitmapMap(bitmap, _szFileTN, _rect);

                                // The icon becomes visible only here, so a tap on send always
                                // carries a file path and a Rect.
                                _ivSend.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        _mapviewMap.onResume();
    }

    @Override
    protected void onPause() {
        // The map is paused and destroyed before the superclass call, the reverse of onResume.
        _mapviewMap.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        _mapviewMap.onDestroy();
        super.onDestroy();
    }

    public void DoClick(View v) {
        if(v == _ivSend) {
            Intent in = new Intent();
            // Latitude goes out as "X" and longitude as "Y", both taken from _loc rather than from
            // the marker the user tapped.
            in.putExtra("X", _loc.getLatitude());
            in.putExtra("Y", _loc.getLongitude());
            in.putExtra("FileTN", _szFileTN);
            in.putExtra("Rect", _rect);
            setResult(Activity.RESULT_OK, in);
            finish();
        }
    }

    public void GPSUpdate(Location location) {
        // update display for gps updates
        _loc = location;
        // Only _loc and a redraw change here, and the marker and camera stay where they were.
        _mapviewMap.invalidate();
    }
}
