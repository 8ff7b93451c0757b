/*
 * Helpers for the legacy Camera API. They find a camera id by facing, choose a preview size that
 * fits a view, and compute the display orientation for a screen rotation. CameraController uses
 * all three when opening a camera and setting up its preview.
 */
package com.selrodor.live.camera;

import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

public class CameraUtils {

    /**
     * Returns the first id whose facing matches, or 0 when none matches, so a device with no front
     * camera yields camera 0.
     */
    public static int findCameraId(int facing) {

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == facing) {
                return id;
            }
        }

        return 0;
    }

    public static Camera.Size chooseOptimalSize(List<Camera.Size> supportedPreviewSizes, int width, int height) {
        final double ASPECT_TOLERANCE = 0.1;
        if (supportedPreviewSizes == null) return null;

        Camera.Size optimalSize = null;

        // The view ratio is height over width, while each size uses width over height, so a
        // portrait view matches landscape sizes. For example, a 1080x1920 view gives 1.78, which
        // matches a 1920x1080 size.
        double targetRatio = (double) height / width;

        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : supportedPreviewSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // Among the sizes that match the ratio, the one whose height is closest to the view
            // height wins. For the view above, 1280x720 is 1200 away and 1920x1080 is 840 away, so
            // 1920x1080 is chosen; on a tie the earlier size stays.
            if (Math.abs(size.height - height) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - height);
            }
        }

        // No size matches the aspect ratio: take the one closest in height
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : supportedPreviewSizes) {
                if (Math.abs(size.height - height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }
        // Null only when the list is null or empty.
        return optimalSize;
    }

    public static int getDisplayOrientation(int rotation, int cameraId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int degrees = 0;

        // Any other rotation value leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored, so the sum is negated. Example: sensor 270 with
            // rotation 90 gives (360 - 0) % 360 = 0.
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        } else {
            // Back camera example: sensor 90 with rotation 0 gives 90. Adding 360 keeps the value
            // non-negative before the modulo.
            return (cameraInfo.orientation - degrees + 360) % 360;
        }
    }
}
