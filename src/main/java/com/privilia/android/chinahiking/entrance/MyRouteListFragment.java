/*
 * Lists the user's own routes from the host activity's TrackDatabase and opens follow-up screens
 * when a row is tapped or long-pressed. Once the view exists, a handler message is re-sent every
 * 150 ms until the activity's database is open; then the routes are loaded into a MyRouteAdapter.
 * onStop cancels that wait and onStart restarts it. The loaded list is shared through
 * MyApplication.myRoutes, and the chosen row is kept both in selectedRoute and
 * MyApplication.currentRoute. onActivityResult then deletes, edits, charts, shares or exports that
 * route, depending on the result code the long-press screen returns.
 */
package com.privilia.android.chinahiking.entrance;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.LongPressRouteListActivity;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RoutePhotoActivity2;
import com.privilia.android.chinahiking.RouteShareActivity;
import com.privilia.android.chinahiking.SpeedAltitudeChartActivity;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.io.gpx.GpxExporter;
import com.privilia.android.chinahiking.io.kml.KmlWriter2;
import com.privilia.android.chinahiking.io.kmz.KmzWriter;
import com.privilia.android.chinahiking.io.sync2.GoogleDriveExporter;
import com.privilia.android.chinahiking.record.MainActivity4;
import com.privilia.android.chinahiking.record.RouteSource;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Shows the user's own routes. When adPosition is zero or more, the list holds an extra row at
 * that position, so list positions and route indexes differ by one from that row onward.
 */
public class MyRouteListFragment extends ListFragment 
	implements AdapterView.OnItemLongClickListener{

	/**
	 * Set in onAttach by casting the host, so the fragment only works inside a RouteListActivity.
	 */
	RouteListActivity activity;	

	private String mParam1;
	private String mParam2;

	/**
	 * Same list object as MyApplication.myRoutes, including the blank bean appended when
	 * adPosition is in range.
	 */
	private List<MyRouteBean> myRoutes;
	protected MyRouteAdapter adapter = null;

	/**
	 * Built once in onCreate and reused; each long press overwrites its extras before launching
	 * it.
	 */
	Intent longPressIntent;
	private Intent photoIntent;
	private Intent chartIntent;

	/**
	 * Delivers the database-wait message 67 to handleDelayedMessage without holding the fragment
	 * strongly.
	 */
	private final Handler handler = new WeakHandler(this);
	InputMethodManager inputMethodManager;

	/**
	 * An index into MyApplication.myRoutes, not a list position; -1 until a row is first selected.
	 */
	int selectedIndex = -1;
	MyRouteBean selectedRoute;
	/**
	 * Negative means no extra row; copied from the activity in onAttach and again in
	 * refreshRouteList.
	 */
	protected int adPosition = -1;

	private OnRouteActionListener listener;

	/**
	 * Stays null until handleDelayedMessage sees the activity's database open; displayRouteList
	 * and refreshRouteList return early until then.
	 */
	private TrackDatabase routeDb;

	private Resources resources;


	public MyRouteListFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment MyRouteListFragment.
	 */
	public static MyRouteListFragment newInstance(String param1, String param2) {
		MyRouteListFragment fragment = new MyRouteListFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		args.putString("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ChinaHiking", "MRLF:onCreate()---");
		if (getArguments() != null) {
			mParam1 = getArguments().getString("param1");
			mParam2 = getArguments().getString("param2");
		}

		// activity is already set here because onAttach runs before onCreate in the fragment
		// lifecycle.
		longPressIntent = new Intent(activity, LongPressRouteListActivity.class);
		photoIntent = new Intent(activity, RoutePhotoActivity2.class);
		chartIntent = new Intent(activity, SpeedAltitudeChartActivity.class);

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host activity is not a RouteListActivity.
		activity = (RouteListActivity)getActivity();
		inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		adPosition = activity.adPosition;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		Log.d("ChinaHiking", "MRLF:onViewCreated---");
		v.setBackgroundColor(Color.WHITE);
		// Starts the database wait; this first message is handled without delay, so an already
		// open database shows the list at once.
		handler.sendEmptyMessage(67);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restarts the wait for the database if onStop cancelled it before the list was shown.
		if(routeDb == null && getView() != null && !handler.hasMessages(67)) {
			handler.sendEmptyMessage(67);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("ChinaHiking", "MRLF:onStop---");
		// Drops any pending retry so the wait does not run while the fragment is stopped.
		handler.removeMessages(67);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("ChinaHiking", "MRLF:onCreateView---");
		View v = inflater.inflate(R.layout.fragment_myroute_list, container, false);
		final ListView lv = v.findViewById(android.R.id.list);		
		lv.setOnItemLongClickListener(this);

		resources = getResources();

		// set up floating action button.
		final FloatingActionButton recordOpenButton = v.findViewById(R.id.fab1);
		recordOpenButton.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.pink)));
		recordOpenButton.setRippleColor(resources.getColor(R.color.pink_pressed));
		recordOpenButton.setOnClickListener(new RecordOpenListener(this));
		recordOpenButton.show();

		lv.setOnScrollListener(new KeyboardHideScrollListener(this));

		return v;
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Taps before the routes are loaded, or on an empty list, are ignored.
		if(MyApplication.myRoutes != null && MyApplication.myRoutes.size() > 0) {
			// Taps on the extra row do nothing. Rows below it map back by one: with adPosition
			// 3, position 5 selects route 4.
			if(position == adPosition) return;
			if(adPosition < 0 || position < adPosition) {
				selectedIndex = position;
			} else {
				selectedIndex = position - 1;
			}
			selectedRoute = MyApplication.myRoutes.get(selectedIndex);
			// Shared so the rename branch of onActivityResult can update this same bean through
			// MyApplication.currentRoute.
			MyApplication.currentRoute = selectedRoute;

			// request code 111: route photo screen
			this.startActivityForResult(photoIntent, 111);

			if(listener != null) {
			}
		}
	}

	private View.OnClickListener itemClickListener = new RouteItemClickListener2(this);

	/**
	 * Rebuilds the adapter on every call, unlike refreshRouteList, which reuses it. The number of
	 * routes read is capped by HikingUtils.getDisplayNumber. Does nothing while the database is
	 * missing or closed.
	 */
	public void displayRouteList() {
		Log.d("ChinaHiking", "MRLF:display myRouteList.");
		if(routeDb ==null || !routeDb.isDatabaseOpen()) {
			return ;
		}
		int displayNum = HikingUtils.getDisplayNumber(activity);
		myRoutes = routeDb.getMyRoutes(displayNum);
		Log.d("ChinaHiking", "MRLF:Route number = " + myRoutes.size());

		MyApplication.myRoutes = myRoutes;
		if(myRoutes.size() == 0) {
			Log.d("ChinaHiking", "MRLF:No Route.");
		}

		// Appends one blank bean when adPosition lies between 0 and the route count inclusive.
		// With 5 routes, adPosition 5 adds it and the list holds 6 items; adPosition 6 adds
		// nothing.
		if(adPosition >= 0 && adPosition <= myRoutes.size()) {
			myRoutes.add(new MyRouteBean());
		}
		adapter = new MyRouteAdapter(activity, myRoutes, adPosition, itemClickListener);
		this.setListAdapter(adapter);
		// The toolbar title is refreshed only when the activity marked it pending.
		if(activity.toolbarTitlePending) activity.updateToolbarTitle(); // update toolbar title after displaying the routes.

		// Scrolls to the row above the last selected route. A selectedIndex of 4 scrolls to
		// position 3; -1, 0 or an index past the end scrolls to the top.
		int adIndex =0;
		if(selectedIndex >=1 && selectedIndex < myRoutes.size()) {
			adIndex = selectedIndex - 1;
		}
		setSelection(adIndex);
		Log.d("ChinaHiking", "MRLF:finished to display my routes.");
	}

	/**
	 * Re-reads adPosition from the activity before reloading, so the extra row follows any change
	 * there. The existing adapter is updated in place when there is one.
	 */
	protected void refreshRouteList() {
		if(routeDb == null || !routeDb.isDatabaseOpen()) return;
		adPosition = activity.adPosition;
		myRoutes = routeDb.getMyRoutes(HikingUtils.getDisplayNumber(activity));

		if(adPosition >=0 && adPosition <= myRoutes.size()) {
			myRoutes.add(new MyRouteBean());
		}
		MyApplication.myRoutes = myRoutes;
		// No adapter exists yet if the list was never displayed, so one is created and attached
		// here.
		if(adapter == null) {
			adapter = new MyRouteAdapter(activity, myRoutes, adPosition, itemClickListener);
			setListAdapter(adapter);
		} else {
			adapter.setRoutes(myRoutes);
			adapter.setAdPosition(adPosition);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		activity.logEvent("LongClickMyRoutesList");
		String action = "action_longpress_routelist";
		// Every path returns true, so the long press is consumed and no item click follows it.
		if(parent.getId() == android.R.id.list && MyApplication.myRoutes !=null && MyApplication.myRoutes.size() > 0) {
			if(position == adPosition) return true;

			// Checked before selection, so an expired trial leaves selectedRoute unchanged.
			if(HikingUtils.isPastDeadline(activity)) {
				activity.showTrialExpiredDialog();
				return true;
			}
			if(adPosition < 0 || position < adPosition) {
				selectedIndex = position;
			} else {
				selectedIndex = position - 1;
			}
			selectedRoute = MyApplication.myRoutes.get(selectedIndex);
			MyApplication.currentRoute = selectedRoute;
			// These extras describe the selected route to the long-press screen, flagged as one of
			// the user's own routes.
			longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action", action);
			longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName", selectedRoute.getRouteName());
			longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeDesc", selectedRoute.getRouteDesc());
			longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeType1", selectedRoute.getRouteType());
			longPressIntent.putExtra("com.privilia.android.chinahiking.isMyOwnRoute", true);

			// request code 104: long press route list
			this.startActivityForResult(longPressIntent, 104);

			return true;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ChinaHiking", "MRLF:onActivityResult---");
		// Set on every return, whatever the request or result code.
		MyApplication.screenState = 10;
		if(104 ==requestCode) {
			Log.d("ChinaHiking", "MRLF:onActivityResult---longpressRoutelist");

			// 0 is Activity.RESULT_CANCELED, so a cancelled long-press screen changes nothing.
			if(resultCode == 0) return;
			// Result 12 switches the record source to LOCAL and opens the recording screen.
			if(resultCode == 12) {
				MyApplication.recordState = RouteSource.LOCAL;
				startActivity(new Intent(this.activity, MainActivity4.class));
				return;
			}
			if(resultCode == 3) { // delete route
				// Removes the route row by local id and every marker inside its begin-to-end time
				// window. The list reloads only if the route row was actually deleted.
				int c = routeDb.deleteRoute(selectedRoute.getLid());
				int m = routeDb.deleteMarkersByTime(selectedRoute.getBeginTime(), selectedRoute.getEndTime());
				if(c >0){
					String routeName = selectedRoute.getRouteName();
					activity.showMessage(getString(R.string.routeDeleted) + routeName);
					Log.d("ChinaHiking", "route(" + routeName + ") is deleted, " + m + " markers deleted." );
					displayRouteList();
					MyApplication.routeListStale = true;
				}
				return ;
			}
			if(resultCode == 4) { // rename route
				// Reads the edited values from the returned extras; an empty name skips all saving
				// and shows a hint instead.
				Bundle bundle = data.getExtras();
				String routeName = bundle.getString("com.privilia.android.chinahiking.intentExtraName_routeName");
				String routeDesc = bundle.getString("com.privilia.android.chinahiking.intentExtraName_routeDesc");
				int routeType = bundle.getInt("com.privilia.android.chinahiking.intentExtraName_routeType1");
				long begin = bundle.getLong("com.privilia.android.chinahiking.intentExtraName_routeBegin");
				long end = bundle.getLong("com.privilia.android.chinahiking.intentExtraName_routeEnd");

				if(!"".equals(routeName)) {
					if(selectedRoute == null) return ;
					long rid = selectedRoute.getLid();
					// Routes shorter than 1000 keep their stats and get only name, description and
					// type saved. Longer ones have distance, speed and photo count recomputed over
					// the returned begin-to-end window.
					if(selectedRoute.getDuration() < 1000) {
						routeDb.updateRouteInfo(rid, routeName, routeDesc, routeType);
						activity.showMessage("Only route name and desc can be edited to such route.");
					} else {
						int sp = selectedRoute.getSpeedThreshold();
						int picNum = HikingUtils.getPhotoNumbers(activity.getContentResolver(), begin, end);
						float[] disMax = routeDb.getDistanceAndMaxSpeed(begin, end, sp);
						float dis = disMax[0];
						float max = disMax[1];
						// Average is distance × 3600 / time span. A distance of 5000 over a span
						// of 3,600,000 gives 5.0.
						float avg = (float)(dis *3600.0) / (float)((end - begin));
						long duration = (end - begin);
						routeDb.updateRouteSummary(rid, routeName, routeDesc, routeType, begin, end, picNum, dis,max, avg);

						// currentRoute was set to selectedRoute at selection, so this edits the
						// bean shown in the list.
						MyApplication.currentRoute.setBeginTime(begin);
						MyApplication.currentRoute.setEndTime(end);
						MyApplication.currentRoute.setDuration(duration);
						MyApplication.currentRoute.setSpeedThreshold(sp);
						MyApplication.currentRoute.setPhotos(picNum);
						MyApplication.currentRoute.setDistance(dis);
						MyApplication.currentRoute.setMaxSpeed(max);
						MyApplication.currentRoute.setAverageSpeed(avg);
					}					
					MyApplication.currentRoute.setRouteName(routeName);
					MyApplication.currentRoute.setRouteDesc(routeDesc);
					MyApplication.currentRoute.setRouteType(routeType);

					// The bean was changed in place, so notifying the adapter is enough to redraw
					// the row without reloading.
					adapter.notifyDataSetChanged();
					Log.d("ChinaHiking", "route is renamed:" + routeName);
					MyApplication.routeListStale =true;
					// mark it need to upload new name to server.
					long srid = selectedRoute.getSrid();
					// The server copy is renamed only for routes whose srid exceeds 1000.
					if(srid > 1000) activity.cloudClient.renameSharedRoute(srid, HikingUtils.getDeviceId(activity), routeName, routeDesc, routeType);
					return ;
				} else {
					Log.d("ChinaHiking", "route name is empty, No need to rename:");
					activity.showMessageResource(R.string.giveRouteNameHint);
				}
				return ;
			}
			if(resultCode == 6) {// altitude(speed chart) of this route.
				if(selectedRoute == null) {
					return;
				}
				long b1 = selectedRoute.getBeginTime();
				long b2 = selectedRoute.getEndTime();
				long[] tS = new long[2];
				tS[0] = b1;
				tS[1] = b2;

				float aS = selectedRoute.getAverageSpeed();
				float mS = selectedRoute.getMaxSpeed();
				float myDis = selectedRoute.getDistance();

				// The chart opens only when distance exceeds 10 and the maximum speed is at least
				// 0.1; otherwise a message is shown.
				if(myDis <= 10 || mS < 0.1) {
					activity.showMessageResource(R.string.no_speed);
				} else {
					chartIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName", selectedRoute.getRouteName());
					chartIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeSpeed", aS);
					chartIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeTime", tS);
					this.startActivity(chartIntent);
				}
				return ;
			}
			if(resultCode == 5) {// share route
				if(selectedRoute == null) {
					return;
				}				
				Intent shareIntent = new Intent(this.activity, RouteShareActivity.class);
				shareIntent.putExtra("com.privilia.android.chinahiking.routeSrid", selectedRoute.getSrid());
				this.startActivity(shareIntent);
				return;
			}
			if(resultCode == 9) {
				if(selectedRoute == null) return ;
				int pPos = data.getExtras().getInt("com.privilia.android.chinahiking.arrowFrequency");
				int sp = data.getExtras().getInt("com.privilia.android.chinahiking.speedThreshold");
				// pPos is an index into this resource array. The stored arrow frequency is the
				// array value, not the index.
				int[] aF = getResources().getIntArray(R.array.arrow_display_frequency2_arrays);
				int f= aF[pPos];
				Log.d("ChinaHiking", "speed threshold:" + sp +", frequency:" + f);

				long begin = selectedRoute.getBeginTime();
				long end = selectedRoute.getEndTime();
				// Distance is recomputed over the unchanged time window with the new speed
				// threshold, then the average follows from it.
				float[] disMax = routeDb.getDistanceAndMaxSpeed(begin, end, sp);
				float dis = disMax[0];
				float avg = (float)(dis *3600.0) / (float)((end - begin));

				long rid = selectedRoute.getLid();
				routeDb.updateRouteStats(rid, f,sp, dis,avg);

				selectedRoute.setArrowFrequency(f);
				selectedRoute.setSpeedThreshold(sp);
				selectedRoute.setDistance(dis);
				selectedRoute.setAverageSpeed(avg);

				adapter.notifyDataSetChanged();
				MyApplication.routeListStale = true;
				return ;
			}
			if(resultCode == 8) { // export routes.
				// Export relies on MyApplication.currentRoute; the exporters are given only the
				// activity and routeDb.
				if(MyApplication.currentRoute == null) {
					return ;
				}

				Bundle bundle = data.getExtras();
				String exportType = bundle.getString("com.privilia.android.chinahiking.exportType");
				String exportTo = bundle.getString("com.privilia.android.chinahiking.exportTo");
				Log.d("ChinaHiking", "export type:" + exportType +", to:" + exportTo);

				// PHONE writes a file of the chosen format locally. GOOGLEDRIVE uploads through
				// GoogleDriveExporter.
				if(exportTo.equals("PHONE")) {
					if("GPX".equals(exportType)) {
						activity.logEvent("ExportGpxToLocal");
						GpxExporter.exportRoute(activity, routeDb);
					}
					else if("KML".equals(exportType)) {
						activity.logEvent("ExportKmlToLocal");
						KmlWriter2 kmlWriter= new KmlWriter2(activity, routeDb);
						kmlWriter.writeKml();
						kmlWriter.close();
					}
					else if("KMZ".equals(exportType)) {
						activity.logEvent("ExportKmzToLocal");
						KmzWriter kmzWriter = new KmzWriter(activity, routeDb);
						kmzWriter.startWriteTask();
					}
				} else if(exportTo.equals("GOOGLEDRIVE")) {
					// An unrecognised export type falls back to the gpx extension.
					String extension = "gpx";
					if("GPX".equals(exportType)) {
						activity.logEvent("ExportGpxToDrive");
						extension = "gpx";
					}
					else if("KML".equals(exportType)) {
						activity.logEvent("ExportKmlToDrive");
						extension = "kml";
					}
					else if("KMZ".equals(exportType)) {
						activity.logEvent("ExportKmzToDrive");
						extension = "kmz";
					}
					GoogleDriveExporter googleDriveExporter = new GoogleDriveExporter(activity, routeDb, extension);
					googleDriveExporter.startExport();
				}
				return ;
			}
			return ;
		}

		// Reached for every request code other than 104, including the photo screen's 111; only
		// result 11 reloads the list.
		Log.d("ChinaHiking", "return from RoutePhoto---");
		if(resultCode ==  11) {// refresh
			Log.d("ChinaHiking", "route list should be refreshed");
			displayRouteList();
		}

		return ;
	}

	/**
	 * Static, holding the fragment through a WeakReference, so pending delayed messages do not
	 * keep a destroyed fragment alive. A message that arrives after collection is only logged.
	 */
	private static class WeakHandler extends Handler {
		private final WeakReference fragmentRef;
		public WeakHandler(MyRouteListFragment f) {
			this.fragmentRef = new WeakReference(f);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			MyRouteListFragment f = (MyRouteListFragment)fragmentRef.get();
			if(f!= null) {
				f.handleDelayedMessage(msg);
			} else {
				Log.e("ChinaHiking", "MRLF: WeakReference is GCed===");
			}
		}
	}

	public interface OnRouteActionListener {
	}
	
	@Override
	public void onPause() {
		// Disconnects the activity's GoogleApiClient, if it has one, each time the fragment
		// pauses.
		final com.google.android.gms.common.api.GoogleApiClient apiClient = activity.apiClient;
		if(apiClient != null) apiClient.disconnect();
		
		Log.d("ChinaHiking", "MRLF:onPause---");
		super.onPause();
		MobclickAgent.onPageEnd("MyRouteList");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyRouteList");
		Log.d("ChinaHiking", "MRLF:onResume---");
		// The flag is used once: the list reloads after a GPX/KML import, then the flag is cleared so later
		// resumes skip the reload.
		if(MyApplication.routesImported) {
			displayRouteList();
			MyApplication.routesImported = false;
		}
	}

	// Waits until the activity's route database is open, then displays the list.
	private void handleDelayedMessage(android.os.Message msg) {
		// Re-sends message 67 every 150 ms until the activity's database is open. It then stores
		// the database and shows the list once; onStop ends the loop by removing the pending
		// message.
		if(msg.what == 67) {
			TrackDatabase d1 = activity.trackDatabase;
			if(d1 == null || !d1.isDatabaseOpen()) {
				handler.sendEmptyMessageDelayed(67, 150L);
				return ;
			}
			routeDb = activity.trackDatabase;
			displayRouteList();
		} else {
			Log.v("ChinaHiking", "Unhandled message: " + msg.what);
		}
	}

}
