/*
 * Binds the user's recorded routes to list rows, and can give one row over to a banner ad. getView
 * reuses rows through a ViewHolder kept in each row's tag. It shows the ad at adPosition and
 * otherwise maps the row position to a route, shifting back by one after the ad row. The list, ad
 * position and icon array are held in fields. MyRouteFilter, created here over the same list,
 * replaces the list and clears the ad position through setRoutes and setAdPosition before asking
 * for a redraw.
 */
package com.privilia.android.chinahiking.entrance;

import android.content.res.TypedArray;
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
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class MyRouteAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater inflater;
    private RouteListActivity context;
    private List<MyRouteBean> routes;
    /**
     * Icons looked up by route type once clampTypeIndex has turned the type into an index;
     * typeIconCount bounds that index.
     */
    private TypedArray typeIcons;
    private int  typeIconCount;
    /**
     * Built once over the list given to the constructor; later setRoutes calls do not rebuild it.
     */
    private MyRouteFilter filter;
    /**
     * List position of the ad row; a negative value means there is no ad row, so every position
     * maps straight to a route.
     */
    private int adPosition;
    /**
     * Set on each row's overflow icon, whose tag carries the row position so the listener can find
     * the route.
     */
    private View.OnClickListener overflowListener;
    
	public MyRouteAdapter(RouteListActivity context, List<MyRouteBean> routes, int adPosition, View.OnClickListener listener) {
	
		this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.routes = routes;
        typeIcons = context.getResources().obtainTypedArray(R.array.route_type_icon_arrays);
        typeIconCount = typeIcons.length();
        filter = new MyRouteFilter(this, this.routes);
        this.adPosition = adPosition;
        this.overflowListener = listener;
        
	}
	
	// route types start at 1001; unknown types fall back to the first icon
	private int clampTypeIndex(int type) {
        type -= 1001;
        // For example, type 1003 gives index 2 when at least three icons exist, while 999 or any
        // type past the end of the array gives 0.
        if(type < 0 || type >= typeIconCount) return 0;
        return type;		
	}
	
	public void setAdPosition(int adPosition) {
		this.adPosition = adPosition;
	}

	/**
	 * Only swaps the reference; the list redraws only after notifyDataSetChanged is called.
	 */
	public void setRoutes(List<MyRouteBean> routes) {
		this.routes = routes;
	}

	/*
	 * The getter methods used for the Filtering class.
	 */
	@Override
	public int getCount() {
        return routes.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it does not follow a route when the list is filtered
        // or reordered.
        return position;
    }


	/**
	 * Holds the row's child views, found once when the row is inflated and stored as the row's
	 * tag, so a recycled row skips the lookups.
	 */
	class ViewHolder{
        public TextView routeIdView;
        public TextView routeNameView;
        public TextView beginDateView;
        public TextView beginTimeView;
        public TextView durationView;
        public TextView distanceView;
        public TextView photoHintView;
        public TextView photoInfoView;
        public TextView routeDescView;
        public ImageView routeTypeView;
        public ImageView overflowView;
        public AdView adView;
    }
	
	/**
	 * Scratch fields for the row being bound, overwritten on each getView call; they carry no
	 * state from one row to the next.
	 */
	private MyRouteBean currentRoute;
    private String beginTimeText;
    private String routeName, routeDesc;
    private int routeType;
    private int photoCount;
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.myroute_list_row, null);
            
            holder.routeIdView = (TextView) convertView.findViewById(R.id.tvRouteId);
            holder.routeNameView = (TextView) convertView.findViewById(R.id.tvRouteName);
            holder.routeDescView = (TextView) convertView.findViewById(R.id.tvRouteDesc);
            holder.routeTypeView = (ImageView) convertView.findViewById(R.id.ivRouteType);
            holder.overflowView = (ImageView) convertView.findViewById(R.id.ivOverflow);
            holder.beginDateView = (TextView) convertView.findViewById(R.id.tvBeginDate);
            holder.beginTimeView = (TextView) convertView.findViewById(R.id.tvBeginTime);            
            holder.durationView = (TextView) convertView.findViewById(R.id.tvDurationInfo);
            holder.distanceView = (TextView) convertView.findViewById(R.id.tvDistanceInfo);
            holder.photoHintView = (TextView) convertView.findViewById(R.id.tvPhotoHint);
            holder.photoInfoView = (TextView) convertView.findViewById(R.id.tvPhotoInfo);
            holder.adView = (AdView) convertView.findViewById(R.id.bannerAdView);
            
            // The tag must be set here because the else branch reads the holder back from it for
            // recycled rows.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag(); //re-use the view.
        }
        
        // The ad row hides the route layout and loads a new ad request each time it is bound. A
        // recycled row may come from either kind of row, which is why both branches set both
        // visibilities.
        if(position == adPosition) {
        	convertView.findViewById(R.id.llRoute).setVisibility(View.GONE);
        	holder.adView.setVisibility(View.VISIBLE);
        	AdRequest adRequest = new AdRequest.Builder().build();
			holder.adView.loadAd(adRequest);
        }
        else {
        	convertView.findViewById(R.id.llRoute).setVisibility(View.VISIBLE);
        	holder.adView.setVisibility(View.GONE);
        	int adViewPosition = adPosition;
        	// Positions before the ad row map straight through, and positions after it shift back
        	// by one: with adPosition 2, row 1 shows route 1 and row 3 shows route 2.
        	if(adViewPosition < 0 || position < adViewPosition) {//skip the ad row
        		currentRoute = routes.get(position);
        	}
        	else {
        		currentRoute = routes.get(position -1);
        	}
	        
	        // Begin times under 1000 count as unset and blank both fields, which also clears text
	        // left behind by a recycled row.
	        if(currentRoute.getBeginTime() < 1000){
				holder.beginDateView.setText("");
				holder.beginTimeView.setText("");
			}else{
				beginTimeText = HikingUtils.formatTimestamp(currentRoute.getBeginTime(), 16);
				// Characters 0 to 9 of the formatted text go to the date view and 11 to 15 go to
				// the time view, skipping the character at 10, so the formatted text must be at
				// least 16 characters long.
				holder.beginDateView.setText(beginTimeText.substring(0, 10));
				holder.beginTimeView.setText(beginTimeText.substring(11, 16));
			}
	        routeName = currentRoute.getRouteName();
	        if(routeName != null && !"".equals(routeName)) {
	        	holder.routeNameView.setVisibility(View.VISIBLE);
	        	holder.routeNameView.setText(routeName);
	        } else {
	        	holder.routeNameView.setVisibility(View.GONE);
	        }  

	        routeDesc = currentRoute.getRouteDesc();	        
	        // The trim is used only for the emptiness check: a description of only whitespace
	        // hides the view, while a non-empty one is shown untrimmed.
	        if(routeDesc != null && !"".equals(routeDesc.trim())) {           	
	        	holder.routeDescView.setVisibility(View.VISIBLE);
	        	holder.routeDescView.setText(routeDesc);
	        } else {
	        	holder.routeDescView.setVisibility(View.GONE);
	        }
	        routeType = currentRoute.getRouteType();
	        routeType = clampTypeIndex(routeType);
	        
	        if(routeType >= 0 && routeType < typeIconCount){
	            holder.routeTypeView.setVisibility(View.VISIBLE);
	        	holder.routeTypeView.setImageResource(typeIcons.getResourceId(routeType, -1));
	        }
	        else{
	        	holder.routeTypeView.setVisibility(View.GONE);
	        }
	        holder.overflowView.setOnClickListener(overflowListener);
	        // The tag is the row position counting the ad row, not the route index; the click
	        // listener shifts it back.
	        holder.overflowView.setTag(Integer.valueOf(position));
	        holder.durationView.setText(HikingUtils.formatElapsed(currentRoute.getDuration()));
	        holder.distanceView.setText(context.formatDistance(currentRoute.getDistance()));
	                
	        photoCount = currentRoute.getPhotos();
	        
	        // With no photos both views become INVISIBLE rather than GONE, so they keep their
	        // space in the row layout.
	        if(photoCount == 0){
	        	holder.photoHintView.setVisibility(View.INVISIBLE);
	        	holder.photoInfoView.setVisibility(View.INVISIBLE);
	        }
	        else{
	        	holder.photoHintView.setVisibility(View.VISIBLE);
	        	holder.photoInfoView.setVisibility(View.VISIBLE);
	        	holder.photoInfoView.setText(String.valueOf(photoCount));
	        }
        }
         
        return convertView;
    }

}
