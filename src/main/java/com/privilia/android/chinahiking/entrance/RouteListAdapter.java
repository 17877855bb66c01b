/*
 * Binds the rows of the route list. The row at adPosition shows a banner ad instead of a route,
 * and every other row maps to an index into routes, shifted down by one after the ad. Each row's
 * child views are looked up once and kept in a RouteRowHolder stored as the view's tag, so
 * recycled rows skip findViewById. Filtering goes through a RouteFilter built over the same routes
 * list. The starred srids choose each row's star icon, and routes whose aid equals this device's
 * id get a gray nickname background.
 */
package com.privilia.android.chinahiking.entrance;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.bean.SharedRouteBean;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * Adapter class for ListView in route list.
 */
public class RouteListAdapter extends BaseAdapter implements Filterable {
    private RouteListActivity activity;
    private LayoutInflater inflater;
    private List<SharedRouteBean> routes;
    /**
     * Srids of starred routes, checked with contains for every bound row.
     */
    private List<Long> starredSrids;
    /**
     * The fields from currentRoute to photoCount are scratch values rewritten on each getView call
     * and carry nothing between rows.
     */
    private SharedRouteBean currentRoute;
    private String country;
    private String routeName;
    private String routeDesc;
    private int routeType;
    /**
     * Icons indexed by route type minus 1001, see clampIconIndex.
     */
    private TypedArray typeIcons;
    private int typeIconCount;
    private String beginText;
    /**
     * This device's id, compared with each route's aid.
     */
    private String myAid;
    private int photoCount;
    private RouteFilter routeFilter;
    private int ownRouteColor; // 为用户自己的轨迹添加背景色以示区别
    private int adPosition; // 广告出现的位置，0表示第一项，-1表示不出现广告
    /**
     * Set on every row's overflow icon, which also receives the row's list position as its tag.
     */
    private View.OnClickListener overflowListener;

    /**
     * The filter gets the routes list passed here and from setRoutesAndSrids; setRoutes, through
     * which the filter publishes its results, changes only this adapter's reference.
     */
    public RouteListAdapter(RouteListActivity activity, List<SharedRouteBean> routes, List<Long> starredSrids,
                            int adPosition, int filterType, View.OnClickListener overflowListener) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.routes = routes;
        this.starredSrids = starredSrids;
        // The TypedArray is kept for the adapter's lifetime, and its length bounds every icon
        // index.
        typeIcons = activity.getResources().obtainTypedArray(R.array.route_type_icon_arrays);
        typeIconCount = typeIcons.length();
        routeFilter = new RouteFilter(this, routes, filterType);
        this.adPosition = adPosition;
        myAid = HikingUtils.getDeviceId(activity);
        // Light gray (221, 221, 221) marks the nickname of the user's own routes.
        ownRouteColor = Color.rgb(221, 221, 221);
        this.overflowListener = overflowListener;
    }

    /**
     * Subtracts 1001 from the route type, so type 1003 gives index 2. A result below zero or past
     * the last icon falls back to index 0, so type 999 also gives 0.
     */
    private int clampIconIndex(int iconType) {
        int tempValue = iconType - 1001;
        if (tempValue < 0 || tempValue >= typeIconCount) {
            tempValue = 0;
        }
        return tempValue;
    }

    /**
     * Takes effect only on the next getView call, since nothing here redraws the list.
     */
    public void setAdPosition(int adPosition) { this.adPosition = adPosition; }

    public void setRoutes(List<SharedRouteBean> routes) {
        this.routes = routes;
    }

    /**
     * Unlike setRoutes, this also replaces the starred srids and the filter's source, so later
     * filter passes start from these routes. Neither setter notifies the list view of the change.
     */
    public void setRoutesAndSrids(List<SharedRouteBean> routes, List<Long> starredSrids) {
        this.routes = routes;
        this.starredSrids = starredSrids;
        routeFilter.setRoutes(routes);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if (routes == null) {
            return 0;
        } else {
            return routes.size();
        }
    }

    @Override
    public Filter getFilter() { return routeFilter; }

    @Override
    public Object getItem(int position) {
        // Indexes routes by the raw position, with no ad shift.
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the list position.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RouteRowHolder holder;
        // A null view means no recycled row is available, so the layout is inflated and its
        // children are cached in a new holder. Otherwise the holder is read back from the tag.
        if (view == null) {
            holder = new RouteRowHolder();
            view = inflater.inflate(R.layout.group_route_list_row, null);

            holder.nickname = (TextView)view.findViewById(R.id.tvNickname);
            holder.country = (TextView)view.findViewById(R.id.tvRouteCountry);
            holder.routeName = (TextView)view.findViewById(R.id.tvRouteName);
            holder.routeDescView = (TextView)view.findViewById(R.id.tvRouteDesc);
            holder.routeTypeIcon = (ImageView)view.findViewById(R.id.ivRouteType);
            holder.overflowIcon = (ImageView)view.findViewById(R.id.ivOverflow);
            holder.beginDate = (TextView)view.findViewById(R.id.tvBeginDate);
            holder.beginTime = (TextView)view.findViewById(R.id.tvBeginTime);
            holder.duration = (TextView)view.findViewById(R.id.tvDurationInfo);
            holder.distance = (TextView)view.findViewById(R.id.tvDistanceInfo);
            holder.photoInfo = (TextView)view.findViewById(R.id.tvPhotoInfo);
            holder.photoHint = (TextView)view.findViewById(R.id.tvPhotoHint);
            holder.starIcon = (ImageView)view.findViewById(R.id.ivStar);
            holder.reviewIcon = (ImageView)view.findViewById(R.id.ivReview);
            holder.stars = (TextView)view.findViewById(R.id.tvStars);
            holder.reviews = (TextView)view.findViewById(R.id.tvReviews);

            holder.adView = (AdView) view.findViewById(R.id.bannerAdView);

            view.setTag(holder);
        } else {
            holder = (RouteRowHolder)view.getTag();
        }

        // The ad row hides the route layout and issues a fresh ad request every time it is bound.
        if (position == adPosition) {
            view.findViewById(R.id.llRoute).setVisibility(View.GONE);
            holder.adView.setVisibility(View.VISIBLE);

            AdRequest adRequest = new AdRequest.Builder().build();
            holder.adView.loadAd(adRequest);
        } else {
            view.findViewById(R.id.llRoute).setVisibility(View.VISIBLE);
            holder.adView.setVisibility(View.GONE);

            // Rows before the ad, or every row when adPosition is negative, use their own
            // position. Later rows use position - 1, so adPosition 4 and position 7 show
            // routes.get(6).
            if (adPosition < 0 || position < adPosition) {
                currentRoute = routes.get(position);
            } else {
                currentRoute = routes.get(position - 1);
            }
            // Begin times below 1000 count as unset and blank both labels. Otherwise the formatted
            // text is split by character range, with the date at 0 to 10 and the time at 11 to 16,
            // so formatTimestamp must return at least 16 characters.
            if (currentRoute.getBeginTime() < 1000) {
                holder.beginDate.setText("");
                holder.beginTime.setText("");
            } else {
                beginText = HikingUtils.formatTimestamp(currentRoute.getBeginTime(), 16);
                holder.beginDate.setText(beginText.substring(0, 10));
                holder.beginTime.setText(beginText.substring(11, 16));
            }

            // A null name leaves the label empty. Otherwise the background is gray for the
            // device's own routes and white for all others.
            if (currentRoute.getMyName() == null) {
                holder.nickname.setText("");
            } else {
                holder.nickname.setText(currentRoute.getMyName());
                if (currentRoute.getAid() != null && myAid.equals(currentRoute.getAid())) { // 为用户自己的轨迹添加背景色以示区别
                    holder.nickname.setBackgroundColor(ownRouteColor);
                } else {
                    holder.nickname.setBackgroundColor(Color.WHITE);
                }
            }
            holder.overflowIcon.setOnClickListener(overflowListener);
            // The tag carries the raw list position, ad row included, so the click handler has to
            // undo the ad shift itself.
            holder.overflowIcon.setTag(position);

            country = currentRoute.getCountry();
            // For routes in China the province is shown in place of the country. The shortened
            // result hides the label when it is null or empty.
            if ("中国".equals(country)) {
                country = currentRoute.getProvince();
            }
            country = HikingUtils.shortenProvince(country);
            if (country == null || "".equals(country)) {
                holder.country.setVisibility(View.GONE);
            } else {
                holder.country.setVisibility(View.VISIBLE);
                holder.country.setText(country);
            }
            routeName = currentRoute.getRouteName();
            if (routeName == null || "".equals(routeName)) {
                holder.routeName.setVisibility(View.GONE);
            } else {
                holder.routeName.setVisibility(View.VISIBLE);
                holder.routeName.setText(routeName);
            }
            routeDesc = currentRoute.getRouteDesc();
            // A description of only whitespace counts as empty.
            if (routeDesc == null || "".equals(routeDesc.trim())) {
                holder.routeDescView.setVisibility(View.GONE);
            } else {
                holder.routeDescView.setVisibility(View.VISIBLE);
                holder.routeDescView.setText(routeDesc);
            }
            routeType = currentRoute.getRouteType();
            routeType = clampIconIndex(routeType);
            // After clamping, the index is always in range when at least one icon exists. With an
            // empty icon array the clamped 0 fails this check and the icon is hidden.
            if (routeType < 0 || routeType >= typeIconCount) {
                holder.routeTypeIcon.setVisibility(View.GONE);
            } else {
                holder.routeTypeIcon.setVisibility(View.VISIBLE);
                // getResourceId returns -1 when the array entry is not a resource.
                holder.routeTypeIcon.setImageResource(typeIcons.getResourceId(routeType, -1));
            }

            holder.duration.setText(HikingUtils.formatDurationHms(currentRoute.getDuration()));
            holder.distance.setText(activity.formatDistance(currentRoute.getDistance()));

            photoCount = currentRoute.getPhotos();
            // INVISIBLE, unlike GONE, keeps the space of the photo labels in the layout.
            if (photoCount == 0) {
                holder.photoHint.setVisibility(View.INVISIBLE);
                holder.photoInfo.setVisibility(View.INVISIBLE);
            } else {
                holder.photoHint.setVisibility(View.VISIBLE);
                holder.photoInfo.setVisibility(View.VISIBLE);
                holder.photoInfo.setText(String.valueOf(photoCount));
            }

            // The star is red when this route's srid is in starredSrids, and gray otherwise.
            holder.starIcon.setBackgroundResource(starredSrids.contains(currentRoute.getSrid()) ?
                    R.drawable.redstar_128
                    : R.drawable.graystar_128);

            // photoCount is reused as scratch for the star and review counts. A count of zero
            // shows an empty label instead of 0.
            photoCount = currentRoute.getStars();
            holder.stars.setText(photoCount == 0 ? "" : String.valueOf(photoCount));
            photoCount = currentRoute.getReviews();
            holder.reviews.setText(photoCount == 0 ? "" : String.valueOf(photoCount));
        }
        return view;
    }

    /**
     * Child views of one inflated row, kept in the view's tag so rebinding a recycled row needs no
     * lookups.
     */
    class RouteRowHolder {
        public TextView nickname; // 昵称
        public TextView country;
        public TextView routeName;
        public TextView routeDescView;
        public ImageView routeTypeIcon;
        public ImageView overflowIcon;
        public TextView beginDate;
        public TextView beginTime;
        public TextView duration;
        public TextView distance;
        public TextView photoHint;
        public TextView photoInfo;
        public ImageView starIcon;
        public ImageView reviewIcon;
        public TextView stars;
        public TextView reviews;

        /**
         * Present in every row, but shown only on the ad row.
         */
        public AdView adView;
    }
}
