/*
 * Switches the torch through the camera2 CameraManager; CameraController uses it on API 23 and
 * above. The constructor takes the camera2 id at the same list position as the legacy back-camera
 * index. turnOn and turnOff then set torch mode for that id and only log access or argument
 * errors.
 */
package com.selrodor.live.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.util.Log;

class TorchApi23 implements FlashLight {

    private final CameraManager cameraManager;
    private final String torchCameraId;


    TorchApi23(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        int cameraId = CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        String flashCameraId;
        try {
            flashCameraId = cameraManager.getCameraIdList()[cameraId];
        } catch (CameraAccessException e) {
            Log.e("FlashLightApi23", "Fail to init flashlight interface", e);
            // With a null id, the later setTorchMode calls throw IllegalArgumentException, which
            // they catch and log.
            flashCameraId = null;
        }
        torchCameraId = flashCameraId;
    }

    @Override
    public void turnOn() {
        try {
            cameraManager.setTorchMode(torchCameraId, true);
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log.e("FlashLightApi23", "Fail to turn torch on", e);
        }
    }

    @Override
    public void turnOff() {
        try {
            cameraManager.setTorchMode(torchCameraId, false);
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log.e("FlashLightApi23", "Fail to turn torch off", e);
        }
    }
}
