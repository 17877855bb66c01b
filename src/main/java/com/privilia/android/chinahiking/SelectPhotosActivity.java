/*
 * Fetches the photos for the current route by its begin and end times and shows them one per page
 * in a ViewPager. Each page's checkbox mirrors a share flag stored in TrackDatabase under the
 * photo's path. showPhoto reads currentIndex to load the flag, and onCheckedChanged writes the
 * flag for the photo at that same index, so whatever changes the page must set currentIndex before
 * calling showPhoto. The database is opened in onCreate and closed in onDestroy, and finish does
 * its counting in between.
 */
package com.privilia.android.chinahiking;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.bean.PhotoBean;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages through the photos taken during MyApplication.currentRoute and lets the user choose which
 * of them go up with the shared route. The choice is kept in the local database, and
 * MyApplication.uploadCount holds the number chosen when the screen closes.
 */
public class SelectPhotosActivity extends AppCompatActivity
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * Kept so the pager adapter can inflate page layouts.
     */
    Context context;
    /**
     * Index into photos of the page being shown; a checkbox change is saved for this photo, so it
     * must match the visible page.
     */
    int currentIndex = 0;
    /**
     * Starts empty rather than null, so the adapter and showPhoto see a size of 0 when there is no
     * route or the query returns null.
     */
    private ArrayList<PhotoBean> photos = new ArrayList<>();
    private TrackDatabase photoStore;
    private CheckBox shareBox;
    private TextView indexText;
    /**
     * Picasso's resize target: the full screen width and half its height, e.g. a 1080x1920 screen
     * gives 1080x960.
     */
    private int photoWidth, photoHeight;
    /**
     * Only used here to drop queued 199 messages in onDestroy.
     */
    final Handler handler = new NetworkErrorHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photos);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        photoWidth = metrics.widthPixels;
        photoHeight = metrics.heightPixels / 2;

        shareBox = (CheckBox) findViewById(R.id.cbxSharePhoto);
        indexText = (TextView) findViewById(R.id.tvPhotoIndex);

        // Opened before showPhoto first reads a share flag; onDestroy closes it.
        photoStore = new TrackDatabase(this);
        photoStore.open();

        // With no current route or a null query result, photos stays empty and showPhoto shows the
        // no-photos text.
        MyRouteBean route = MyApplication.currentRoute;
        if (route != null) {
            ArrayList<PhotoBean> routePhotos = HikingUtils.queryPhotos(getContentResolver(),
                    route.getBeginTime(), route.getEndTime());
            if (routePhotos != null) photos = routePhotos;
        }

        ViewPager pager = (ViewPager) findViewById(R.id.vpPhotos);
        pager.setAdapter(new PhotoPagerAdapter());
        pager.addOnPageChangeListener(new SelectPhotosPageListener(this));
        // Attached after the pager; the showPhoto call that follows then sets the box for the
        // first photo without writing anything.
        shareBox.setOnCheckedChangeListener(this);
        showPhoto();
    }

    /**
     * Shows the share choice and the position of the photo at currentIndex.
     */
    void showPhoto() {
        // An empty list hides the checkbox so no flag can be written, and returns before
        // photos.get(0) would throw.
        if (photos.size() < 1) {
            indexText.setText(R.string.no_photos_in_route);
            shareBox.setVisibility(View.GONE);
            return;
        }
        PhotoBean photo = photos.get(currentIndex);
        // The position is 1-based: currentIndex 0 of 5 photos shows "1/5", followed by the photo's
        // take time.
        indexText.setText((currentIndex + 1) + "/" + photos.size() + "  "
                + HikingUtils.formatTimestamp(photo.getTakeTime(), 19));
        // Detached while the box is loaded from the database, so showing a stored value does not
        // fire onCheckedChanged and write it back.
        shareBox.setOnCheckedChangeListener(null);
        shareBox.setChecked(photoStore.isPhotoShared(photo.getPath()));
        shareBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Skips the write when there are no photos or the database has already been closed.
        if (photos.size() < 1 || !photoStore.isDatabaseOpen()) return;
        photoStore.saveLocalPhotoShared(photos.get(currentIndex).getPath(), isChecked);
    }

    /**
     * Counts over every photo in the route, not only the pages visited, so flags set on an earlier
     * visit are counted too.
     */
    private void countSharedPhotos() {
        int count = 0;
        for (PhotoBean photo : photos) {
            if (photoStore.isPhotoShared(photo.getPath())) count++;
        }
        MyApplication.uploadCount = count;
    }

    @Override
    public void finish() {
        // finish runs before onDestroy closes the database, so the count is taken while it is
        // still open; RESULT_OK is set even when the count is skipped.
        if (photoStore.isDatabaseOpen()) countSharedPhotos();
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button goes through finish so that uploadCount is updated.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Drops queued 199 messages before the database is closed.
        handler.removeMessages(199);
        if (photoStore != null) photoStore.closeDatabase();
        super.onDestroy();
    }

    /**
     * Supplies one page per photo; each view is inflated when the ViewPager asks for it and
     * removed when the pager discards it.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with no parent; the page is attached by container.addView below.
            View view = LayoutInflater.from(context).inflate(R.layout.zoom_image_layout, null);
            ZoomImageView imageView = (ZoomImageView) view.findViewById(R.id.zoom_image_view);
            // Picasso decodes the file scaled to fit within photoWidth by photoHeight, keeping its
            // aspect ratio.
            Picasso.get().load(new File(photos.get(position).getPath()))
                    .resize(photoWidth, photoHeight)
                    .centerInside()
                    .into(imageView);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is identified by the view returned from instantiateItem.
            return view == object;
        }
    }
}
