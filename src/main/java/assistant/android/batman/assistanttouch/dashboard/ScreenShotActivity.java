/*
 * Captures one screenshot through MediaProjection and saves it as a JPEG in an assistiveTouch
 * folder on external storage. onCreate waits 10 ms and checks storage permission, then
 * takeScreenshot asks the system for capture consent and hides the floating bubble.
 * onActivityResult waits 200 ms and calls startProjection, which plays a click sound, mirrors the
 * screen into an ImageReader through a virtual display and, on the first frame, stops the
 * projection and converts the frame to a bitmap on an AsyncTask. onPostExecute shows the bubble
 * again, restores the sound state, writes the file, reports the result with a toast (plus a
 * notification on M and below) and finishes the activity.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.bubble.FloatingBubbleNew;
import assistant.android.batman.assistanttouch.util.DebugLog;
import assistant.android.batman.assistanttouch.util.PermissionsForM;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenShotActivity extends Activity {

    private String tag = "ScreenShotActivity";
    /**
     * Set to this in onCreate and read by the delayed runnables and capture callbacks, which all
     * run after onCreate returns.
     */
    private Context context;
    /**
     * Guards takeScreenshot so that it asks for consent at most once per activity instance; the
     * post-increment inside the log call below is what moves it from 0 to 1.
     */
    private int captureCount = 0;

    private void takeScreenshot() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (captureCount == 0) {
                // onActivityResult does not check request code 1, so any OK result that carries
                // data starts a capture.
                requestProjection(1);

                // The bubble stays hidden until onPostExecute shows it again when the capture
                // attempt ends.
                FloatingBubbleNew.hideBubble();
                DebugLog.debug(tag, "count: " + captureCount++);
            }
        }
    }

    /**
     * Posts a notification with the screenshot as a big picture; tapping it opens the file through
     * ACTION_VIEW, with a MIME type looked up from the file extension.
     */
    private void showSavedNotification(Bitmap bmp, Uri filePath) {


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // Prepare notification
            String title = getString(R.string.app_name) + " " + getString(R.string.screenshot);


            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String path = filePath.getPath();
            // Takes everything after the first '.' in the whole path; for
            // .../assistiveTouch/1234.jpg that is jpg, which maps to image/jpeg.
            String ext = path.substring(path.indexOf(".") + 1);
            String type = mime.getMimeTypeFromExtension(ext);

            Intent sharingIntent = new Intent(Intent.ACTION_VIEW, filePath);
            sharingIntent.setDataAndType(Uri.fromFile(new File(path)), type);

            // FLAG_ONE_SHOT lets the pending intent be used only once.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 1, sharingIntent,
                            PendingIntent.FLAG_ONE_SHOT);
            NotificationCompat.Builder b = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setContentText(context.getString(R.string.screenshot_touch_to_open))
                    .setSmallIcon(R.drawable.ic_photo_black_24dp)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setWhen(System.currentTimeMillis());
            Notification n = b.build();
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is fixed, so each new screenshot notification replaces the previous one.
            final int SCREENSHOT_NOTIFICATION_ID = 1;
            nm.notify(SCREENSHOT_NOTIFICATION_ID, n);
        }
    }

    /**
     * Request code 1000 is the code onRequestPermissionsResult checks; the returned boolean
     * decides in onCreate whether the capture starts at once.
     */
    private boolean hasStoragePermission() {
        String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        PermissionsForM permissionsForM = new PermissionsForM(this, permissions, 1000);

        return permissionsForM.requestIfNeeded();

    }

    /**
     * Opens the system screen-capture consent screen; the user's answer arrives in
     * onActivityResult.
     */
    public void requestProjection(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(),
                    requestCode);
        }
    }


    /**
     * Returns false when there is no consent data or no projection can be made from it, and true
     * otherwise; the capture itself finishes later in the listeners set up here. Below Lollipop it
     * does nothing and still returns true.
     */
    public boolean startProjection(final Context context, final Intent data) {
        if (data == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final MediaPlayer player = MediaPlayer.create(this, R.raw.click);
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The user's music volume is put back once the capture ends.
            final int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The music stream is set to index 20 while the click plays. The saved level is put
            // back on every exit: on the failure return below, and otherwise in onPostExecute.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
            player.setVolume(100.0f, 100.0f);
            player.start();
            player.seekTo(0);

            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) context.getSystemService(
                            Context.MEDIA_PROJECTION_SERVICE);
            final MediaProjection projection =
                    mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, data);
            // Nothing else would release the player or restore the volume on this path, so both
            // happen before returning false.
            if (projection == null) {
                player.release();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
                return false;
            }

            Point size = new Point();
            WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            Display display = window.getDefaultDisplay();
            // getRealSize includes the system bars, so the reader and virtual display cover the
            // whole physical screen, for example 1080 by 1920.
            display.getRealSize(size);
           final int width = size.x;
            final int height = size.y;

            DebugLog.debug(tag, "width: " + width + " height: " + height);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            final int density = metrics.densityDpi;
           // A single buffered image is enough, because only the first frame is used.
           @SuppressWarnings("ResourceType") final ImageReader imageReader =
                    ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
            final int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC |
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;
            // The virtual display renders the screen straight into the reader's surface, at the
            // real size and density.
            final VirtualDisplay virtualDisplay =
                    projection.createVirtualDisplay("screencap", width, height, density, flags,
                            imageReader.getSurface(), null, null);
            // With a null handler, the listener runs on the calling thread's looper, which is the
            // main thread here. Stopping the projection on the first frame fires the onStop
            // callback below, which detaches this listener and releases the display, so no later
            // frames are handled.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {

                    DebugLog.debug(tag, "onImageAvailable");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        projection.stop();
                    }

                    // Pixel copying and cropping run off the main thread; the bitmap, or null on
                    // failure, is handed back to onPostExecute on the main thread.
                    new AsyncTask<Void, Void, Bitmap>() {

                        @Override
                        protected Bitmap doInBackground(Void... ignore) {
                            Bitmap bitmap = null;
                            Image image = null;
                            Bitmap paddedBitmap = null;
                            try {
                                DebugLog.debug(tag,"max image: " + imageReader.getMaxImages());
                                // acquireLatestImage returns null when no frame is queued; that
                                // case skips to the cleanup below and returns null.
                                image = imageReader.acquireLatestImage();

                                if (image != null) {
                                    final Image.Plane[] planes = image.getPlanes();
                                    // RGBA_8888 keeps all four channels of each pixel in one
                                    // plane, so plane 0 holds the whole frame.
                                    final ByteBuffer buffer = planes[0].getBuffer();
                                    int pixelStride = planes[0].getPixelStride();
                                    int rowStride = planes[0].getRowStride();
                                    // Rows can be padded past width pixels, and
                                    // copyPixelsFromBuffer needs a bitmap that matches that
                                    // layout. Example: width 1080, pixelStride 4, rowStride 4352
                                    // gives rowPadding 32 bytes. That is 8 extra pixels, so
                                    // paddedBitmap is 1088 wide, and the crop below drops those
                                    // columns.
                                    int rowPadding = rowStride - pixelStride * width;

                                    DebugLog.debug(tag, "w: " + width + rowPadding / pixelStride);
                                    paddedBitmap = Bitmap.createBitmap(width + rowPadding / pixelStride,
                                            height, Bitmap.Config.ARGB_8888);
                                    paddedBitmap.copyPixelsFromBuffer(buffer);

                                    // Fall back to the uncropped bitmap if cropping runs out of memory
                                    try {
                                        bitmap = Bitmap.createBitmap(paddedBitmap, 0, 0, width, height);
                                    } catch (OutOfMemoryError e) {
                                        DebugLog.debug(tag, "Out of memory when cropping bitmap of screen size");
                                        bitmap = paddedBitmap;
                                    }

                                    // On the out-of-memory path, bitmap is paddedBitmap itself, so
                                    // paddedBitmap is recycled only when the crop produced a separate
                                    // bitmap.
                                    if (bitmap != paddedBitmap) {
                                        paddedBitmap.recycle();
                                    }
                                    // The reader serves a single capture, so it is closed together
                                    // with the image before the bitmap is returned.
                                    image.close();
                                    imageReader.close();
                                    return bitmap;
                                }
                            } catch (Exception e) {
                                // Any bitmaps made so far are recycled; the code then falls
                                // through to close the image and reader and return null.
                                if (paddedBitmap != null) {
                                    paddedBitmap.recycle();
                                }
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                                DebugLog.error(tag, "acquireLatestImage Exception: " + e);
                            }

                            if (image != null) {
                                image.close();
                            }
                            imageReader.close();

                            return null;
                        }

                        @SuppressWarnings("ResultOfMethodCallIgnored")
                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            // The bubble is shown again, on the main thread, whether or not a
                            // frame was obtained.
                            FloatingBubbleNew.showBubble();
                            DebugLog.debug(tag, "Got bitmap?" + (bitmap != null));
                            // The shutter sound is stopped and released, and the music volume
                            // restored, on every outcome, including failure.
                            player.stop();
                            player.reset();
                            player.release();
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
                            if (bitmap != null) {

                                // The folder is <external storage>/assistiveTouch/; it is created,
                                // with any missing parents, if it does not exist.
                                String mPath = Environment.getExternalStorageDirectory() + "/" + "assistiveTouch" +
                                        "/";

                                try {
                                    File file = new File(mPath);
                                    if (!file.exists()) {
                                        file.mkdirs();
                                    }
                                    // The file is named from the current time in milliseconds,
                                    // followed by .jpg.
                                    mPath += System.currentTimeMillis() + ".jpg";

                                    FileOutputStream fos = new FileOutputStream(mPath);
                                    if (fos != null) {
                                        // Quality 90. A failed compress closes the stream and
                                        // throws, and the IOException handler turns that into the
                                        // failure toast.
                                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                                            DebugLog.debug("ScreenShotActivity", "Compress/Write failed");
                                            fos.close();
                                            throw new IOException("Compress/Write failed");
                                        }

                                        fos.flush();
                                        fos.close();

                                        // Uri.parse on a plain path gives a Uri with no scheme
                                        // whose getPath is that same path, which is what
                                        // showSavedNotification reads; above M only a toast is
                                        // shown.
                                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                            Uri uri = Uri.parse(mPath);
                                            showSavedNotification(bitmap, uri);
                                            Toast.makeText(context, R.string.screenshot_saved, Toast.LENGTH_SHORT)
                                                    .show();
                                        } else {
                                            Toast.makeText(context, R.string.screenshot_saved_gallery, Toast
                                                    .LENGTH_LONG).show();
                                        }

                                        finish();
                                    }
                                } catch (FileNotFoundException e) {
                                    DebugLog.error(tag, "FileNotFoundException exp: " + e);
                                    Toast.makeText(context, R.string.screenshot_failed, Toast.LENGTH_LONG).show();
                                } catch (IOException e) {
                                    DebugLog.error(tag, "IOException exp: " + e);
                                    Toast.makeText(context, R.string.screenshot_failed, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(context, R.string.screenshot_failed, Toast.LENGTH_LONG).show();
                            }
                            // Reached on every outcome, so the activity closes after each capture
                            // attempt.
                            finish();
                        }
                    }.execute();
                }
            }, null);
            // Runs when the projection stops, which the image listener triggers on the first
            // frame. It releases the display, detaches the listener and unregisters itself so the
            // callback is not kept.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    super.onStop();
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    imageReader.setOnImageAvailableListener(null, null);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        projection.unregisterCallback(this);
                    }
                }
            }, null);

            return true;

        }
        return true;

    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // A cancelled consent, or missing data, closes the activity without capturing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The capture starts 200 ms later on the main thread rather than inside this callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startProjection(context, data);

                    }
                }
            }, 200);


        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.screenshot);

        context = this;


        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Posting, even with a 10 ms delay, runs the permission check after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasStoragePermission()) {
                    takeScreenshot();
                    DebugLog.debug(tag, "takeScreenShot without parameters");
                } else {
                    FloatingBubbleNew.showBubble();
                    Toast.makeText(context, R.string.screenshot_permission,
                            Toast.LENGTH_LONG).show();
                }
            }
        }, 10);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A result with code 1000 and a granted first entry goes straight to requestProjection,
     * bypassing the captureCount guard and the bubble hiding. setBubbleEnabled(context, false)
     * runs on every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        DebugLog.debug(tag, "onRequestPermissionsResult");

        int requestPermissionCode = 1000;
        if (requestCode == requestPermissionCode) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestProjection(1);
                }
            }
        }
        FloatingBubbleNew.setBubbleEnabled(context, false);
    }
}
