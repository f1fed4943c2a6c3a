/*
 * Builds a three-column grid of image sources and hands the chosen image to the listener. The
 * first cells are the camera (only when a camera exists and the CAMERA permission is granted) and
 * the screenshot; after them come the device images, newest first, read from MediaStore. A device
 * image is delivered at once as a path, while the screenshot callback and the camera preview each
 * produce a bitmap that goes through deliver. Every route ends in previous(). Camera state
 * (camera, cameraId, pictureRotation, surfaceHolder) is shared by the surface callbacks, the
 * camera switch and decode, and onDestroy stops the thumbnail thread and releases the camera.
 */
package im.getsocial.sdk.UI.content;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.strings.Localisation;

/**
 * Picks an image from three sources: the device's images (a file path), a photo taken with the
 * camera or the game's screenshot (bitmaps). The first cells of the grid open the camera and take
 * the screenshot, the others are device images. The result goes to the listener and the chooser
 * pops itself.
 */
@SuppressLint("ViewConstructor")
public class ImageChooser extends ContentView {

    public interface OnImageListener {
        void onImagePath(String path);

        void onImageBitmap(Bitmap bitmap);
    }

    /**
     * These keys do two jobs: they mark the source cells in cells, and the adapter uses them as
     * the configuration bitmap names for those cells.
     */
    private static final String CAMERA = "imageChooserCamera";
    private static final String SCREENSHOT = "imageChooserScreenshot";

    private int size;
    private OnImageListener listener;
    private Configuration configuration = GetSocial.getInstance().getConfiguration();
    private Bitmap placeholder = configuration.getBitmap("imageChoosePlaceholder");
    /**
     * A single thread means thumbnails are fetched one at a time, in the order cells are bound;
     * onDestroy shuts it down.
     */
    private ExecutorService thumbnailLoader = Executors.newSingleThreadExecutor();

    /**
     * Grid entries: the two source keys, then the MediaStore ids and paths of the device images.
     */
    private List<String> cells = new ArrayList<String>();
    /**
     * ids.get(i) is the MediaStore id of cells.get(first + i), where first is the number of source
     * keys at the front of cells (1 or 2).
     */
    private List<Long> ids = new ArrayList<Long>();

    private FrameLayout frameLayout;
    private Camera camera;
    /**
     * Starts at camera 0 and is only changed by the switch control, which cycles it through all
     * cameras.
     */
    private int cameraId;
    /**
     * Set by openCamera for the camera now open and read by decode, so a photo is turned by the
     * rotation that was in force when its camera was opened.
     */
    private int pictureRotation;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; openCamera does nothing while it
     * is null.
     */
    private SurfaceHolder surfaceHolder;

    /**
     * size is the smallest side wanted for a photo; larger photos are decoded down towards it.
     */
    public ImageChooser(Context context, int size, OnImageListener listener) {
        super(context);
        this.size = size;
        this.listener = listener;

        setTitle(Localisation.getStrings().ImageChooserTitle);

        frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addStaticView(frameLayout);

        // Without a camera or without the permission there is no camera cell, so the screenshot
        // cell moves to position 0.
        if (Camera.getNumberOfCameras() > 0 && context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cells.add(CAMERA);
        }
        cells.add(SCREENSHOT);
        // Only rows with a non-null DATA path are read, so every device cell holds a string.
        // Column 0 is the id and column 1 the path, in the order of the projection.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, MediaStore.Images.Media.DATA + " IS NOT NULL", null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // With a null cursor the grid holds only the source cells.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                cells.add(cursor.getString(1));
            }
            cursor.close();
        }

        GridView gridView = new GridView(context);
        gridView.setNumColumns(3);
        gridView.setHorizontalSpacing(scale(2));
        gridView.setVerticalSpacing(scale(2));
        gridView.setCacheColorHint(0);
        gridView.setAdapter(new CellAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter shows cells in the same order, so a grid position indexes cells
                // directly.
                String cell = cells.get(position);
                if (cell.equals(CAMERA)) {
                    showCamera();
                } else if (cell.equals(SCREENSHOT)) {
                    GetSocial.getInstance().takeScreenshot(new GetSocial.OnScreenshotTakenListener() {
                        @Override
                        public void onScreenshotTaken(Bitmap bitmap) {
                            deliver(bitmap);
                        }
                    });
                } else {
                    // A device image is passed as its path, without decoding, and the chooser then
                    // pops itself.
                    ImageChooser.this.listener.onImagePath(cell);
                    previous();
                }
            }
        });
        frameLayout.addView(gridView);
    }

    /**
     * Shared ending for the screenshot and the camera photo: the listener gets the bitmap first,
     * then the chooser pops.
     */
    private void deliver(Bitmap bitmap) {
        listener.onImageBitmap(bitmap);
        previous();
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops thumbnail tasks that are still queued; the camera is released here as
        // well in case the preview surface is still alive.
        thumbnailLoader.shutdownNow();
        releaseCamera();
    }

    /**
     * Square cells: the source images, or a device image's thumbnail loaded in the background with
     * the placeholder until then.
     */
    private class CellAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public Object getItem(int position) {
            return cells.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell keeps its square measuring and scale type and only gets new content
            // below.
            ImageView cell = (ImageView) convertView;
            if (cell == null) {
                cell = new ImageView(getContext()) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // Passing the width spec as the height spec makes every cell as tall as it
                        // is wide.
                        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                    }
                };
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // Example: with a camera, cells = [CAMERA, SCREENSHOT, p0, p1] and ids = [i0, i1], so
            // first = 2 and position 3 reads ids.get(1).
            int first = cells.size() - ids.size();
            if (position < first) {
                // Clearing the tag makes a thumbnail still pending for this recycled cell fail its
                // id check instead of covering the source image.
                cell.setTag(null);
                cell.setImageBitmap(configuration.getBitmap(cells.get(position)));
            } else {
                final long id = ids.get(position - first);
                final ImageView imageView = cell;
                // The id as tag ties the cell to this image. Rebinding the cell changes the tag,
                // and the checks in the tasks below then discard the work.
                cell.setTag(id);
                cell.setImageBitmap(placeholder);
                thumbnailLoader.execute(new Runnable() {
                    @Override
                    public void run() {
                        // If the cell was rebound before this task ran, the fetch is skipped
                        // entirely.
                        if (!Long.valueOf(id).equals(imageView.getTag())) {
                            return;
                        }
                        // Fetches the small MediaStore thumbnail on the loader thread. The result
                        // can be null, in which case the placeholder stays.
                        final Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                        // The bitmap is set on the UI thread. The id is checked again because the
                        // cell may have been rebound while the fetch ran.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (thumbnail != null && Long.valueOf(id).equals(imageView.getTag())) {
                                    imageView.setImageBitmap(thumbnail);
                                }
                            }
                        });
                    }
                });
            }
            return cell;
        }
    }

    /**
     * Replaces the grid with the camera preview. A tap on the preview takes the photo; the change
     * control, shown with more than one camera, moves to the next one.
     */
    private void showCamera() {
        // The grid is removed so that the preview fills the whole content area.
        frameLayout.removeAllViews();

        SurfaceView surfaceView = new SurfaceView(getContext());
        // The camera follows the surface: it is opened once the surface exists and released when
        // the surface goes away.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                openCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                releaseCamera();
            }
        });
        surfaceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // camera is null before the surface exists or after opening failed, and a tap does
                // nothing then.
                if (camera != null) {
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // The JPEG is decoded and turned upright in the callback, then
                            // delivered like a screenshot.
                            deliver(decode(data));
                        }
                    });
                }
            }
        });
        frameLayout.addView(surfaceView);

        if (Camera.getNumberOfCameras() > 1) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scale(48), scale(48), Gravity.TOP | Gravity.RIGHT);
            params.setMargins(scale(10), scale(10), scale(10), scale(10));
            ImageView changeCamera = new ImageView(getContext());
            changeCamera.setLayoutParams(params);
            changeCamera.setImageBitmap(configuration.getBitmap("takePictureChangeCamera"));
            changeCamera.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current camera is released before the next one is opened. The id wraps
                    // around: with two cameras it goes 0, 1, 0.
                    releaseCamera();
                    cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
                    openCamera();
                }
            });
            frameLayout.addView(changeCamera);
        }
    }

    /**
     * Turns the preview and the photo upright for the current display rotation; front cameras
     * mirror the preview, so it turns the other way.
     */
    private void openCamera() {
        // Called from surfaceCreated and from the switch control. Without a surface there is
        // nothing to preview on.
        if (surfaceHolder == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Example: a back camera with orientation 90 and display rotation 0 gives (90 - 0 + 360) %
        // 360 = 90. A front camera with orientation 270 and rotation 90 gives (270 + 90) % 360 =
        // 0.
        pictureRotation = front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        try {
            camera = Camera.open(cameraId);
            // For a front camera the preview turns the opposite way to compensate for the mirror.
            // Example: pictureRotation 270 gives (360 - 270) % 360 = 90.
            camera.setDisplayOrientation(front ? (360 - pictureRotation) % 360 : pictureRotation);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            // Any failure to open or start the preview releases the camera, leaving camera null so
            // that taps on the preview are ignored.
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // camera is set to null afterwards, so a second call (from surfaceDestroyed and then
            // onDestroy) does nothing.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Decodes the JPEG at the largest power-of-two reduction that keeps its smaller side at least
     * size, then rotates it upright.
     */
    private Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int smaller = Math.min(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Example: the smaller side is 3000 and size is 640. 3000/2 = 1500 gives 2, 3000/4 = 750
        // gives 4, 3000/8 = 375 is below 640, so the sample size is 4 and the smaller side is
        // about 750.
        while (smaller / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        Matrix matrix = new Matrix();
        matrix.postRotate(pictureRotation);
        // The rotated copy is built with filtering, from the pictureRotation set when the camera
        // was opened.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
