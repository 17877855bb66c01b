/*
 * Shows a tabbed, refreshable list of shared hiking routes read from the host activity's track
 * database, and keeps it in step with downloads from the cloud client. Work runs through a
 * weak-reference handler: onViewCreated posts message 67, which polls every 150 ms until the
 * database is open, then shows the local list and starts a download. Download replies arrive as
 * handler messages; route responses are saved to the database before displayRoutes re-reads it.
 * Tab clicks, dialogs and long-press results change selectedTab, selectedTypeIndex or
 * selectedCountry and then call displayRoutes to re-query.
 */
package com.privilia.android.chinahiking.entrance;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.privilia.android.chinahiking.bean.SharedRouteBean;
import com.privilia.android.chinahiking.record.MainActivity4;
import com.privilia.android.chinahiking.record.RouteSource;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.List;

public class AllRoutesFragment extends Fragment implements
		View.OnClickListener {
	/**
	 * Given to every RouteListAdapter this fragment builds, so clicks inside list rows reach
	 * RouteClickListener.
	 */
	private View.OnClickListener adapterListener = new RouteClickListener(AllRoutesFragment.this);
	// 0: all routes, 1: photo routes, 2: country routes, 3: type routes
	int selectedTab = -1;
	/**
	 * Resource id of the tab view now marked selected; -1 means none, so selectTab has nothing to
	 * clear.
	 */
	private int selectedTabId = -1;

	// ====================================================================
	// Handler for messages.
	private static class WeakMessageHandler extends Handler {
		/**
		 * Holds the fragment only weakly, so a message still queued cannot keep a discarded
		 * fragment in memory; a collected fragment only logs an error.
		 */
		private final WeakReference fragmentRef;
		
		public WeakMessageHandler(AllRoutesFragment fragment) {
			fragmentRef = new WeakReference(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			AllRoutesFragment fragment = (AllRoutesFragment)fragmentRef.get();
			if (fragment != null) {
				fragment.handleMessage2(msg);
			}
			else {
				Log.e("ChinaHiking", "ARLF :  WeakReference is GCed====");
			}
		}
		
	}

	int routeCount = 0;

	Intent photoIntent;
	Intent longPressIntent;

	int scrollPosition;
	List<SharedRouteBean> sharedRoutes;
	List<Long> starReviews;

	/**
	 * Route type codes start at 1001; the type tab label is typeNames[selectedTypeIndex - 1001].
	 */
	int selectedTypeIndex = 1001;
	TrackDatabase routeDatabase;

	OnRouteChangeListener listener;
	String selectedCountry;

	InputMethodManager inputMethodManager;

	RouteListActivity activity;

	protected RouteListAdapter adapter = null;
	protected LinearLayout routesChooseLayout;
	protected TextView allRoutesTab;
	protected TextView typeRoutesTab;
	protected TextView countryRoutesTab;
	/**
	 * List position of an extra blank SharedRouteBean entry, taken from the activity's adPosition;
	 * -1 adds no entry.
	 */
	protected int highlightPosition = -1;
	
	private int typeTabClicks=0;
	private int countryTabClicks=0;
	/**
	 * All cloud requests register this handler, so every reply and the database poll arrive in
	 * handleMessage2.
	 */
	final Handler handler = new WeakMessageHandler(AllRoutesFragment.this);
	private final Handler refreshHandler = new MessageHandler(
			AllRoutesFragment.this);

	private String argument1;
	private String argument2;

	private long lastShareTime = 0; // the share time of the latest route in the list

	private View rootView;

	private ListView routeListView;
	private AdView adView ;
	/**
	 * The two strings are stored as arguments and read back into argument1 and argument2 in
	 * onCreate.
	 */
	public static AllRoutesFragment newInstance(String param1, String param2) {
		AllRoutesFragment fragment = new AllRoutesFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		args.putString("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

	public AllRoutesFragment() {

	}
	private final float heightRatio = 0.8f;
	SwipeRefreshLayout swipeRefreshLayout;
	String[] typeNames;
	String[] countryNames;
	private boolean adEnabled;

	/**
	 * Width is the display width times widthRatio while height is always 80% of the display
	 * height; on a 1080 x 1920 screen with 0.7 the dialog becomes 756 x 1536. It must run after
	 * show(), once the dialog window exists.
	 */
	private void sizeDialog(Dialog dialog, float widthRatio) {
		Display defaultDisplay = activity.getWindowManager()
				.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;

		float positiveWidth = defaultDisplay.getWidth() * widthRatio;
		lp.width = (int) positiveWidth;
		double positiveHeight = defaultDisplay.getHeight() * 0.8;
		lp.height = (int) positiveHeight;

		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * Runs on the main thread for every code the cloud client or the database poll posts; codes
	 * with no case are only logged.
	 */
	private void handleMessage2(Message msg) {
		switch (msg.what) {
		case 67:
			Log.d("ChinaHiking", "ARLF :  MSG_CHECK_IS_DB_READY");
			TrackDatabase myDB = activity.trackDatabase;
			// Repeats every 150 ms until the activity's database exists and is open; onStop
			// removes the pending poll and onResume restarts it if the database was never picked
			// up.
			if (null == myDB || !myDB.isDatabaseOpen()) {
				// database not ready yet, check again later
				handler.sendEmptyMessageDelayed(67, 150);
			} else {
				routeDatabase = activity.trackDatabase;
				countryNames = routeDatabase.getProvinces();
				displayRoutes(1, selectedTab, selectedTypeIndex);

				// A non-empty local list only needs a star and review download; an empty one
				// downloads shared routes newer than lastShareTime, which displayRoutes has just
				// set to 0.
				if (null != sharedRoutes && routeCount > 0) {
					requestAllRoutes();
				} else {
					requestNewerRoutes();
				}
			}

			break;

		case 73:
			stopRefreshing();

			break;
		case 78:
			stopRefreshing();
			processGlobalRoutesResponse(msg);
			break;

		case 68:
			// Falls back to the all-routes tab if none was chosen yet, so the query never runs
			// with tab -1.
			if (selectedTab < 0) {
				selectTab(R.id.tvAllRoutes);
				selectedTab = 0;
			}
			displayRoutes(5, selectedTab,
					selectedTypeIndex);

			break;
		case 79:
			handleRoutesDownload(msg);
			break;
		case 199:
			activity.showToastResource(R.string.network_error);
			stopRefreshing();
			break;
		case 198:
			stopRefreshing();
			activity.showToastResource(R.string.error_parsing_response);
			break;

		default:

			Log.v("ChinaHiking",
					"Unhandled message: " + msg.what);
			break;

		}
	}

	/**
	 * sortBy is only written to the log; the query depends on tabIndex, routeType and
	 * selectedCountry alone. When the database is not open nothing changes and only a log line is
	 * written.
	 */
	final void displayRoutes(int sortBy, int tabIndex, int routeType) {
		Log.d("ChinaHiking", "ARLF : display sharedRouteList." + sortBy);
		String sLogString;
		if (null == routeDatabase || !routeDatabase.isDatabaseOpen()) {
			sLogString = "ARLF : null == myDB || !myDB.isOpen() = ";
		} else {
			sharedRoutes = routeDatabase.getGlobalRoutes(HikingUtils.getDisplayNumber(activity), tabIndex, routeType, selectedCountry);
			
			routeCount = sharedRoutes.size();
			
			if (routeCount > 0) {
				// The first row's share time becomes the baseline for the next newer-routes
				// download.
				lastShareTime = sharedRoutes.get(0).getShareTime();
			} else {
				lastShareTime = 0;
			}
			Log.d("ChinaHiking", "ARLF : shared routes number:" + routeCount);

			// Both names, sharedRoutes and MyApplication.followedRoutes refer to the one list, so
			// the blank entry added below also appears in the list the adapter and the application
			// see.
			List<SharedRouteBean> reservedRoutes = MyApplication.followedRoutes = sharedRoutes;
			// The bound allows highlightPosition equal to routeCount: with 10 routes and position
			// 10 the blank entry still goes in, placed at the end.
			if (highlightPosition >= 0 && highlightPosition <= routeCount) {
				reservedRoutes.add(new SharedRouteBean());
			}

			starReviews = routeDatabase.getStarredRouteIds();
			Log.d("ChinaHiking", "ARLF : StarReview number:" + starReviews.size());

			if (adapter == null) {
				
				adapter = new RouteListAdapter(activity,
						sharedRoutes, starReviews, highlightPosition, 2,
						adapterListener);
				routeListView.setAdapter(adapter);
			} else {
				adapter.setRoutesAndSrids(sharedRoutes,starReviews);
				adapter.notifyDataSetChanged();
				if (activity.listUpdatePending) {
					activity.onListUpdated();
				}

				// Scroll is clamped to the list: -1 selects row 0, 25 with 20 routes selects row
				// 19. On the first display, when the adapter is created, no scroll is applied.
				if (scrollPosition <= 0) {
					routeListView.setSelection(0);
				} else if (scrollPosition < routeCount) {
					routeListView.setSelection(scrollPosition);
				} else {
					routeListView.setSelection(routeCount - 1);
				}
			}
			sLogString = "ARLF : finished to display shared routes.";
		}
		Log.d("ChinaHiking",sLogString);
		
	}

	/**
	 * Only error code 0 with at least one record touches the database; a JSON failure shows a
	 * toast and leaves the database and list untouched.
	 */
	final void processGlobalRoutesResponse(Message msg) {
		List<SharedRouteBean> globalRoutes;
		Log.d("ChinaHiking", " processGlobalRoutesResponse ---");
		ResponseBean responseObj = (ResponseBean) msg.obj;
		if (responseObj.getErrorCode() == 0) {
			if (responseObj.getRecordsNumber() > 0) {
				try {
					globalRoutes = JSON.parseArray(responseObj.getMessage(),
							SharedRouteBean.class);

				} catch (JSONException e1) {
					Log.e("ChinaHiking", "JSONException", e1);
					activity.showToast("Error of parsing response of routes.");
					return;
				}
				Log.d("ChinaHiking", globalRoutes.size() + " routes downloaded---");
				// save to DB
				if (null == routeDatabase || !routeDatabase.isDatabaseOpen()) {
					Log.e("ChinaHiking", "DB closed.");
				} else {
					// get the latest time of shared routes.
					int sharedTimePos = 0;
					// A baseline above 1000 means routes were already shown, so the last
					// downloaded route's time is kept; otherwise the first one's. With 5 routes
					// and lastShareTime 0, element 0 supplies the new value.
					if (lastShareTime > 1000) {
						sharedTimePos = globalRoutes.size() - 1;
					}
					lastShareTime = (globalRoutes.get(sharedTimePos))
							.getShareTime();

					for (SharedRouteBean globalRoute : globalRoutes) {
						routeDatabase.saveSharedRoute(globalRoute);
						// Routes in "中国" record their province, others their country, so the
						// country dialog lists provinces and foreign countries together.
						if ("中国".equals(globalRoute.getCountry())) {
							routeDatabase.saveProvince(globalRoute.getProvince());
						} else {
							routeDatabase.saveProvince(globalRoute.getCountry());
						}

					}
					// Re-read after saving so the country dialog includes places just downloaded.
					countryNames = routeDatabase.getProvinces();
					displayRoutes(4,
							selectedTab, selectedTypeIndex);

				}
			}
		} else {
			Log.e("ChinaHiking", "Download Error:" + responseObj.getMessage());
			activity.showToast(responseObj.getMessage());
		}
	}

	/**
	 * On success the reply is handed to ReviewsUpdateTask on a new thread, keeping that work off
	 * the main thread.
	 */
	final void handleRoutesDownload(Message msg) {
		// hide refresh animation
		if (swipeRefreshLayout != null) {
			Log.d("ChinaHiking", "ARLF-StarReview: set refreshing false---5");
			swipeRefreshLayout.setRefreshing(false);
		}

		ResponseBean responseObj = (ResponseBean) msg.obj;
		if (responseObj.getErrorCode() == 0) {
			Thread updateReviews = new Thread(new ReviewsUpdateTask(
					AllRoutesFragment.this, responseObj));

			updateReviews.start();
		} else {
			Log.e("ChinaHiking", "Download Error:" + responseObj.getMessage());
			activity.showToast(responseObj.getMessage());
		}
	}

	final void requestNewerRoutes() {
		Context context = activity.appContext;
		if (HikingUtils.isOnline(context)) {
			
			activity.cloudClient.setHandler(handler);
			Log.d("ChinaHiking", "The latest share time: "
					+ (new Timestamp(lastShareTime)).toString());
			// Asks the cloud client for shared routes, passing 0 and the share time of the newest
			// listed route.
			activity.cloudClient.downloadSharedRoutes(0l, lastShareTime);

		} else {
			Log.e("ChinaHiking", "No Internet connection.");
		}
	}

	final void requestAllRoutes() {
		Context context = activity.appContext;
		if (HikingUtils.isOnline(context)) {
			activity.cloudClient.setHandler(handler);
			activity.cloudClient.downloadStarsReviews(0l);

		} else {
			Log.e("ChinaHiking", "No Internet connection.");
		}
	}

	final void stopRefreshing() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
			
		}
	}

	// ====================================================================
	// Method for the UI
	protected void selectTab(int tabId) {
		// Reselecting the current tab does nothing; otherwise the new view is marked and the old
		// one, if any, unmarked.
		if (selectedTabId != tabId) {
		
			rootView.findViewById(tabId).setSelected(true);
			if (selectedTabId >= 0) {
				rootView.findViewById(selectedTabId).setSelected(false);
			}
			selectedTabId = tabId;
		}
	}

	// Reloads the shared routes from the DB and refreshes the list.
	protected void loadRoutes() {
		// Loads the currently selected tab with the selected route type.
		highlightPosition = activity.adPosition;

		
		// Same query as displayRoutes, but the blank-entry position is refreshed from the activity
		// first and handed to the adapter, and the scroll position is left as it is.
		sharedRoutes = routeDatabase.getGlobalRoutes(HikingUtils.getDisplayNumber(activity),selectedTab,selectedTypeIndex,selectedCountry);
		routeCount = sharedRoutes.size();
		if (routeCount > 0) {
			lastShareTime = sharedRoutes.get(0).getShareTime();
		} else {
			lastShareTime = 0;
		}
		
		if (highlightPosition >= 0 && highlightPosition <= routeCount) {
			sharedRoutes.add(new SharedRouteBean());
		}
		MyApplication.followedRoutes = sharedRoutes;
		starReviews = routeDatabase.getStarredRouteIds();
		
		if (adapter == null) {
			
			adapter = new RouteListAdapter(activity, sharedRoutes,starReviews,
					highlightPosition, 2, adapterListener);
			routeListView.setAdapter(adapter);
		} else {
			
			adapter.setRoutesAndSrids(sharedRoutes,starReviews);
			adapter.setAdPosition(highlightPosition);
			adapter.notifyDataSetChanged();
		}

	}

	// ====================================================================
	// overridden methods
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ChinaHiking", "ARLF : onActivityResult---");
		// Request 110 only redisplays the list; request 104 acts on
		// MyApplication.currentSharedRoute, which must be set before the long-press screen is
		// started.
		MyApplication.screenState = 10;
		if (requestCode == 110) {
			if (selectedTab < 0) {
				selectTab(R.id.tvAllRoutes);
				selectedTab = 0;
			}

			displayRoutes(2,
					selectedTab, selectedTypeIndex);
		} else if (requestCode == 104) {
			Log.d("ChinaHiking", "ARLF : onActivityResult---longpressRoutelist");
			String routeName = MyApplication.currentSharedRoute.getRouteName();
			long holdRouteSrid = MyApplication.currentSharedRoute.getSrid();

			switch (resultCode) {
			case 3:
				// Result 3 marks the held route deleted in group 0; the list is redrawn only when
				// a row changed.
				int affectedLines = routeDatabase
						.markRouteDeletedInGroup(0L, holdRouteSrid);
				if (affectedLines > 0) {
					activity.showToast(getString(R.string.routeDeleted)
							+ routeName);
					Log.d("ChinaHiking", "route name:" + routeName + ","
							+ String.valueOf(holdRouteSrid) + " is deleted!");
					
					if (selectedTab < 0) {
						selectTab(R.id.tvAllRoutes);
						selectedTab = 0;
					}
					displayRoutes(3,
							selectedTab, selectedTypeIndex);

				} else {
					activity.showToast(getString(R.string.routeNotDeleted)
							+ routeName);
					Log.d("ChinaHiking", "route name:" + routeName + ","
							+ String.valueOf(holdRouteSrid)
							+ " is NOT deleted!");
				}
				break;
			case 5:
				Intent intent2 = new Intent(activity,
						RouteShareActivity.class);
				intent2.putExtra("com.privilia.android.chinahiking.routeSrid",
						holdRouteSrid);
				startActivity(intent2);
				break;
			case 12:
				MyApplication.recordState = RouteSource.SHARED;
				Intent intent3 = new Intent(activity, MainActivity4.class);
				startActivity(intent3);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The host must be a RouteListActivity, or this cast throws; onCreate and onCreateView use
		// this reference.
		this.activity = (RouteListActivity) getActivity();
		inputMethodManager = (InputMethodManager) this.activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		highlightPosition = this.activity.adPosition;


	}

	@Override
	public void onClick(View v) {

		// Tab indices follow the comment on selectedTab: all 0, photo 1, country 2, type 3.
		switch (v.getId()) {
		case R.id.tvAllRoutes:
			Log.d("ChinaHiking", "all routes is clicked----");
			selectTab(R.id.tvAllRoutes);
			selectedTab = 0;
			displayRoutes(10, selectedTab, 0);
			break;
		case R.id.tvTypeRoutes:
			selectTab(R.id.tvTypeRoutes);
			selectedTab = 3;
			typeTabClicks++;
			// The first type-tab click lists the saved type directly; later clicks open a type
			// dialog whose choice is handled by RouteTypeDialogListener.
			if (typeTabClicks == 1 && selectedTypeIndex >= 1001) {
				displayRoutes(10, selectedTab, selectedTypeIndex);
				
				break;
			}
			Dialog dialog = null;
			AlertDialog.Builder typeDialogBuilder = new AlertDialog.Builder(activity);
			typeDialogBuilder.setTitle(R.string.type_routes);
			
			typeDialogBuilder.setItems(R.array.route_type_arrays, new RouteTypeDialogListener(this));
			
			dialog = typeDialogBuilder.create();
			dialog.show();
			
			sizeDialog(dialog, 0.7f);
			
			break;
		case R.id.tvPhotoRoutes:
			selectTab(R.id.tvPhotoRoutes);
			selectedTab = 1;
			displayRoutes(10, selectedTab, 0);
			break;

		case R.id.tvCountryRoutes:

			selectTab(R.id.tvCountryRoutes);
			selectedTab = 2;
			countryTabClicks++;
			// The first country-tab click lists routes with type 0; later clicks open a dialog
			// built from countryNames, refreshed whenever the database is read or routes are
			// saved.
			if (countryTabClicks==1 ) {
				displayRoutes(10, selectedTab, 0);
				break;
			}
			
			Dialog dialog2 = null;
			AlertDialog.Builder provinceDialogBuilder = new AlertDialog.Builder(activity);
			provinceDialogBuilder.setTitle(R.string.country_routes);

			provinceDialogBuilder.setItems(countryNames, new CountryDialogListener(this));

			dialog2 = provinceDialogBuilder.create();
			dialog2.show();

			sizeDialog(dialog2, 0.6f);
			
			break;

		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ChinaHiking", "ARLF : onCreate()---");
		if (getArguments() != null) {
			argument1 = getArguments().getString("param1");
			argument2 = getArguments().getString("param2");
		}
		typeNames = getResources().getStringArray(R.array.route_type_arrays);


		// activity is already set here because onAttach runs before onCreate.
		photoIntent = new Intent(activity, RoutePhotoActivity3.class);


		longPressIntent = new Intent(activity,
				LongPressRouteListActivity.class);

		// Resetting to -1 makes onCreateView fall back to the all-routes tab.
		scrollPosition = -1;
		selectedTab = -1;
		selectedTabId = -1;

		
	}

 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("ChinaHiking", "ARLF :  onCreateView---");
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_allroutes_list,
				container, false);

		routesChooseLayout = (LinearLayout) rootView
				.findViewById(R.id.llRoutesChoose);
		allRoutesTab = (TextView) rootView.findViewById(R.id.tvAllRoutes);

		typeRoutesTab = (TextView) rootView.findViewById(R.id.tvTypeRoutes);

		countryRoutesTab = (TextView) rootView
				.findViewById(R.id.tvCountryRoutes);
		
		// A stored value below 1001 is reset to 1001, which keeps the typeNames index from going
		// negative; a stored 1003 labels the tab with typeNames[2].
		selectedTypeIndex = HikingUtils.getPrefInt(activity, "PREFS_TYPE_OF_SELECTED_ROUTE",1001);
		if (selectedTypeIndex >= 1001) {
			typeRoutesTab.setText(typeNames[selectedTypeIndex-1001]);

		} else {
			selectedTypeIndex = 1001;
			typeRoutesTab.setText(typeNames[0]);
		}
		
		selectedCountry="中国";
		// Until the database is read, the country dialog can offer only this one entry.
		countryNames= new String[]{"中国"};  
		
		countryRoutesTab.setText(selectedCountry);
		
		

		allRoutesTab.setOnClickListener(AllRoutesFragment.this);
		typeRoutesTab.setOnClickListener(AllRoutesFragment.this);
		countryRoutesTab.setOnClickListener(AllRoutesFragment.this);
		rootView.findViewById(R.id.tvPhotoRoutes).setOnClickListener(
				AllRoutesFragment.this);

		swipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.srAllRoutes);

		routeListView = (ListView) rootView.findViewById(R.id.lvAllRoutes);

		// Cleared so the first displayRoutes after a new view builds an adapter bound to the new
		// ListView.
		adapter = null;

		Log.d("ChinaHiking", "ARLF : iSelectedTabPosition=" + selectedTab);

		// selectedTab is reset to -1 in onCreate, so a new fragment starts on the all-routes tab;
		// a non-negative value re-marks the remembered tab view.
		if (selectedTab < 0) {
			selectTab(R.id.tvAllRoutes);
			selectedTab = 0;
		} else {
			rootView.findViewById(selectedTabId).setSelected(true);
		}

		swipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light,
				android.R.color.holo_red_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);

		swipeRefreshLayout.setOnRefreshListener(new RefreshListener(AllRoutesFragment.this));

		routeListView.setOnScrollListener(new ScrollListener(AllRoutesFragment.this));

		routeListView.setOnItemClickListener(new ItemClickListener(AllRoutesFragment.this));

		routeListView.setOnItemLongClickListener(new RouteLongClickListener(AllRoutesFragment.this));


		adView = (AdView) rootView.findViewById(R.id.ad);
		// With adEnabled false the banner is hidden and onPause, onResume and onDestroy skip the
		// AdView calls.
		adEnabled = false;
		if (adEnabled) {
			adView.setVisibility(View.VISIBLE);
			adView.setAdListener(new AdEventListener(activity));
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}else {
			adView.setVisibility(View.GONE);
		}

		Log.d("ChinaHiking", "ARLF : onCreateView finished--");
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (adEnabled) {
			adView.destroy();
		}
		super.onDestroy();

	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onPause() {
		if (adEnabled) {
			adView.pause();
		}
		Log.d("ChinaHiking", "ARLF :  onPause---");
		super.onPause();
		MobclickAgent.onPageEnd("AllRouteList");

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AllRouteList");
		
		Log.d("ChinaHiking", "ARLF :  onResume---");
		if (adEnabled) {
			adView.resume();
		}
		// onStop may have ended the database poll before the database opened; start it again.
		if (routeDatabase == null) {
			// Removing any queued poll first keeps only one poll loop running.
			handler.removeMessages(67);
			handler.sendEmptyMessage(67);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("ChinaHiking", "ARLF :  onStop---");

		// Drops queued replies and the database poll so no handler work runs while the fragment is
		// stopped.
		handler.removeMessages(78);
		handler.removeMessages(79);
		handler.removeMessages(68);
		handler.removeMessages(73);
		handler.removeMessages(67);
		handler.removeMessages(199);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundColor(Color.WHITE);
		// Starts the database poll only once the view and list exist, because the poll leads into
		// displayRoutes, which uses routeListView.
		handler.sendEmptyMessage(67);
	}

	public interface OnRouteChangeListener {

	}

}
