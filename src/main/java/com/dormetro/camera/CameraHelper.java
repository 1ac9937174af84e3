package com.dormetro.camera;

import android.hardware.Camera;

/**
 * Opens the legacy camera. When no camera faces the wanted way the first camera is used;
 * with no camera at all Camera.open throws RuntimeException.
 */
public class CameraHelper {

    public static Camera getDefaultCameraInstance() {
        return getDefaultBackFacingCameraInstance();
    }

    public static Camera getDefaultFrontFacingCameraInstance() {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static Camera getDefaultBackFacingCameraInstance() {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static Camera getDefaultCamera(int nFacing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == nFacing)
                return Camera.open(i);
        }
        return Camera.open(0);
    }
}
