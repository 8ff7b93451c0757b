/*
 * Handles selfie photos. It saves camera JPEG bytes, rotated and mirrored, into a timestamped
 * cache file. It crops a photo to a target aspect ratio and, if asked, draws a filter image over
 * it before saving. Finished pictures can be copied into the system gallery, opened in a viewer,
 * or shared through FileProvider. Every output file comes from createPhotoFile, whose names change
 * only once per second.
 */
package com.selrodor.live.utils.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.selrodor.live.CUEResources;
import com.selrodor.live.utils.BitmapUtils;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSources;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SelfieCam {
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    public static void openUrl(Context context, String urlspec) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlspec)));
    }

    /**
     * Copies the file at the URI's path into MediaStore under the given name and description, and
     * returns the gallery's content URI. Returns null when the file is not found.
     */
    public static Uri saveToGallery(Context context, Uri pictureUri, String pictureName, String pictureDesc) {
        Uri publicPictureUri;

        String address = pictureUri.getPath();

        try {
            publicPictureUri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    address, pictureName, pictureDesc));
        } catch (FileNotFoundException e) {
            publicPictureUri = null;
            Log.e("SelfieCamUtils", "Can't save picture: " + pictureUri, e);
        }

        return publicPictureUri;
    }

    public static void viewImage(Context context, Uri imageUri) {
        Log.d("SelfieCamUtils", "Media URI: " + imageUri.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(imageUri, "image/jpg");
        // The read grant lets the viewer open a content URI. NEW_TASK allows starting from a
        // context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Turns the private file path into a content URI under the authority package name +
     * ".provider", which has to match a declared FileProvider. It then opens a share chooser for
     * the result with requestCode and returns the content URI.
     */
    public static Uri shareImage(Fragment fragment, Uri imageUri, String title, String description, int requestCode) {
        Context ctx = fragment.requireContext();
        File privatePictureFile = new File(imageUri.getEncodedPath());
        String authority = ctx.getPackageName() + ".provider";

        Uri publicPictureUri = FileProvider.getUriForFile(ctx, authority, privatePictureFile);
        Log.d("SelfieCamUtils", "Picture public URI: " + publicPictureUri.toString());

        fragment.startActivityForResult(ShareCompat.IntentBuilder.from(fragment.requireActivity())
                .setType("image/jpg")
                .setSubject(title)
                .setText(description)
                .setStream(publicPictureUri)
                .setChooserTitle(CUEResources.StringRes.selfie_cam_share_action_title)
                .createChooserIntent()
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION), requestCode);
        return publicPictureUri;
    }

    /**
     * Returns null when the photos directory cannot be created. Otherwise the decoded bitmap is
     * rotated and mirrored for orientation before it is saved.
     */
    public static Uri saveJpegBytes(Context context, byte[] jpegBytes, int orientation) {
        File pictureFile = createPhotoFile(context);
        if (pictureFile == null) return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);

        return BitmapUtils.saveBitmapToFile(
                BitmapUtils.rotateAndMirror(bitmap, orientation),
                pictureFile);
    }

    public static Uri createFilteredPhoto(Context context, Uri photoUri, String filterResource,
                                          int aspectWidth, int aspectHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(photoUri.getPath(), options);

        int initialPhotoWidth = bitmap.getWidth();
        int initialPhotoHeight = bitmap.getHeight();

        Log.d("SelfieCamUtils", "Initial photo size: " + initialPhotoWidth + "x" + initialPhotoHeight);

        int flagWidth;
        int flagHeight;

        // For a 1000x2000 photo (aspect 0.5) and a 3:4 target (0.75), the output is 750x1000. For
        // a 2000x1000 photo, the output is 2000x2666, taller than the source.
        float targetAspect = (float)aspectWidth / aspectHeight;

        // Both output sizes keep the target aspect and are derived from the photo width
        if(targetAspect > ((float)initialPhotoWidth/initialPhotoHeight)) {
            flagWidth = (int) (initialPhotoWidth*targetAspect);
            flagHeight = initialPhotoWidth;
        } else {
            flagWidth = initialPhotoWidth;
            flagHeight = (int) (initialPhotoWidth/targetAspect);
        }
        Log.d("SelfieCamUtils", "Output size: " + flagWidth + "x" + flagHeight);
        // extractThumbnail centre-crops and scales to the output size. OPTIONS_RECYCLE_INPUT
        // recycles the decoded original.
        Bitmap cropedBitmap = ThumbnailUtils.extractThumbnail(bitmap, flagWidth, flagHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        // Without a filter, the cropped bitmap is saved unchanged.
        if (filterResource == null) {
            File pictureFile = createPhotoFile(context);
            if(pictureFile == null) return null;
            return BitmapUtils.saveBitmapToFile(cropedBitmap, pictureFile);
        }

        // Drawing on this canvas writes straight into the cropped bitmap, and that bitmap is what
        // gets saved.
        Canvas comboImage = new Canvas(cropedBitmap);
        Drawable filterDrawable;
        // Holds the fetched filter's bitmap until it is drawn.
        CloseableReference<CloseableImage> imageReference = null;
        // A bundled drawable is used directly. Otherwise filterResource is treated as a URI and
        // fetched through Fresco at the output size.
        int filterResourceId = MediaFiles.getResourceId(context, filterResource, "drawable");
        if(filterResourceId <= 0) {
            Uri imageUri = Uri.parse(filterResource);
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(imageUri)
                    .setResizeOptions(new ResizeOptions(flagWidth, flagHeight))
                    .build();

            DataSource<CloseableReference<CloseableImage>>
                    dataSource = Fresco.getImagePipeline()
                    .fetchDecodedImage(imageRequest, null);
            try {
                // Blocks the calling thread until Fresco delivers the decoded image or fails.
                imageReference = DataSources.waitForFinalResult(dataSource);
                if (imageReference != null) {
                    CloseableImage image = imageReference.get();
                    if (image instanceof CloseableBitmap) {
                        CloseableBitmap bitmapImage = (CloseableBitmap) image;
                        Bitmap filterBitmap = bitmapImage.getUnderlyingBitmap();
                        filterDrawable = new BitmapDrawable(context.getResources(), filterBitmap);
                    } else {
                        Log.w("SelfieCamUtils", "Fail to read bitmap");
                        CloseableReference.closeSafely(imageReference);
                        return null;
                    }
                } else {
                    Log.w("SelfieCamUtils", "Fail to read filter");
                    return null;
                }
            } catch (Throwable e) {
                Log.w("SelfieCamUtils", "Fail to read datasource", e);
                return null;
            } finally {
                // The data source is closed on every path, but on success imageReference stays
                // open. Its bitmap backs filterDrawable until the draw below.
                dataSource.close();
            }
        } else {
            filterDrawable = context.getResources().getDrawable(filterResourceId);
        }
        // The filter is stretched over the whole output, whatever its own proportions.
        filterDrawable.setBounds(0, 0, flagWidth, flagHeight);
        filterDrawable.draw(comboImage);
        // The draw is done, so the reference can be released. closeSafely accepts the null left by
        // the bundled-drawable path.
        CloseableReference.closeSafely(imageReference);

        File pictureFile = createPhotoFile(context);
        if(pictureFile == null) return null;
        return BitmapUtils.saveBitmapToFile(cropedBitmap, pictureFile);
    }

    /**
     * Uses the external cache only when external storage is removable and mounted, and the
     * internal cache otherwise. Returns null if the directory cannot be created. Two calls in the
     * same second produce the same file name.
     */
    private static File createPhotoFile(Context context) {
        File pictureDir;
        if (Environment.isExternalStorageRemovable() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            pictureDir = new File(context.getExternalCacheDir(), "photos");
            if(!pictureDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                pictureDir.mkdirs();
            }
        } else {
            pictureDir = new File(context.getCacheDir(), "photos");
        }
        if(!pictureDir.exists()) {
            if(!pictureDir.mkdirs()) {
                return null;
            }
        }

        String fileName = "selfiecam-" + TIMESTAMP_FORMAT.format(new Date()) + ".jpg";
        return new File(pictureDir, fileName);
    }
}
