package com.selrodor.live;

import android.Manifest;
import android.app.Application;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import cueserver.CueServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, against the CUE server stand-in, with what the Robolectric
 * host leaves unset on a device.
 */
public final class AppHost {

    public static final String[] LISTENING = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    private static HttpServer sServer;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ActivityController<CUEActivity> launch(String... permissions) throws Exception {
        return launch(CUEActivity.class, permissions);
    }

    /** Launches the activity, CUEActivity or a host app's own, with the launcher's intent. */
    public static <T extends CUEActivity> ActivityController<T> launch(Class<T> activity, String... permissions)
            throws Exception {
        if (sServer == null) {
            sServer = CueServer.start(38765, new File("stubs/server/data"));
        }
        app().getApplicationInfo().nativeLibraryDir = "target/native";
        addCameras();
        // Robolectric makes an Application per test; the lifecycle library keeps the first in a static.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        shadowOf(app()).grantPermissions(permissions);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    /** A phone's back and front cameras, for the legacy and the camera2 API. */
    private static void addCameras() {
        CameraManager manager = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
            shadowOf(manager).addCamera(String.valueOf(facing), ShadowCameraCharacteristics.newCameraCharacteristics());
        }
    }

    public static ActivityController<CUEActivity> launchListening() throws Exception {
        return launch(LISTENING);
    }

    /** Runs the main looper for that long, in step with the clock as on a device. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper and draws a frame every 16 ms, as a device's display does. */
    public static void frames(CUEActivity activity, long millis) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            idle(16);
            root.draw(canvas);
        }
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(20);
        }
    }

    public static Fragment screen(CUEActivity activity) {
        CUEFragment host = (CUEFragment) activity.getSupportFragmentManager()
                .findFragmentById(CUEResources.IdRes.cue_fragment);
        return host.getChildFragmentManager().findFragmentByTag("cue-main");
    }

    public static void screenshot(CUEActivity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
