/*
 * Owns one legacy Camera for preview and still capture, and drives a flashlight from a dedicated
 * handler thread. setMode opens a back or front camera, or with -1 selects torch mode; only that
 * mode creates the FlashLight and the handler thread. The flash, strobe and stop methods only post
 * messages to that handler, so until setMode(-1) has run they log and do nothing. setPreview needs
 * an open camera and records the orientation that is later reported with each picture. release
 * cancels pending flash work, quits the thread and closes the camera.
 */
package com.selrodor.live.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

public class CameraController {

    private Camera camera;
    /**
     * -1 while no camera is open; openCamera sets it and closeCamera resets it.
     */
    private int cameraId = -1;
    /**
     * Degrees last passed to setDisplayOrientation; takePicture reports this value with every
     * picture.
     */
    private int orientation = 0;
    private FlashLight flashlight;

    /**
     * Null until setMode(-1) runs and again after release; every flash method checks it first.
     */
    private CameraHandler handler;

    public synchronized void setPreview(SurfaceTexture surface, int width, int height, int rotation) {
        if (camera == null) {
            return;
        }

        try {
            Camera.Parameters params = camera.getParameters();

            // Derived from the display rotation and how the open camera's sensor is mounted;
            // CameraUtils.getDisplayOrientation has worked values.
            orientation = CameraUtils.getDisplayOrientation(rotation, cameraId);
            camera.setDisplayOrientation(orientation);

            // The result is null only when the camera lists no sizes, and then the current preview
            // size is kept.
            Camera.Size optimalSize = CameraUtils.chooseOptimalSize(params.getSupportedPreviewSizes(), width, height);
            if (optimalSize != null) {
                Log.i("CameraController", "Optimal camere preview size found: " + optimalSize.width + "x" + optimalSize.height);
                params.setPreviewSize(optimalSize.width, optimalSize.height);
            }

            camera.setParameters(params);
            // This only binds the texture; frames appear after startPreview is called.
            camera.setPreviewTexture(surface);

        } catch (IOException e) {
            Log.e("CameraController", "Fail to start preview", e);
        }
    }

    public synchronized void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public interface PictureCallback {

        void onShutter();

        void onPictureTaken(byte[] data, int orientation);

    }

    /**
     * Does nothing without an open camera. The picture callback passes on the raw data together
     * with the orientation field as it is when the picture arrives.
     */
    public void takePicture(final PictureCallback callback) {
        if (this.camera != null) {
            camera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    callback.onShutter();
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    callback.onPictureTaken(data, orientation);
                }
            });
        }
    }

    public synchronized void setMode(Context context, int facing) {
        // An open camera makes this call do nothing, so closeCamera or release has to run before
        // switching facing.
        if (camera != null) return;
        switch (facing) {
            // -1 selects the flashlight instead of a camera preview
            case -1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flashlight = new TorchApi23(context);
                } else {
                    // Below API 23 the torch needs an open back camera, whose flash mode
                    // TorchBasic changes through its parameters.
                    openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                    flashlight = new TorchBasic(camera);
                }
                // release() quits this thread's looper, as a repeated setMode does for the last one.
                if (handler != null) {
                    handler.getLooper().quit();
                }
                HandlerThread handlerThread = new HandlerThread("cue-flashlight");
                handlerThread.start();
                handler = new CameraHandler(handlerThread.getLooper());
                break;
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                break;
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                break;
        }
    }

    public void flashOn() {
        if (handler != null) {
            handler.sendEmptyMessage(CameraHandler.MSG_TURN_ON);
        } else {
            Log.w("CameraController", "Camera is not initialized. Call initCamera(Context, int) first.");
        }
    }

    public void flashOff() {
        if (handler != null) {
            handler.sendEmptyMessage(CameraHandler.MSG_TURN_OFF);
        } else {
            Log.w("CameraController", "Camera is not initialized. Call initCamera(Context, int) first.");
        }
    }

    /**
     * Turns the torch on now and queues the off message. For example, 500 lights it for about half
     * a second. stopStrobe leaves this off message queued; only stopFlash or release removes it.
     */
    public void flashFor(long durationMillis) {
        if (handler != null) {
            handler.sendEmptyMessage(CameraHandler.MSG_TURN_ON);
            handler.sendEmptyMessageDelayed(CameraHandler.MSG_TURN_OFF, durationMillis);
        } else {
            Log.w("CameraController", "Camera is not initialized. Call initCamera(Context, int) first.");
        }
    }

    /**
     * Example: strobe(500, 3000, 100) starts cycling after 500 ms, switching off and on every 100
     * ms, and ends at 3500 ms with the torch off.
     */
    public void strobe(int withDelay, long forDuration, int period) {
        if (handler == null) {
            Log.w("CameraController", "Camera is not initialized. Call initCamera(Context, int) first.");
            return;
        }

        // With a period longer than the duration, the strobe end would remove the first on step
        // before it ran.
        if (period > forDuration) {
            throw new IllegalArgumentException("Period cannot be greater than the duration");
        }
        Message message = handler.createStrobeMessage(period);
        handler.sendMessageDelayed(message, withDelay);
        handler.sendEmptyMessageDelayed(CameraHandler.MSG_STROBE_OFF, withDelay + forDuration);
    }

    /**
     * Turns the torch off and drops the pending strobe steps; separate turn-on and turn-off
     * messages stay queued.
     */
    public void stopStrobe() {
        if (handler != null) {
            handler.sendEmptyMessage(CameraHandler.MSG_STROBE_OFF);
        } else {
            Log.w("CameraController", "Camera is not initialized. Call initCamera(Context, int) first.");
        }
    }

    /**
     * Clears every queued message, including the off message from flashFor, and then turns the
     * torch off.
     */
    public void stopFlash() {
        if (handler != null) {
            handler.cancelPending();
        }
    }

    /**
     * The handler is set to null, so later flash calls only log; any open camera is stopped and
     * released.
     */
    public void release() {
        if (handler != null) {
            handler.cancelPending();
            handler.getLooper().quit();
            handler = null;
        }
        closeCamera();
    }

    /**
     * On failure the camera stays null, because any earlier camera was closed first, and the error
     * is only logged.
     */
    private synchronized void openCamera(int facing) {
        if (camera != null) {
            closeCamera();
        }

        try {
            // Falls back to id 0 when no camera faces the requested way.
            cameraId = CameraUtils.findCameraId(facing);
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            Log.e("CameraController", "Could not instantiate camera. Currently already in use.");
        }
    }

    /**
     * Can be called with no camera open; cameraId and orientation are reset either way.
     */
    public synchronized void closeCamera() {
        cameraId = -1;
        orientation = 0;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Runs on the flashlight thread, so torch calls happen there in message order. It reads the
     * outer flashlight field, which is null outside mode -1.
     */
    private class CameraHandler extends Handler {

        /**
         * STROBE_ON, FLASH_ON and FLASH_OFF are strobe steps that STROBE_OFF removes; TURN_ON and
         * TURN_OFF are single switches that it leaves queued.
         */
        static final int MSG_STROBE_ON = 1;
        static final int MSG_FLASH_ON = 2;
        static final int MSG_FLASH_OFF = 3;
        static final int MSG_STROBE_OFF = 4;
        static final int MSG_TURN_ON = 5;
        static final int MSG_TURN_OFF = 6;

        CameraHandler(Looper looper) {
            super(looper);
        }

        void cancelPending() {
            // A null token removes every callback and message of this handler.
            removeCallbacksAndMessages(null);
            if (flashlight != null) flashlight.turnOff();
        }

        Message createStrobeMessage(long period) {
            Message message = obtainMessage();
            message.what = MSG_STROBE_ON;
            // The period travels in arg1, narrowed to int.
            message.arg1 = (int) period;
            return message;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STROBE_ON:
                    // One strobe cycle: off now, on after a period, next cycle after two periods
                    final int period = msg.arg1;
                    sendEmptyMessage(MSG_FLASH_OFF);
                    sendEmptyMessageDelayed(MSG_FLASH_ON, period);
                    // Example with period 100: off at 0, on at 100 and the next cycle at 200, so
                    // the torch spends 100 ms in each state.
                    sendMessageDelayed(createStrobeMessage(period), period + period);
                    break;
                case MSG_FLASH_ON:
                    if (flashlight != null) flashlight.turnOn();
                    break;
                case MSG_FLASH_OFF:
                    if (flashlight != null) flashlight.turnOff();
                    break;
                case MSG_STROBE_OFF:
                    if (flashlight != null) flashlight.turnOff();
                    // Removing the queued steps ends the loop, because each STROBE_ON message
                    // schedules the next one.
                    removeMessages(MSG_FLASH_ON);
                    removeMessages(MSG_FLASH_OFF);
                    removeMessages(MSG_STROBE_ON);
                    break;
                case MSG_TURN_ON:
                    if (flashlight != null) flashlight.turnOn();
                    break;
                case MSG_TURN_OFF:
                    if (flashlight != null) flashlight.turnOff();
                    break;
            }
        }
    }
}
