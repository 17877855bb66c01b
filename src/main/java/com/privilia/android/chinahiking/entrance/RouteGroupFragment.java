/*
 * Shows the shared routes of a group picked from a spinner, read from the activity's track
 * database and refreshed from the cloud. Handler messages drive the work. After the view is
 * created, message 67 polls every 150 ms until the database opens, and then the group spinner is
 * filled. Cloud replies come back through the same handler: downloaded routes are saved to the
 * database, and displayGroupRoutes rebuilds the list from it. The listeners built in onCreateView
 * receive the fragment itself, so its package-visible fields are open to them.
 */
package com.privilia.android.chinahiking.entrance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.privilia.android.chinahiking.AdEventListener;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.LongPressRouteListActivity;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RoutePhotoActivity3;
import com.privilia.android.chinahiking.RouteShareActivity;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.GroupBean;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.privilia.android.chinahiking.bean.SharedRouteBean;
import com.privilia.android.chinahiking.record.MainActivity4;
import com.privilia.android.chinahiking.record.RouteSource;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RouteGroupFragment extends Fragment {
	
	private GroupRouteCallbacks callbacks;
	
	private  ListView routeListView;
	private  TextView hintView;
	private  LinearLayout chooseGroupLayout;
	private  Spinner groupSpinner;
	SwipeRefreshLayout refreshLayout;
	
	RouteListActivity activity;
    InputMethodManager inputMethodManager;
    
	/**
	 * Row of the last chosen route, or -1 after onCreate; displayGroupRoutes scrolls to the row
	 * before it when the value is in range.
	 */
	int selectedPosition;
	
	private final float ratio = 0.8f;
	
	Intent longPressIntent;
	Intent photoIntent;
	
	private  AdView adView;
	private boolean adEnabled;

	/**
	 * Null until message 67 finds the activity's database open; onResume checks for null to decide
	 * whether to restart that poll.
	 */
	TrackDatabase routeDb = null;
	ArrayList<GroupBean> groups;
	private String userId;
	
	protected RouteListAdapter adapter = null;
	
	/**
	 * The handler is static and holds the fragment through a weak reference, so queued messages do
	 * not keep the fragment alive; a message that arrives after the fragment is collected is
	 * logged and dropped.
	 */
	final Handler handler = new RouteGroupFragment.GroupRouteHandler(this);
	
	List<SharedRouteBean> sharedRoutes;
	/**
	 * Group whose routes are shown; 0 means no group is selected, and displayGroupRoutes then does
	 * nothing.
	 */
	long groupId;
	List<Long> starReviews;
	
	private View.OnClickListener overflowClickListener = new RouteOverflowClickListener(this);
	
	private static class GroupRouteHandler extends Handler {
		
		private final WeakReference fragmentRef;

		public GroupRouteHandler(RouteGroupFragment fragment){
			fragmentRef = new WeakReference(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			RouteGroupFragment fg = (RouteGroupFragment) fragmentRef.get();
			if(fg != null) {
				fg.dispatchMessage(msg);
			}
			else{
				Log.e("ChinaHiking", "GRLF: WeakReference is GCed====");
			}                               
        }
	}
	
	private void dispatchMessage(Message msg){
		switch(msg.what){
		case 67:{//database ready, otherwise check again later
			if(activity.trackDatabase != null && activity.trackDatabase.isDatabaseOpen()){
				routeDb = activity.trackDatabase;
				loadGroupSpinner();
			}
			else{
				// Retries in 150 ms; the poll continues until the database opens or onStop removes
				// the pending message.
				handler.sendEmptyMessageDelayed(67, 150);
			}
			break;
		}
		case 73:{
			stopRefreshing();
			break;
		}
		case 199:{//network failure
			stopRefreshing();
			activity.showMessageResource(R.string.network_error);
			break;
		}
		case 78:{//routes downloaded
			stopRefreshing();
			handleRoutesResponse(msg);
			break;
		}
		case 79:{//group info received, then download the routes as well
			// There is no break, so this runs on into case 76 and requests the group's routes
			// whatever the reply's error code.
			handleGroupResponse(msg);
		}
		case 76:
			requestGroupRoutes(groupId);
			break;
		case 68:
			displayGroupRoutes(groupId);
			break;
		case 198:
			stopRefreshing();
			activity.showMessageResource(R.string.error_parsing_response);
			break;
		default:
			Log.v("ChinaHiking", "Unhandled message: " + msg.what);
		}
	}
	
	void displayGroupRoutes(long gid){
		Log.d("ChinaHiking", "Display groupRouteList.---");		
		if(gid == 0){
			Log.d("ChinaHiking",  "---NO group selected.");			
			return;
		}
		if(null == routeDb || !routeDb.isDatabaseOpen()) {
			Log.d("ChinaHiking" ,"---null == myDB || !myDB.isOpen() = ");
			return;
		}
		
		// The routes are read again from the database on each call, so the list shows whatever
		// downloads and deletes have stored.
		sharedRoutes = routeDb.getGroupRoutes(HikingUtils.getDisplayNumber(activity), gid);

		sharedRouteCount = sharedRoutes.size();
		Log.d("ChinaHiking" , "---shared routes number:" + sharedRouteCount);
		MyApplication.sharedRoutes = sharedRoutes;
		
		//add ad rows
		if(adPosition >= 0 && adPosition <= sharedRoutes.size()) {
			// One empty SharedRouteBean is appended when adPosition lies between 0 and the route
			// count, so the list holds one more entry than the routes read: 5 routes with
			// adPosition 2 give 6 entries, while adPosition 6 adds none.
			sharedRoutes.add(new SharedRouteBean());
		}
		
		starReviews = routeDb.getStarredRouteIds();
		Log.d("ChinaHiking" , "---StarReview number:" + starReviews.size());
		
		// The first call creates the adapter with the current adPosition; later calls only swap
		// the data.
		if(null == adapter){
			adapter = new RouteListAdapter(activity, sharedRoutes, starReviews, adPosition, 1, overflowClickListener);
			routeListView.setAdapter(adapter);
		}
		else{
			adapter.setRoutesAndSrids(sharedRoutes, starReviews);
			adapter.notifyDataSetChanged();
			// The activity's image cache is cleared only when the activity has marked it stale.
			if(activity.imageCacheStale){
				activity.clearImageCache();
			}
			
			// selectedPosition counts list rows and the selection goes to the row before it, so 4
			// selects row 3; values out of range go to the top.
			if(selectedPosition >= 1 && selectedPosition < sharedRoutes.size()){
				routeListView.setSelection(selectedPosition -1);
			}
			else {
				routeListView.setSelection(0);
			}
		}
		Log.d("ChinaHiking", "Finished to display shared group routes.---");
	}
	
	void requestGroupRoutes(long gid) {
		// Nothing is sent without a network. The cloud client is pointed at this fragment's
		// handler first, so this fragment dispatches the reply.
		if(HikingUtils.isNetworkConnected(activity.connectivityManager)){
			activity.cloudClient.setHandler(handler);
			// The last share time stored for the group is sent with the request.
			long lastShareTime = activity.trackDatabase.getLastShareTime(gid);
			activity.cloudClient.downloadSharedRoutes(gid, lastShareTime);
		}
	}
	
	private void handleRoutesResponse(Message msg){
    	if(refreshLayout != null) {
    		Log.d("ChinaHiking", "GRLY:  set refreshing false---6");
    		refreshLayout.setRefreshing(false);
    	}
    	
    	ResponseBean response = (ResponseBean) msg.obj;
    	// Only an error code of 0 with at least one record is parsed; an error code of 0 with no
    	// records leaves the list as it is.
    	if(response.getErrorCode() == 0){
    		if(response.getRecordsNumber() > 0){
    			List<SharedRouteBean> newRoutes;
    			
    			try {
					// The message text is parsed as a JSON array of routes; a parse error shows a
					// toast and returns before anything is saved or shown.
					newRoutes = JSON.parseArray(response.getMessage(), SharedRouteBean.class);
				}
				catch (JSONException e) {
					Log.e("ChinaHiking", "JSONException", e);
					activity.showToast("Error of parsing response of routes.");
					return;
				}
    			 
    			if(newRoutes.size() > 0){//update only when there is new records.
					// Routes are saved only while the database is open, and the list is rebuilt
					// from the database afterwards whether or not any routes were saved.
					if(null != routeDb && routeDb.isDatabaseOpen()){
    					for(SharedRouteBean sharedRoute : newRoutes) {
    						activity.trackDatabase.saveSharedRoute(sharedRoute);
    					}
					}
    			}
				displayGroupRoutes(groupId);
    		}
    	}
    	else{
    		Log.e("ChinaHiking" , "Download Error:" + response.getMessage());
			activity.showToast(response.getMessage());
    	}
	}
	
	void requestGroupSync(long gid) {
		if(HikingUtils.isNetworkConnected(activity.connectivityManager)){
			activity.cloudClient.setHandler(handler);
			// Star reviews are requested for the group, and the reply comes back through this
			// fragment's handler.
			activity.cloudClient.downloadStarsReviews(gid);
		}
	}
	
	private void handleGroupResponse(Message msg){
    	if(refreshLayout != null) {
    		Log.d("ChinaHiking", "GRLF: set refreshing false---5");
    		refreshLayout.setRefreshing(false);
    	}

    	ResponseBean response = (ResponseBean) msg.obj;
    	if(response.getErrorCode() == 0){
    		// The reviews are applied on a new thread rather than the handler's thread; the routes
    		// request that follows in dispatchMessage does not wait for it.
    		Thread t = new Thread(new RouteReviewsUpdater(this, response));
    		t.start();
    	}
    	else{
			Log.e("ChinaHiking" , "Download Error:" + response.getMessage());
			activity.showToast(response.getMessage());
    	}
    }
	
	private void loadGroupSpinner() {
		//Show group spinner and hide share list.
		groups = routeDb.getGroups(userId, false);
		ArrayList<String> groupNames = new ArrayList<String>();
		for(GroupBean group : groups) {
			groupNames.add(group.getGroupName());
		}
		ArrayAdapter<String> groupAdapter;

		groupAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, groupNames);
		groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupSpinner.setAdapter(groupAdapter);

		if(groupNames.size() > 0){
			chooseGroupLayout.setVisibility(View.VISIBLE);
			hintView.setVisibility(View.GONE);
			// This local shadows the field of the same name, which stays unchanged. The saved
			// position is used only when it indexes an existing group; otherwise the first group
			// is chosen.
			int selectedPosition = HikingUtils.getPrefInt(activity, 
					"pref_last_selected_group_position", 0);
			if(selectedPosition >= 0 && selectedPosition < groupNames.size()){
				groupSpinner.setSelection(selectedPosition);
			}
			else{
				groupSpinner.setSelection(0);
			}
		}
		else{
			chooseGroupLayout.setVisibility(View.GONE);
			// With no groups, the list gets an empty adapter and the hint is shown in place of the
			// group chooser.
			adapter = new RouteListAdapter(activity, 
					new ArrayList<SharedRouteBean>(), 
					new ArrayList<Long>(), 0, 1, overflowClickListener);
			routeListView.setAdapter(adapter);
		
			hintView.setVisibility(View.VISIBLE);
		}
	}

	private void stopRefreshing() {
		if(refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Use the instantiation function to pass arguments to the fragment
	 * @param param1 ArgumentOne for fragment initialization.
	 * @param param2 ArgumentTwo for fragment initialization.
	 * @return the new fragment
	 */
	public static RouteGroupFragment newInstance(String param1, String param2) {
		RouteGroupFragment fragment = new RouteGroupFragment();
		
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	
	private String firstParam;
	private String secondParam;
	
	public interface GroupRouteCallbacks {
		
	}
	
	public RouteGroupFragment() {
		// Required empty public constructor
	}
	
	/**
	 * This method is triggered when the grouproute fragment is opened.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        Log.d("ChinaHiking", "GRLF:onViewCreated---");
        // Starts the database poll; the group spinner is filled once message 67 finds the database
        // open.
        handler.sendEmptyMessage(67);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		Log.d("ChinaHiking", "GRLF:onStop---");
		// Pending poll, download, error and refresh messages are dropped so they do not run while
		// the fragment is stopped.
		handler.removeMessages(67);
		handler.removeMessages(78);
		handler.removeMessages(79);
		handler.removeMessages(199);
		handler.removeMessages(73);
	}
	
	protected int adPosition = -1;
	
	/*
	 * Reloads the routes of the selected group so that newly changed data is shown.
	 */
	protected void refreshRoutes(){
		// adPosition is read again from the activity and pushed to the adapter here, while
		// displayGroupRoutes leaves the adapter's ad position as it was. routeDb is read without a
		// check, so it must already be set.
		adPosition = activity.adPosition;
		sharedRoutes = routeDb.getGroupRoutes(HikingUtils.getDisplayNumber(activity), groupId);

		sharedRouteCount = sharedRoutes.size();
		Log.d("ChinaHiking" , "---shared routes number:" + sharedRouteCount);
		
		//add ad rows
		if(adPosition >= 0 && adPosition <= sharedRoutes.size()) {
			sharedRoutes.add(new SharedRouteBean());
		}		
		MyApplication.sharedRoutes = sharedRoutes;
		
		starReviews = routeDb.getStarredRouteIds();
		
		if(adapter == null) {
			adapter = new RouteListAdapter(activity, sharedRoutes, starReviews, adPosition, 1, overflowClickListener);
			routeListView.setAdapter(adapter);
		}
		else {
			adapter.setRoutesAndSrids(sharedRoutes, starReviews);
			adapter.setAdPosition(adPosition);
			adapter.notifyDataSetChanged();
		}
	}

	
	@Override
	public void onPause(){
		Log.d("ChinaHiking", "GRLF:onPause---");
		if(adEnabled){
			adView.pause();
		}
		super.onPause();
		MobclickAgent.onPageEnd("GroupRouteList");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onPageStart("GroupRouteList"); // 记录fragment
		Log.d("ChinaHiking", "GRLF:onResume---:" + (routeDb != null) + "," + MyApplication.groupsChanged );
		if(adEnabled){
			adView.resume();
		}
		// onStop may have ended the database poll before the database opened; start it again.
		if(routeDb == null){
			// Removing any queued poll first keeps only one poll in the queue.
			handler.removeMessages(67);
			handler.sendEmptyMessage(67);
		}
		
		/*
		 * When a group is built or joined, groupsChanged is set and this fragment should load the groups again.
		 */
		if(routeDb != null && MyApplication.groupsChanged){
			Log.d("ChinaHiking", "GRLF:getGroupListAndSetSpinner---:");
			loadGroupSpinner();
			// The flag is cleared only after a reload, and only when the database is ready;
			// otherwise it stays set for a later resume.
			MyApplication.groupsChanged = false;
		}
	}
	
	@Override
	public void onDestroy(){
		if(adEnabled){
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// getActivity is cast to RouteListActivity, so this fragment can only be attached to that
		// activity.
		this.activity = (RouteListActivity) getActivity();//reference to the activity in which the fragment is embedded.
		userId = HikingUtils.getDeviceId(activity);
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// adPosition is first taken from the activity here and read again in refreshRoutes.
		adPosition = activity.adPosition;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ChinaHiking", "GRLF:onCreate()---");
		if (getArguments() != null) {
			firstParam = getArguments().getString(ARG_PARAM1);
			secondParam = getArguments().getString(ARG_PARAM2);

		}

		// onAttach has already set activity by the time onCreate runs, so these intents are built
		// with a valid context.
		photoIntent = new Intent(activity, RoutePhotoActivity3.class);
		longPressIntent = new Intent(activity, LongPressRouteListActivity.class); 
		selectedPosition = -1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("ChinaHiking", "GRLF:onCreateView()---");
		View gLayout = inflater.inflate(R.layout.fragment_grouproutes, container, false);
		
		chooseGroupLayout = (LinearLayout) gLayout.findViewById(R.id.llChooseGroup);
		groupSpinner = (Spinner) gLayout.findViewById(R.id.spGroup);
		refreshLayout = (SwipeRefreshLayout) gLayout.findViewById(R.id.srGroupRoutes);
		routeListView = (ListView) gLayout.findViewById(R.id.lvGroupRoutes);
		hintView = (TextView) gLayout.findViewById(R.id.tvGroupHint);
                
		// Each listener is given the fragment itself and works through its fields.
		groupSpinner.setOnItemSelectedListener(new GroupSpinnerListener(this));
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
		refreshLayout.setOnRefreshListener(new RouteRefreshListener(this));
		routeListView.setOnScrollListener(new RouteScrollListener(this));
		routeListView.setOnItemClickListener(new RouteItemClickListener(this));
		routeListView.setOnItemLongClickListener(new RouteItemLongClickListener(this));

		//banner ad
		adView = (AdView) gLayout.findViewById(R.id.ad);
		adEnabled = false;
		if(adEnabled){
			adView.setVisibility(View.VISIBLE);
			adView.setAdListener(new AdEventListener(activity));
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			
		}
		else{
			adView.setVisibility(View.GONE);
		}
		Log.d("ChinaHiking", "GRLF:onCreateView finished--");
		return gLayout;
	}
	
	/**
	 * Number of routes read from the database, counted before any ad placeholder is appended.
	 */
	int sharedRouteCount = 0;

    /**
     * handle the results of the started activities
     */
    @Override
	public void onActivityResult(int requestCode , int resultCode, Intent intent){
		boolean refreshListView = false;
        Log.d("ChinaHiking", "GRLF:onActivityResult---");
		MyApplication.screenState = 10;
		switch(requestCode){
	        case 104:{//long press route list
	        	Log.d("ChinaHiking", "GRLF:onActivityResult---longpressRoutelist");
	        	// The route acted on is read from MyApplication.currentSharedRoute, not from the
	        	// result intent.
	        	String routeName = MyApplication.currentSharedRoute.getRouteName();
	        	long sgid = MyApplication.currentSharedRoute.getSgid();
	            long srid = MyApplication.currentSharedRoute.getSrid();

	            switch(resultCode){
		        	// Result 5 opens sharing with the route's srid, 12 opens the track view with
		        	// the record state set to shared, and 3 deletes the route from the group;
		        	// other results do nothing.
		        	case 5 :{//share
		        		Intent routeIntent = new Intent(activity, RouteShareActivity.class);
		                routeIntent.putExtra("com.privilia.android.chinahiking.routeSrid", srid);
		                startActivity(routeIntent);
		        		break;
		        	}
		        	case 12: {        		
		        		//show the track
		        		Intent trackIntent = new Intent(activity, MainActivity4.class);
		                MyApplication.recordState = RouteSource.SHARED; 
		                startActivity(trackIntent);
		        		break;
		        	}
		        	case 3: {//delete
		        		// The deletion is marked in the database; a positive count means rows
		        		// changed, and the list is then rebuilt after the switch.
		        		int deleteSgids = routeDb.markRouteDeletedInGroup(sgid, srid);
		                if(deleteSgids > 0) {
		                	refreshListView = true;
		                	activity.showToast(getString(R.string.routeDeleted) + routeName);
		                    Log.d("ChinaHiking" , "route name:" + routeName + "," + String.valueOf(srid) + " is deleted!");
		                }
		                else {
		                	activity.showToast(getString(R.string.routeNotDeleted) + routeName);
		                    Log.d("ChinaHiking", "route name:" + routeName + "," + String.valueOf(srid) + " is NOT deleted!");
		                }
		        		break;
		        	}	        			        			        		
	        	}
	        	
	        	break;
	        }
	        case 117:
	        	// Request 117 triggers a reload whatever its result code.
	        	refreshListView = true;
	        	break;
        
		}
		if(refreshListView){
			// A single rebuild at the end covers both the delete case and request 117.
			displayGroupRoutes(groupId);
		}
	}

}
