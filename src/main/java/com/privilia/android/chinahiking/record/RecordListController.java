/*
 * Keeps the record screen's route list and marker list in step with the map and the track
 * database. Routes and markers are loaded through adapters. Selecting a route arrives as a handler
 * message, which draws the route's overlay and selects every marker in its time span. Each drawn
 * map marker is paired with its database id in a MarkerRegistry, so it can be found again.
 * Selection state lives on the beans, is mirrored in row backgrounds, and can be saved as a
 * semicolon-joined id string in a preference. The lists, adapters, overlay map and registry are
 * only created by loadRoutes and loadMarkers, so reloadLists has to run before the other methods.
 */
package com.privilia.android.chinahiking.record;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.LongPressRouteListActivity;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RouteOverlay;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.io.kml.KmlWriter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordListController {

	/**
	 * Set by onMarkerSaved; the rename, delete, click and lookup methods for the "current" marker
	 * use this bean, its index and currentMarkerId, and the index stays -1 until a marker is
	 * saved.
	 */
	MarkerBean currentMarker;
	int currentMarkerIndex = -1;

	private ListView routeListView, markerListView;
	private TextView hintView;
	private LinearLayout routeListLayout, markerListLayout;
	/**
	 * Starts at -1, so the first setTabSelected call finds no previous tab view to deselect.
	 */
	private int lastTabId = -1;

	/**
	 * Joins marker ids in the selection preference, e.g. ids 12, 15 and 40 are stored as
	 * "12;15;40".
	 */
	private final String ID_SEPARATOR = ";";
	/**
	 * Message codes read by dispatchMessage; for both codes, msg.obj must hold the MyRouteBean
	 * concerned.
	 */
	private final int MSG_ROUTE_SELECTED = 301;
	private final int MSG_ROUTE_DESELECTED = 302;

	/**
	 * Route id to the overlay drawn for it; replaced by a new empty map on every loadRoutes.
	 */
	private Map<Long, RouteOverlay> routeOverlays;
	private MarkerRegistry markerRegistry;

	ArrayList<MyRouteBean> routes = null;

	private RouteListAdapter routeAdapter;

	MainActivity4 activity;
	private TrackDatabase dataStore;
	Intent longPressIntent;

	private long startTime;

	/**
	 * Only looks up views and installs the list item listeners; no data is loaded until
	 * reloadLists runs.
	 */
	RecordListController(MainActivity4 activity, TrackDatabase dataStore) {
		this.activity = activity;
		this.dataStore = dataStore;
		longPressIntent = new Intent(activity, LongPressRouteListActivity.class);

		// for the tabs:
		routeListLayout = (LinearLayout) activity.findViewById(R.id.llRouteList);
		markerListLayout = (LinearLayout) activity.findViewById(R.id.llMarkerList);

		routeListView = (ListView) activity.findViewById(R.id.lvRouteList);
		markerListView = (ListView) activity.findViewById(R.id.lvMarkerList);
		hintView = (TextView) activity.findViewById(R.id.tvHintOfNothing);

		gotoMapCheckBox = (CheckBox) activity.findViewById(R.id.cbxGotoMap);
		alwaysCenterCheckBox = (CheckBox) activity.findViewById(R.id.cbxAlwaysCenter);

		// A fixed early lower bound, so the time-range queries in loadMarkers and reloadMarkers
		// cover every marker up to the current time.
		startTime = HikingUtils.parseDateToMillis("2010-01-01 00:00:01");// for getting all markers
		setupRouteListListener();
		setupMarkerListListener();
	}

	/**
	 * On select, markers whose time falls between the route's begin and end times are selected
	 * before the overlay is drawn; on deselect, the overlay goes first, then those markers are
	 * deselected.
	 */
	private void dispatchMessage(Message msg) {
		MyRouteBean route = (MyRouteBean) msg.obj;
		switch (msg.what) {
			case MSG_ROUTE_SELECTED:
				setMarkersSelected(true, route.getBeginTime(), route.getEndTime());
				addRouteOverlay(route);
				break;
			case MSG_ROUTE_DESELECTED:
				removeRouteOverlay(route);
				setMarkersSelected(false, route.getBeginTime(), route.getEndTime());
				break;
			default:
				Log.v("ChinaHiking", "Unhandled message: " + msg.what);
				break;
		}
	}

	/**
	 * Registers the drawn map marker under its database id so removeMarkerFromMap and getMarkerId
	 * can find it later; if showMarker returns null, nothing is registered.
	 */
	void addMarkerToMap(MarkerBean marker, long markerId, int i) {
		Marker mapMarker = activity.showMarker(marker);
		if (mapMarker != null) {
			markerRegistry.register(mapMarker, markerId);
		}
	}

	/**
	 * The map entry is dropped even when no overlay was stored for this route.
	 */
	private void removeRouteOverlay(MyRouteBean route) {
		long routeId = route.getLid();
		RouteOverlay overlay = routeOverlays.get(routeId);
		if (overlay != null) {
			overlay.reset();
		}
		routeOverlays.remove(routeId);
	}

	/**
	 * Walks the database markers in the time range and finds each one in the shown list by id.
	 * Each search resumes at the last match, so both lists must share the same order: for range
	 * ids [7,5] and list ids [9,7,5], id 7 matches at j=1 and id 5 is then searched from j=1 and
	 * found at j=2.
	 */
	private void setMarkersSelected(boolean selected, long from, long to) {

		long time = System.currentTimeMillis();
		long markerId;
		int startIndex = 0;
		int j;
		ArrayList<MarkerBean> list = dataStore.getMarkersByTime(from, to);
		for (int i = 0; i < list.size(); i++) {
			markerId = list.get(i).getMid();
			for (j = startIndex; j < markers.size(); j++) {
				MarkerBean dbMarker = markers.get(j);
				if (markerId == dbMarker.getMid()) {
					startIndex = j;
					// Only markers whose state actually changes are redrawn or removed, so a
					// marker already selected by another route is not drawn a second time.
					if (selected != dbMarker.getSelected()) {
						dbMarker.setSelected(selected);
						View v = markerAdapter.getView(j, null, null);
						v.setBackgroundResource(selected ? R.color.route_marker_row_clicked_background : 0);
						if (selected) {
							addMarkerToMap(dbMarker, markerId, j);
						} else {
							removeMarkerFromMap(markerId);
						}
					}

					break;
				}
			}
		}
		// One adapter refresh after the loop covers every row changed above.
		markerAdapter.notifyDataSetChanged();

		Log.d("ChinaHiking", "setMarkersSelected:" + selected + ", time:" + (System.currentTimeMillis() - time) + "ms");
	}

	/**
	 * Does nothing when no map marker is registered for this id.
	 */
	void removeMarkerFromMap(long markerId) {
		Marker mo = markerRegistry.getMarker(markerId);
		if (mo != null) {
			mo.remove();
			markerRegistry.unregister(mo, markerId);
		}
	}

	MyRouteBean pendingRoute = null;

	/**
	 * Only a non-null overlay is stored, so removeRouteOverlay and clearRouteSelections can reset
	 * it later.
	 */
	private void addRouteOverlay(MyRouteBean route) {
		if (route == null) {
			return;
		}

		RouteOverlay overlay = activity.drawRoute(route);

		if (overlay != null) {
			routeOverlays.put(route.getLid(), overlay);
		}
	}

	private MarkerListAdapter markerAdapter;

	private void setupMarkerListListener() {
		markerListView.setOnItemClickListener(new MarkerListItemClickListener(this));
	}

	private void setupRouteListListener() {
		routeListView.setOnItemClickListener(new RouteListItemClickListener(this));
	}

	/**
	 * Returns at once if loadRoutes has never run; otherwise resets every drawn overlay, clears
	 * each route's selected flag and row background, and empties the overlay map.
	 */
	private void clearRouteSelections() {
		if (routeOverlays == null) {
			return;
		}

		for (Long routeId : routeOverlays.keySet()) {
			RouteOverlay lpo = routeOverlays.get(routeId);
			if (lpo != null) {
				lpo.reset();
			}
		}

		// routes stays null when the database was closed during loadRoutes.
		if (routes != null) {
			for (int i = 0; i < routes.size(); i++) {
				if (routes.get(i).getSelected()) {
					routes.get(i).setSelected(false);
					View v = routeAdapter.getView(i, null, null);
					v.setBackgroundResource(0);
				}
			}
		}
		routeAdapter.notifyDataSetChanged();

		routeOverlays.clear();
	}

	/**
	 * The registry is replaced before the database check, so with a closed database the registry
	 * is empty while markers and markerAdapter keep their earlier values.
	 */
	private void loadMarkers() {
		markerRegistry = new MarkerRegistry();

		if (dataStore == null || !dataStore.isDatabaseOpen()) {
			return;
		}

		markers = dataStore.getMarkersByTime(startTime, System.currentTimeMillis());
		markerAdapter = new MarkerListAdapter(activity, markers, true, rowClickListener);
		markerListView.setAdapter(markerAdapter);
	}

	private void loadRoutes() {

		// The old overlays are not reset here; refresh calls clearSelections first to do that.
		routeOverlays = new HashMap<Long, RouteOverlay>();

		if (dataStore == null || !dataStore.isDatabaseOpen()) {
			return;
		}

		routes = dataStore.getMyRoutes(HikingUtils.getDisplayNumber(activity));

		routeAdapter = new RouteListAdapter(activity, routes, true);
		routeListView.setAdapter(routeAdapter);
	}

	/*
	 * adds the latest route to the top of the route list and selects it.
	 */
	public void addLatestRoute() {
		// Inserting at index 0 shifts every other row down one position; the simulated click then
		// runs the route item listener as a real tap would.
		ArrayList<MyRouteBean> list = dataStore.getMyRoutes(1);// get the first route(latest)
		if (list.size() > 0) {
			routes.add(0, list.get(0));
			routeAdapter.notifyDataSetChanged();
			View v = routeAdapter.getView(0, null, null);
			routeListView.performItemClick(v, 0, list.get(0).getLid());// select it
		}
	}

	/*
	 * tabId is either R.id.tvRouteList or R.id.tvMarkerList:
	 */
	public void setTabSelected(int tabId) {
		// With no markers or routes in the chosen list, the hint text for that tab is shown in
		// place of the list layout; ids other than the two tab ids only change the tab's selected
		// state.
		activity.findViewById(tabId).setSelected(true);
		if (lastTabId != tabId && activity.findViewById(lastTabId) != null) {
			activity.findViewById(lastTabId).setSelected(false);
		}

		boolean noItem = true;
		switch (tabId) {
			case R.id.tvRouteList:
				noItem = routes.size() < 1;
				hintView.setText(R.string.hint_record);
				hintView.setVisibility(noItem ? View.VISIBLE : View.GONE);

				routeListLayout.setVisibility(noItem ? View.GONE : View.VISIBLE);
				markerListLayout.setVisibility(View.GONE);
				break;

			case R.id.tvMarkerList:
				noItem = markers.size() < 1;
				hintView.setText(R.string.hint_tap_mark);
				hintView.setVisibility(noItem ? View.VISIBLE : View.GONE);

				routeListLayout.setVisibility(View.GONE);
				markerListLayout.setVisibility(noItem ? View.GONE : View.VISIBLE);
				break;
		}

		lastTabId = tabId;
	}

	/*
	 * selects the route with the given id in the route list
	 */
	public void selectRouteById(long routeId) {
		// Linear search by route id; when nothing matches, i ends equal to routes.size() and
		// becomes -1, e.g. 3 routes with no match give i=3 and then -1, so nothing is clicked.
		int i;
		for (i = 0; i < routes.size(); i++) {
			if (routeId == routes.get(i).getLid()) {
				break;
			}
		}
		if (i >= routes.size()) {
			i = -1;
		}
		if (i > -1) {
			View v = routeAdapter.getView(i, null, null);
			routeListView.performItemClick(v, i, routeId);// select it
			routeAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Ignores map markers not in the registry (id -1). Otherwise removes the matching bean from
	 * the list, shows the hint when the list becomes empty, unregisters the marker and deletes it
	 * from the database.
	 */
	public void onMarkerRemoved(Marker marker) {
		long markerId = markerRegistry.getMarkerId(marker);
		if (markerId == -1) {
			return;
		}

		MarkerBean bean = null;

		for (MarkerBean mb : markers) {
			if (mb.getMid() == markerId) {
				bean = mb;
				break;
			}
		}
		if (bean != null) {
			markers.remove(bean);
			markerAdapter.notifyDataSetChanged();
		}

		if (markers.size() < 1) {
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.hint_tap_mark);
			markerListLayout.setVisibility(View.GONE);
		}

		markerRegistry.unregister(marker, markerId);
		Log.d("ChinaHiking", "===marker deleted:" + dataStore.deleteMarker(markerId));
	}

	/**
	 * The loop has no break, so every bean with this id gets the new title and icon type before
	 * the database row is updated.
	 */
	public void renameMarker(Marker marker, String title, int iconType) {
		long markerId = markerRegistry.getMarkerId(marker);
		if (markerId == -1) {
			return;
		}

		MarkerBean bean = null;
		for (MarkerBean mb : markers) {
			if (mb.getMid() == markerId) {
				bean = mb;
				bean.setColor(iconType);
				bean.setTitle(title);
				markerAdapter.notifyDataSetChanged();
			}
		}

		Log.d("ChinaHiking", "The marker is renamed:" + title + ", result:" + dataStore.updateMarker(markerId, title, iconType));
	}

	long currentMarkerId;

	/**
	 * If saveMarker returns -1, nothing is stored and the list stays unchanged. Otherwise the
	 * new marker becomes current, goes selected to the top, and is registered with the map marker
	 * already drawn.
	 */
	public void onMarkerSaved(Marker marker, String markerName, int iconType, long routeId) {
		LatLng latLng = marker.getPosition();
		long id = dataStore.saveMarker(routeId, latLng.latitude, latLng.longitude, markerName, iconType);

		if (id == -1) {
			Log.e("ChinaHiking", "ERROR in saving marker.");
		} else {
			final int index = 0;// insert to the top
			currentMarkerId = id;
			currentMarker = new MarkerBean(id, latLng.latitude, latLng.longitude, markerName, "", iconType, routeId);
			currentMarkerIndex = index;
			markers.add(index, currentMarker);
			currentMarker.setSelected(true);

			// The row is highlighted because the saved marker is already drawn on the map and
			// counts as selected.
			View v = markerAdapter.getView(index, null, null);
			v.setBackgroundResource(R.color.route_marker_row_clicked_background);
			markerAdapter.notifyDataSetChanged();

			hintView.setVisibility(View.GONE);

			markerRegistry.register(marker, id);
			Log.d("ChinaHiking", "one marker saved:" + markerName);
		}
	}

	/**
	 * Needs a marker saved earlier through onMarkerSaved, since currentMarker stays null until
	 * then.
	 */
	public void renameCurrentMarker(String title, int iconType) {
		currentMarker.setColor(iconType);
		currentMarker.setTitle(title);
		markerAdapter.notifyDataSetChanged();

		Log.d("ChinaHiking", "The marker is renamed:" + title
			+ ", result:" + dataStore.updateMarker(currentMarkerId, title, iconType));

	}

	/**
	 * Deletes the database row, then removes the list row at the index recorded when the marker
	 * was saved, then its map marker; an index past the list's end shows an error snackbar
	 * instead.
	 */
	public void deleteCurrentMarker() {
		if (currentMarkerIndex < markers.size()) {
			dataStore.deleteMarker(currentMarkerId);
			markers.remove(currentMarkerIndex);
			markerAdapter.notifyDataSetChanged();

			if (markers.size() < 1) {
				hintView.setVisibility(View.VISIBLE);
				hintView.setText(R.string.hint_tap_mark);
				markerListLayout.setVisibility(View.GONE);
			}

			removeMarkerFromMap(currentMarkerId);
		} else {
			activity.showSnackbar("Error of marker list, exit the app and restart. ");
		}
	}

	/**
	 * Same steps as loadMarkers, but filterOption is passed to the database query.
	 */
	public void reloadMarkers(int filterOption) {
		markerRegistry = new MarkerRegistry();

		if (dataStore == null || !dataStore.isDatabaseOpen()) {
			return;
		}
		markers = dataStore.getMarkers(startTime, System.currentTimeMillis(), filterOption);
		markerAdapter = new MarkerListAdapter(activity, markers, true, rowClickListener);
		markerListView.setAdapter(markerAdapter);
	}

	/**
	 * Writes every marker in the list, selected or not, to a KML file and reports the written
	 * count and file path.
	 */
	public void exportMarkers() {
		KmlWriter writer = new KmlWriter(activity, markers);
		writer.export();

		activity.showSnackbar(activity.getString(R.string.hint_export_markers, writer.getMarkerCount(), writer.getKmlPath()));
	}

	/**
	 * Null when the current marker is not drawn on the map.
	 */
	public Marker getCurrentOverlay() {
		return markerRegistry.getMarker(currentMarkerId);
	}

	public LatLng getCurrentLatLng() {
		return new LatLng(currentMarker.getLatitude(), currentMarker.getLongitude());
	}

	public int countSelectedMarkers() {
		int i = 0;
		for (MarkerBean mb : markers) {
			if (mb.getSelected()) {
				i++;
			}
		}
		return i;
	}

	public boolean isCurrentMarkerSelected() {
		return currentMarker.getSelected();
	}

	/**
	 * The simulated tap makes the marker item listener handle the current row just as a user tap
	 * would.
	 */
	public void clickCurrentMarker() {
		View v = markerAdapter.getView(currentMarkerIndex, null, null);
		markerListView.performItemClick(v, currentMarkerIndex, currentMarkerId);
		markerAdapter.notifyDataSetChanged();
	}

	private CheckBox gotoMapCheckBox;
	CheckBox alwaysCenterCheckBox;

	List<MarkerBean> markers;

	/**
	 * Rebuilds the saved selection by clicking each list row whose id is in the preference string.
	 * Entries that do not parse are logged and skipped, e.g. "12;x;40" gives ids 12 and 40; ids
	 * with no row in the current list are ignored.
	 */
	public void restoreMarkerSelection() {
		if (markers == null || markers.size() < 1) {
			return;
		}
		String idString = HikingUtils.getPrefString(activity, "pref_multi_selection_marker_id_string", "");

		if (idString.equals("")) {
			return;
		}

		String[] idArray = idString.split(ID_SEPARATOR);
		if (idArray == null || idArray.length < 1) {
			return;
		}

		List<Long> ids = new ArrayList<Long>(idArray.length);
		for (String k : idArray) {
			try {
				ids.add(Long.parseLong(k));
			} catch (NumberFormatException e) {
				Log.e("ChinaHiking", "parse Long error:" + k, e);
			}
		}

		for (int i = 0; i < ids.size(); i++) {
			for (int k = 0; k < markers.size(); k++) {
				long id = ids.get(i);
				if (id == markers.get(k).getMid()) {// position in ListView may be different from position on the map
					View v = markerAdapter.getView(k, null, null);
					markerListView.performItemClick(v, k, id);
					break;
				}
			}
		}

		if (ids.size() > 0) {
			markerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Selections are cleared first, while the old overlays and registry still exist, because
	 * reloadLists replaces both.
	 */
	public void refresh() {
		clearSelections();
		reloadLists();
	}

	/**
	 * Saves the ids of selected markers joined by the separator and returns how many there were,
	 * e.g. selected ids 3 and 8 give "3;8" and 2; the post-increment test puts no separator before
	 * the first id.
	 */
	public int saveMarkerSelection() {
		final StringBuilder sb = new StringBuilder(100);
		int i = 0;
		for (MarkerBean mb : markers) {
			if (mb.getSelected()) {
				if (i++ > 0) {
					sb.append(ID_SEPARATOR);
				}
				sb.append(String.valueOf(mb.getMid()));
			}
		}
		HikingUtils.setPrefString(activity, "pref_multi_selection_marker_id_string", sb.toString());
		return i;
	}

	public void clearSelections() {
		clearRouteSelections();
		clearMarkerOverlays();
	}

	/**
	 * Removes every registered map marker, clears each bean's selected flag and row background,
	 * then empties the registry.
	 */
	public void clearMarkerOverlays() {
		final Collection<Marker> markers = markerRegistry.getMarkers();
		for (Marker mo : markers) {
			if (mo != null) {
				mo.remove();
			}
		}

		// this.markers is the bean list; the local variable above holds the registry's map
		// markers.
		for (int i = 0; i < this.markers.size(); i++) {
			if (this.markers.get(i).getSelected()) {
				this.markers.get(i).setSelected(false);
				View v = markerAdapter.getView(i, null, null);
				v.setBackgroundResource(0);
			}
		}
		markerAdapter.notifyDataSetChanged();

		markerRegistry.clear();
	}

	/*
	 * keeps the selected markers in the application object.
	 */
	public void saveSelectedMarkersToApp() {
		// A new list replaces the static one on each call, so it holds only the markers selected
		// now.
		MyApplication.markers = new ArrayList<MarkerBean>();
		for (MarkerBean mb : markers) {
			if (mb.getSelected()) {
				MyApplication.markers.add(mb);
			}
		}
	}

	public void selectAllMarkers() {
		if (markers == null) {
			return;
		}

		// The id string lists every marker, including those already selected, so the saved
		// selection ends up covering the whole list.
		StringBuilder sb = new StringBuilder(2000);
		Log.d("ChinaHiking", "Begin to select all markers---");

		// The spinner is shown and dismissed within this one call, around the loop that selects
		// and draws each marker.
		ProgressDialog pd = new ProgressDialog(activity);
		pd.setCancelable(false);// disable back key
		pd.setCanceledOnTouchOutside(false);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setTitle("Progress");
		pd.setMessage("Progress---");
		pd.show();

		int i = 0;
		for (MarkerBean mb : markers) {
			if (!mb.getSelected()) {
				mb.setSelected(true);
				View v = markerAdapter.getView(i, null, null);
				v.setBackgroundResource(R.color.route_marker_row_clicked_background);
				addMarkerToMap(mb, mb.getMid(), i);
			}
			if (i > 0) {
				sb.append(ID_SEPARATOR);
			}
			sb.append(mb.getMid());
			i++;
		}

		markerAdapter.notifyDataSetChanged();

		HikingUtils.setPrefString(activity, "pref_multi_selection_marker_id_string", sb.toString());
		pd.dismiss();

		Log.d("ChinaHiking", "End to select all markers---");
	}

	/**
	 * Clicks only unselected routes, so the route item listener selects each one and routes
	 * already selected stay as they are.
	 */
	public void selectAllRoutes() {
		if (routes == null) {
			return;
		}

		int i = 0;
		for (MyRouteBean r : routes) {
			if (!r.getSelected()) {
				View v = routeAdapter.getView(i, null, null);
				routeListView.performItemClick(v, i, r.getLid());
				routeAdapter.notifyDataSetChanged();
			}
			i++;
		}
	}

	public void reloadLists() {
		loadRoutes();
		loadMarkers();
	}

	/*
	 * also clears the marker selection in preference
	 */
	public void deselectAllMarkers() {
		if (markers == null) {
			return;
		}

		Log.d("ChinaHiking", "Begin to unselect all markers---");

		// Each selected bean is cleared, its row background reset and its map marker removed by id
		// through the registry.
		int i = 0;
		for (MarkerBean mb : markers) {
			if (mb.getSelected()) {
				mb.setSelected(false);
				View v = markerAdapter.getView(i, null, null);
				v.setBackgroundResource(0);
				removeMarkerFromMap(mb.getMid());
			}
			i++;
		}

		markerAdapter.notifyDataSetChanged();

		HikingUtils.setPrefString(activity, "pref_multi_selection_marker_id_string", "");

		Log.d("ChinaHiking", "End to unselect all markers---");
	}

	/*
	 * this is to deselect currently selected routes.
	 */
	public void clickSelectedRoutes() {
		if (routes == null) {
			return;
		}

		// Clicks only the selected routes, so the route item listener handles each one as a user
		// tap.
		int i = 0;
		for (MyRouteBean bean : routes) {
			if (bean.getSelected()) {
				View v = routeAdapter.getView(i, null, null);
				routeListView.performItemClick(v, i, bean.getLid());
				routeAdapter.notifyDataSetChanged();
			}
			i++;
		}
	}

	/**
	 * The handler holds the controller only weakly, so a queued message does not keep it alive;
	 * messages that arrive after it is collected are logged and dropped.
	 */
	final Handler messageHandler = new WeakMessageHandler(this);

	/**
	 * Created with the controller instance, so it is ready before loadMarkers or reloadMarkers
	 * hands it to each new MarkerListAdapter.
	 */
	private View.OnClickListener rowClickListener = new MarkerInfoClickListener(this);

	private static class WeakMessageHandler extends Handler {
		private final WeakReference owner;

		WeakMessageHandler(RecordListController lml) {
			owner = new WeakReference(lml);
		}

		@Override
		public void handleMessage(Message msg) {
			RecordListController lpo = (RecordListController) owner.get();
			if (lpo != null) {
				lpo.dispatchMessage(msg);
			} else {
				Log.e("ChinaHiking", "RLML: WeakReference is GCed====");
			}
		}
	}

}
