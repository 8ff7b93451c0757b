/*
 * Controls the torch through a legacy Camera that CameraController opens and releases. turnOn sets
 * torch flash mode and starts the preview, and turnOff sets the flash off and stops the preview.
 * Both methods lock the instance, so they never overlap.
 */
package com.selrodor.live.camera;

import android.hardware.Camera;
import android.util.Log;

class TorchBasic implements FlashLight {

    private final Camera camera;

    TorchBasic(Camera camera) {
        this.camera = camera;
    }


    @Override
    public synchronized void turnOn() {
        try {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.startPreview();
        } catch (RuntimeException e) {
            Log.e("FlashLightBasic", "Camera is being used after Camera.release() was called");
        }
    }

    @Override
    public synchronized void turnOff() {
        try {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.e("FlashLightBasic", "Camera is being used after Camera.release() was called");
        }
    }
}
