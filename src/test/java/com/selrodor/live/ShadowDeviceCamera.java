package com.selrodor.live;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The host's camera hands empty pictures over at once; a phone's hands over the JPEG of its
 * sensor, here 80x60: blue with a red 16x16 block at the top right, on the looper that opened it.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    @RealObject
    private Camera mCamera;

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        Bitmap sensor = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        sensor.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(sensor).drawRect(64, 0, 80, 16, red);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sensor.compress(Bitmap.CompressFormat.JPEG, 100, out);
        final byte[] picture = out.toByteArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shutter.onShutter();
                jpeg.onPictureTaken(picture, mCamera);
            }
        });
    }
}
