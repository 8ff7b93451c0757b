/*
 * Bitmap helpers: one writes a bitmap to a file as JPEG and returns the file's Uri, and the other
 * builds a rotated, mirrored copy and recycles the input.
 */
package com.selrodor.live.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class BitmapUtils {
    /**
     * Writes JPEG at quality 90. A file that cannot be opened logs an error and gives null, and
     * the stream is closed on every path.
     */
    public static Uri saveBitmapToFile(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            return Uri.fromFile(file);
        } catch (FileNotFoundException e) {
            Log.e("BitmapUtils", "File not found: " + file.getPath(), e);
            return null;
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * The source is recycled, so callers must keep only the returned bitmap.
     */
    public static Bitmap rotateAndMirror(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        // rotate by the negative angle
        matrix.postRotate(-angle);
        // mirror horizontally
        matrix.postScale(-1, 1);
        // postScale appends to the matrix, so the rotation is applied before the mirror.
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return rotatedBitmap;
    }
}
