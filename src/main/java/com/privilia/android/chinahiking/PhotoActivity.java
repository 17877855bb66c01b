/*
 * Full-screen viewer for device photos taken within a time range passed in the intent. onResume
 * queries the media store for that range, builds a horizontal strip of square thumbnails and shows
 * the photo at the start index in an ImageSwitcher. Taps, swipes and deletes all act on
 * currentIndex. showPhoto updates it, highlightView marks the matching thumbnail found by its id,
 * and the strip scrolls one thumbnail per step. Back returns the last shown index to the caller.
 */
package com.privilia.android.chinahiking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.privilia.android.chinahiking.bean.PhotoBean;
import com.umeng.analytics.MobclickAgent;

import java.sql.Timestamp;
import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class PhotoActivity extends Activity implements View.OnClickListener,
    ViewSwitcher.ViewFactory, View.OnTouchListener {


    private long startTime;
    private long endTime;
    private int initialIndex;

    /**
     * Index into photos of the shown photo. It is -1 until the first showPhoto call, which makes
     * that first change animate as a move forward.
     */
    int currentIndex;

    /**
     * Size of the last query result, reset on each resume; delete is refused while it is 0.
     */
    int photoCount;

    ArrayList<PhotoBean> photos;

    /**
     * Thumbnail container ids are index + 10000, so photo 3 gets id 10003 and
     * findViewById(currentIndex + viewIdBase) finds the thumbnail of the shown photo.
     */
    final int viewIdBase = 10000;

    private HorizontalScrollView galleryScroll;
    LinearLayout galleryLayout;
    ImageSwitcher photoSwitcher;

    View selectedView;

    Context context;
    private Resources resources;
    private ContentResolver contentResolver;

    private int backgroundColor;
    private int galleryHeight;
    private int photoSize;
    /**
     * The thumbnail image edge is galleryHeight minus this margin. That leaves a border inside
     * each galleryHeight square where the highlight color shows.
     */
    final int thumbMargin = 36;


    TextView timeText;

    /**
     * Shared by every showPhoto call. Its sample size is set to 4 each time, so the main image is
     * decoded at a quarter of each dimension.
     */
    final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * X position from ACTION_DOWN, compared with the ACTION_UP position to tell the swipe
     * direction.
     */
    private float touchStartX;


    /**
     * Deletes the media-store row whose _id matches the shown photo and returns how many rows were
     * removed. The in-memory list is not changed here.
     */
    final int deleteCurrentPhoto() {

        return contentResolver.delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                " _id="+photos.get(currentIndex).getId(),
                null);
    }


    /**
     * Derives the divisor from the shorter side. A 4000x3000 image with a 300x300 target gives
     * round(3000/300) = 10, and an image no larger than the target in both dimensions keeps 1.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int req_width, int req_height) {

        int sample_size = 1;

        final int image_height = options.outHeight;
        final int image_width = options.outWidth;

        if (image_height > req_height || image_width > req_width) {
            if (image_width > image_height) {
                sample_size = Math.round((float) image_height / (float) req_height);
            } else {
                sample_size = Math.round((float) image_width / (float) req_width);
            }

        }

        return sample_size;

    }

    /**
     * Decodes in two passes: the first reads only the dimensions into options, and the second
     * decodes with the sample size computed from them. A non-zero rotation produces a filtered,
     * rotated copy.
     */
    private Bitmap decodeScaledBitmap(String path, int req_width, int req_height, int rotation) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateSampleSize(options, req_width, req_height);

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;

    }

    /**
     * Wraps a center-cropped photoSize image in a galleryHeight square layout. The layout, not the
     * image, carries the id and click listener, and its background is what highlightView colors.
     */
    private View createThumbnail(int index, String path, int rotation) {

        Bitmap bitmap = decodeScaledBitmap(path, photoSize, photoSize, rotation);

        ImageView imageView = new ImageView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(photoSize, photoSize);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);

        LinearLayout layout = new LinearLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(galleryHeight, galleryHeight);

        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER);

        layout.addView(imageView);
        layout.setId(index+viewIdBase);
        layout.setOnClickListener(new PhotoClickListener(this));

        return layout;

    }

    /**
     * Decodes and rotates the photo, picks the slide animation by comparing index with the old
     * currentIndex, then stores index. currentIndex must be updated last, or the direction test
     * would always see equal values. When index equals currentIndex no animation is set, so the
     * previous pair stays in use.
     */
    void showPhoto(int index) {

        String path = photos.get(index).getPath();
        int orientation = photos.get(index).getOrientation();
        timeText.setText(HikingUtils.formatTimestamp(photos.get(index).getTakeTime(), 16));

        decodeOptions.inSampleSize = 4;

        Bitmap bitmap = BitmapFactory.decodeFile(path, decodeOptions);

        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        if (index < currentIndex) { //go to prev photo
            photoSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.left_in));
            photoSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.right_out));
        } else if (index > currentIndex) { //go to next photo
            photoSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.right_in));
            photoSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.left_out));
        }

        photoSwitcher.setImageDrawable(new BitmapDrawable(resources, bitmap));
        photoSwitcher.setBackgroundResource(R.color.white);

        currentIndex = index;

    }


    /**
     * Restores the previous selection to the gallery background color and marks the new view
     * white. A null view only clears the old selection.
     */
    void highlightView(View newView) {

        if (selectedView != null) {
            selectedView.setBackgroundColor(backgroundColor);
        }

        selectedView = newView;

        if (newView != null) {
            newView.setBackgroundColor(Color.WHITE);
        }
    }


    private void logEvent(String eventName) {
        MobclickAgent.onEvent(context, eventName);
    }


    /**
     * Rebuilds the whole strip on every call and decodes each photo once. Child order matches list
     * order, and with it the ids.
     */
    private void loadThumbnails() {

        galleryLayout.removeAllViews();

        for (int i = 0; i < photos.size(); i++) {

            String path = photos.get(i).getPath();
            int rotation = photos.get(i).getOrientation();
            galleryLayout.addView(createThumbnail(i, path, rotation));
        }

        // Starts the strip 60 px from the left, before onResume adds any offset for the shown
        // photo.
        galleryScroll.scrollTo(60, 0);

    }


    /**
     * Factory for the ImageViews the switcher alternates between. Each one fills the frame and
     * fits the whole photo inside.
     */
    @Override
    public View makeView() {
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(backgroundColor);
        imageView.setScaleType(ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.ivBack: {
                Intent intent = new Intent();
                // The caller gets result code 10 with the shown index; after swiping to photo 5,
                // for example, the extra is 5.
                intent.putExtra("com.privilia.android.chinahiking.photoIndex", currentIndex);
                this.setResult(10, intent);
                finish();
                break;
            }

            case R.id.ivDelete: {

                // There is nothing to delete when the last query found no photos.
                if (photoCount <= 0) {
                    return;
                }

                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setMessage(R.string.delete_photo_hint)
                        .setPositiveButton(R.string.confirm, new DeletePhotoListener(this))
                        .setNegativeButton(R.string.cancel, new PhotoDialogClickListener(this))
                        .create();

                alertDialog.show();

                break;

            }

            default:
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo);

        Log.d("ChinaHiking", "Photo:onCreate()-----");

        context = this;
        resources = this.getResources();
        contentResolver = this.getContentResolver();

        backgroundColor = resources.getColor(R.color.photoBackgroundColor);
        galleryHeight = resources.getDimensionPixelSize(R.dimen.gallery_height);
        photoSize = galleryHeight - thumbMargin;

        ImageView imageView = (ImageView) findViewById(R.id.ivBack);
        imageView.setOnClickListener(this);
        imageView = (ImageView) findViewById(R.id.ivDelete);
        imageView.setOnClickListener(this);

        galleryScroll = (HorizontalScrollView) findViewById(R.id.hsGallery);
        galleryLayout = (LinearLayout) findViewById(R.id.llGallery);

        timeText = (TextView) findViewById(R.id.tvPhotoTime);

        photoSwitcher = (ImageSwitcher) findViewById(R.id.isPhoto);
        photoSwitcher.setFactory(this);
        photoSwitcher.setOnTouchListener(this);

        Intent intent = getIntent();

        // Expects exactly three longs: start time, end time and start index.
        long[] params = intent.getLongArrayExtra("com.privilia.android.chinahiking.photoParams");

        // A missing or wrong-sized array finishes the screen. Fallback values are still assigned
        // to the fields.
        if (params == null || params.length != 3) {
            finish();
            startTime = Timestamp.valueOf("2015-03-01 00:00:01" + ".000000001").getTime();
            endTime = Timestamp.valueOf("2015-03-09 00:00:01" + ".000000001").getTime();
            initialIndex = 1;
        } else {

            startTime = params[0];
            endTime = params[1];
            initialIndex = (int) params[2];
        }

        // Reset so that the first showPhoto counts as a move forward.
        currentIndex = -1;

    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPause(context);

    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onResume(context);
        logEvent("resume_photo");

        Log.d("ChinaHiking", "Photo:onResume()-----");

        // Re-queried on every resume, so the strip reflects the media store each time the screen
        // returns.
        photos = HikingUtils.queryPhotos(contentResolver, startTime, endTime);

        if (photos == null) {
            photoCount = 0;
            galleryLayout.removeAllViews();
        } else {

            photoCount = photos.size();
            loadThumbnails();
            // Clamps the start index to the last photo, so index 7 with 5 photos shows photo 4.
            showPhoto(Math.min(initialIndex, photoCount - 1));

            highlightView(findViewById(currentIndex + viewIdBase));

            // Scrolls so the shown thumbnail sits about one slot from the left edge. With
            // currentIndex 4 and galleryHeight 200 the strip moves a further 600 px; indexes 0 and
            // 1 get no extra scroll.
            if (currentIndex > 1) {

                Log.d("ChinaHiking", "----scrollBy:" + currentIndex + ":" + ((currentIndex - 1) * galleryHeight));
                galleryScroll.scrollBy((currentIndex - 1) * galleryHeight, 0);
            } else {
                Log.d("ChinaHiking", "----currentPhotoIndex:" + currentIndex);
            }
        }

    }


    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaHiking", "Photo:onStop()-----");
    }


    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning true consumes ACTION_DOWN, which lets the view receive the matching ACTION_UP.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                break;

            case MotionEvent.ACTION_UP:

                float touchEndX = event.getX();

                // A finger moving right goes to the previous photo if there is one, then
                // highlights it and scrolls back one thumbnail width (galleryHeight). Equal
                // positions, such as a tap, change nothing.
                if (touchEndX > touchStartX) {

                    if (currentIndex > 0) {
                        showPhoto(currentIndex - 1);
                        highlightView(findViewById(currentIndex + viewIdBase));
                        galleryScroll.scrollBy(-galleryHeight, 0);
                    }
                }

                // A finger moving left goes to the next photo unless the last one is shown, and
                // scrolls forward one thumbnail.
                if (touchEndX < touchStartX) { //to next photo

                    if (currentIndex < photoCount - 1) {
                        showPhoto(currentIndex + 1);
                        highlightView(findViewById(currentIndex + viewIdBase));
                        galleryScroll.scrollBy(galleryHeight, 0);
                    }
                }
                break;

            default:

        }

        return true;
    }

}
