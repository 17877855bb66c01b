/*
 * Shows every marker from the database in a list that supports selection, removal, export, search
 * and sorting. Two lists are kept. `markers` holds everything loaded from the store.
 * `visibleMarkers` is re-read from the adapter's shown markers before each button or overflow
 * action, so every action applies to the filtered view. A row's overflow button launches the
 * activity's shared intent with request code 118, and onActivityResult applies the returned delete
 * or edit to the store, both lists and the adapter. onViewCreated must run first, because it sets
 * the activity, store, intent and views that every handler reads.
 */
package com.privilia.android.chinahiking.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.privilia.android.chinahiking.AppUtils;
import com.privilia.android.chinahiking.DatabaseHelper;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.io.export.MarkerExporter;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment to display all markers stored in database.
 * User can perform the following actions on the markers:
 * 
 * 1. Select/unselect all markers
 * 2. Remove selected markers
 * 3. Export selected markers
 * 4. Search/filter by typing the marker name.
 * 5. Sort the markers by time or name.
 * 6. Rename, recolor or delete a marker from its overflow menu.
 * 
 */
public class FragmentMarkerList extends Fragment implements OnClickListener, SearchView.OnQueryTextListener {

	/**
	 * Delivers the delayed message 12 back to dispatchMessage; onDestroy removes any pending 12
	 * messages.
	 */
	protected final Handler handler = new MarkerListHandler(this);

	private View markerListLayout;
	private ListView listView;
	private TextView hintView;
	private MarkerListAdapter markerAdapter;
	private DatabaseHelper markerStore;
	private java.util.List<MarkerBean> markers; // all markers in database
	private java.util.List<MarkerBean> visibleMarkers; // could be all markers or search results

	protected MainActivity5 activity;
	private int clickedPosition = -1; // the position of the marker whose overflow menu was clicked.
	private MarkerBean clickedMarker; // the marker whose overflow menu was clicked.
	private long clickedMarkerId; // the id of the marker whose overflow menu was clicked.
	private Intent intent;
	private String searchQuery;
	/**
	 * Counts presses of the select-all button: odd counts select and even counts deselect, so the
	 * first press selects.
	 */
	private int selectAllToggleCount = 0;
	/**
	 * Counts the times setupSearchView found no search view; this class never resets it, so the
	 * retry limit covers the fragment's whole lifetime.
	 */
	private int searchRetryCount = 0;

	private final OnClickListener overflowClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The ImageView's tag holds the row's position in the adapter's shown list, and that
			// position indexes visibleMarkers below.
			int id = (Integer) ((ImageView) v).getTag(); // which one is clicked
			// Re-reads the filtered list so the tag's position matches the rows the user sees, not
			// the full marker list.
			visibleMarkers = markerAdapter.getShownMarkers();
			if (visibleMarkers == null || visibleMarkers.size() <= 0)
				return;
			clickedPosition = id;
			clickedMarker = visibleMarkers.get(id);
			clickedMarkerId = clickedMarker.getMid();
			// The intent object is the activity's shared long-press intent, so putExtra replaces
			// whatever earlier uses left under these keys; onActivityResult matches request code
			// 118.
			intent.putExtra("com.example.android.chinahiking.intentExtraName_action", "action_click_marker_overflow");
			intent.putExtra("com.example.android.chinahiking.intentExtraName_routeName", clickedMarker.getTitle());
			intent.putExtra("com.example.android.chinahiking.intentExtraName_markerColorId", clickedMarker.getColor());
			startActivityForResult(intent, 118);
		}
	};

	private final SelectionListener selectionListener = new SelectionListener() {
		@Override
		public void onSelectionChanged(long primaryKey, boolean isSelected) {
			// Writes the checkbox state to the store at once so the database follows the bean; the
			// dialog is offered only when a marker becomes selected.
			markerStore.setMarkerSelected(primaryKey, isSelected);
			if (isSelected)
				showMarkerSelectedDialog();
		}
	};

	/**
	 * Reloads every marker with a time from 0 to now in the chosen order, replaces the adapter and
	 * re-applies any active search, so changing the sort keeps the filter.
	 */
	private void rebuildList(int orderBy) {
		markers = markerStore.getMarkers(0,
		        System.currentTimeMillis(), orderBy);
		markerAdapter = new MarkerListAdapter(activity, markers, overflowClickListener, selectionListener);
		listView.setAdapter(markerAdapter);
		applySearchFilter();
	}

	/**
	 * Marks every marker in the current view as selected, writes only the ones that change to the
	 * store, then redraws. It relies on onClick having just set visibleMarkers.
	 */
	private void selectAllMarkers() {
		for (MarkerBean marker : visibleMarkers) {
			boolean selected = marker.getSelected();
			if (!selected) {
				marker.setSelected(true);
				markerStore.setMarkerSelected(marker.getMid(), true);
			}
		}
		markerAdapter.notifyDataSetChanged();
	}

	/**
	 * Attaches this fragment as the query listener on the activity's search view and shows the
	 * track menu items. While the view is null it posts message 12 after 250 ms. Because of the
	 * post-increment, counts 0 to 19 pass, which allows 20 retries; the next failure moves the
	 * count to 21 and logs that failure instead.
	 */
	private void setupSearchView() {
		if (activity.searchView != null) {
			activity.searchView.setOnQueryTextListener(this);
			activity.showTrackMenuItems();
			activity.logEvent("MiMarkerList_" + searchRetryCount);
			Log.d("ChinaHiking", "FML:setSearchViewListenerAndMenuItemVisibility: " + searchRetryCount);
		} else if (searchRetryCount++ < 20) {
			// The search view is not ready yet, retry later.
			handler.sendEmptyMessageDelayed(12, 250);
		} else {
			activity.logEvent("MiMarkerList_21");
			Log.e("ChinaHiking", "FML:setSearchViewListenerAndMenuItemVisibility: 21");
		}
	}

	private void showMarkerSelectedDialog() {
		// The dialog appears only while this preference is true, and the preference defaults to
		// true when it was never set.
		if (AppUtils.getBooleanPref(activity, "pref_show_marker_selected_dialog", true)) {
			MarkerSelectedDialog dialog = new MarkerSelectedDialog();
			dialog.p(getChildFragmentManager(), "ShowMarkerSelected");
		}
	}

	/**
	 * Does nothing until a query has arrived; a query that trims to empty is still passed to the
	 * filter.
	 */
	private void applySearchFilter() {
		if (searchQuery == null)
			return;
		Log.d("ChinaHiking", "Search string:" + searchQuery);
		markerAdapter.getFilter().filter(searchQuery);
	}

	/**
	 * Only message 12 is handled here, and it reruns setupSearchView; every other message is just
	 * logged.
	 */
	private void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 12: // set the search view listener
			setupSearchView();
			break;
		default:
			Log.v("ChinaHiking", "Unhandled message: " + msg.what);
			break;
		}
	}

	/**
	 * Static, so a pending message holds the fragment only weakly; a message that arrives after
	 * the fragment was collected is logged and dropped.
	 */
	private static class MarkerListHandler extends Handler {

		private final WeakReference<FragmentMarkerList> fragmentRef;

		public MarkerListHandler(FragmentMarkerList fragment) {
			fragmentRef = new WeakReference<FragmentMarkerList>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentMarkerList nativeActivity = fragmentRef.get();
			if (nativeActivity != null) {
				nativeActivity.dispatchMessage(msg);
			} else {
				Log.e("ChinaHiking", "FML: WeakReference is GCed====" + msg.what);
			}
		}
	}

	private void showPopupMenu(View view) {
		PopupMenu popup = new PopupMenu(activity, view);
		popup.inflate(R.menu.sorting);
		popup.show();
		popup.setOnMenuItemClickListener(item -> (FragmentMarkerList.this.onSortMenuItemClick(item)));
	}

	private void onConfirmRemove(DialogInterface dialog, int id) {
		removeSelectedMarkers();
	}

	private boolean onSortMenuItemClick(MenuItem item) {
		// Maps the chosen menu item to the order code given to getMarkers: time descending 1, time
		// ascending 2, name descending 3, name ascending 4. An unknown item returns false without
		// reloading.
		int sort = 1;
		if (item.getItemId() == R.id.miTimeDesc) {
			sort = 1;
		} else if (item.getItemId() == R.id.miTimeAsc) {
			sort = 2;
		} else if (item.getItemId() == R.id.miNameDesc) {
			sort = 3;
		} else if (item.getItemId() == R.id.miNameAsc) {
			sort = 4;
		} else {
			return false;
		}
		rebuildList(sort);
		return true;
	}

	/**
	 * Reloads the markers from the database in the given order.
	 */
	public void refreshMarkers(int orderBy) {
		// Skips the reload when the store is null or closed. Unlike rebuildList, it does not
		// re-apply the search filter.
		if (markerStore != null && markerStore.isOpen()) {
			markers = markerStore.getMarkers(0,
			        System.currentTimeMillis(), orderBy);
			markerAdapter = new MarkerListAdapter(activity, markers, overflowClickListener, selectionListener);
			listView.setAdapter(markerAdapter);
		}
	}

	/**
	 * Mirror of selectAllMarkers: clears selection on each visible marker, writes only the changed
	 * ones, and likewise needs visibleMarkers to be set.
	 */
	public void deselectAllMarkers() {
		for (MarkerBean marker : visibleMarkers) {
			boolean selected = marker.getSelected();
			if (selected) {
				marker.setSelected(false);
				markerStore.setMarkerSelected(marker.getMid(), false);
			}
		}
		markerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle bundle = null;
		if (null != data)
			bundle = data.getExtras();
		// Request 118 comes from the overflow listener, which also set clickedPosition,
		// clickedMarker and clickedMarkerId, all used below.
		if (118 == requestCode) // from the marker overflow menu
		{
			// Result 3 deletes the marker from the store by id, from the filtered list by
			// position, and from the full list by matching id, because the same marker sits at
			// different positions in the two lists.
			if (resultCode == 3) {
				markerStore.deleteMarker(clickedMarkerId);
				visibleMarkers.remove(clickedPosition);
				for (int i = 0; i < markers.size(); i++)
					if (markers.get(i).getMid() == clickedMarkerId) {
						markers.remove(i);
						break;
					}
				markerAdapter.notifyDataSetChanged();
				// When no markers remain, the list layout is hidden and the tap hint is shown in
				// its place.
				if (markers.size() < 1) {
					hintView.setVisibility(View.VISIBLE);
					hintView.setText(R.string.hint_tap_mark);
					markerListLayout.setVisibility(View.GONE);
				}
			} else if (resultCode == 4) {
				if (null == bundle)
					return;
				String newName = bundle.getString("com.example.android.chinahiking.intentExtraName_markerName");
				int newColor = bundle.getInt("com.example.android.chinahiking.intentExtraName_markerColorId");
				if ("".equals(newName))
					newName = " ";
				// Updates the bean in place so the adapter shows the change right away, then
				// persists it; the log prints what updateMarker returned.
				clickedMarker.setColor(newColor);
				clickedMarker.setTitle(newName);
				markerAdapter.notifyDataSetChanged();
				Log.d("ChinaHiking", "marker saved:" + markerStore.updateMarker(clickedMarkerId, newName, newColor));

			}
		}
	}

	@Override
	public void onClick(View v) {
		// Every button acts on the filtered list, so it is re-read from the adapter first; an
		// empty list stops every action with a snackbar.
		visibleMarkers = markerAdapter.getShownMarkers();
		if (visibleMarkers == null || visibleMarkers.size() < 1) {
			activity.showSnackbarText("Nothing to do.");
			return;
		}
		if (v.getId() == R.id.ibRemoveMarkers) {
			activity.logEvent("action_remove_markers");
			int num = countSelected();
			if (num < 1) {// Nothing selected.
				activity.showSnackbarText(getString(R.string.select_markers_first_2));
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.deleteMarkerHint);
			builder.setMessage(getString(R.string.hint_remove_markers, num));
			// Markers are removed only after the user confirms; the dialog message includes the
			// selected count.
			builder.setPositiveButton(R.string.confirm, (dialog, id) -> onConfirmRemove(dialog,id));
			builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());
			builder.create().show();
		} else if (v.getId() == R.id.ibExportMarkers) {
			activity.logEvent("action_export_markers");
			int num = countSelected();
			if (num < 1) {// Nothing selected.
				activity.showSnackbarText(getString(R.string.select_markers_first_2));
				return;
			}
			// Export is refused when AppUtils.isExpired returns true, even when markers are
			// selected.
			if (AppUtils.isExpired(activity)) {
				activity.showSnackbarWithAction(R.string.hint_expired);
				return;
			}

			exportMarkers();
		} else if (v.getId() == R.id.ibSelectAllMarkers) {
			// Example: the first press makes the count 1 (odd) and selects all; the second makes
			// it 2 and deselects. The count is not tied to the actual selection state.
			if (++selectAllToggleCount % 2 == 1) {
				activity.showSnackbarText(getString(R.string.button_select_all));
				selectAllMarkers();
			} else {
				activity.showSnackbarText(getString(R.string.button_unselect_all));
				deselectAllMarkers();
			}
		} else if (v.getId() == R.id.ibSortingMarkers) {
			showPopupMenu(v);
		} else
			return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ChinaHiking", "FMarker onCreate---");
		if (getArguments() != null) {
			getArguments().getString("param1");
			getArguments().getString("param2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		Log.d("ChinaHiking", "FMarker onCreateView---");
		View view = inflater.inflate(R.layout.fragment_marker_list, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending search-view retry so it cannot run after the fragment is destroyed.
		handler.removeMessages(12);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("ChinaHiking", "FMarker onPause---");
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Trimming makes input of only spaces act as an empty query.
		searchQuery = newText.trim();
		applySearchFilter();
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		searchQuery = query.trim();
		applySearchFilter();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("ChinaHiking", "FMarker onResume---");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ChinaHiking", "FMarker onStart---");
		// Runs here, not in onViewCreated, because activity is only assigned in onViewCreated,
		// which comes before onStart; a missing search view is then retried.
		setupSearchView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("ChinaHiking", "FMarker viewCreated---");
		// Must come first, because activity, markerStore and intent are read by refreshMarkers
		// below and by every later handler.
		activity = (MainActivity5) getActivity();
		activity.hideTabs();
		// Registers this fragment on the activity so the activity can reach it.
		activity.markerListFragment = this;
		markerStore = activity.trackDatabase;
		intent = activity.longPressRouteIntent;
		markerListLayout = view.findViewById(R.id.llMarkerList);
		listView = view.findViewById(R.id.lvMarkerList);
		hintView = view.findViewById(R.id.tvHintOfNothing);
		view.findViewById(R.id.ibSelectAllMarkers).setOnClickListener(this);
		view.findViewById(R.id.ibRemoveMarkers).setOnClickListener(this);
		view.findViewById(R.id.ibExportMarkers).setOnClickListener(this);
		view.findViewById(R.id.ibNavigateMarkers).setOnClickListener(this);
		view.findViewById(R.id.ibSortingMarkers).setOnClickListener(this);
		// The first load uses order 1, time descending, which is the same as the sort default.
		refreshMarkers(1);
	}

	/**
	 * Hands the whole of visibleMarkers to MarkerExporter, then shows a dialog with the exported
	 * count and output path that the exporter reports.
	 */
	public void exportMarkers() {
		MarkerExporter exporter = new MarkerExporter(activity, visibleMarkers);
		exporter.export();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.export);
		builder.setMessage(getString(R.string.hint_export_markers, exporter.getExportedCount(), exporter.getOutputPath()));
		builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            dialog.dismiss();
        });
		builder.create().show();
	}

	/**
	 * 
	 * @return the count of selected markers
	 */
	public int countSelected() {
		// Counts over visibleMarkers only, so selected markers hidden by the search are not
		// counted.
		int count = 0;
		for (MarkerBean marker : visibleMarkers) {
			if (marker.getSelected())
				++count;
		}
		return count;
	}

	/**
	 * This method will remove user selected markers from database.
	 */
	public void removeSelectedMarkers() {
		// Only markers in the current view are removed. The iterator's remove lets the filtered
		// list shrink while it is walked, and the same bean is then taken out of markers with
		// List.remove(Object).
		long mid;
		Iterator<MarkerBean> iter = visibleMarkers.iterator();
		while (iter.hasNext()) {
			MarkerBean marker = iter.next();
			if (marker.getSelected()) {
				mid = marker.getMid();
				markerStore.deleteMarker(mid);
				iter.remove();// remove from shown list
				markers.remove(marker);// remove from the list of all markers
			}
		}
		markerAdapter.notifyDataSetChanged();
		if (markers.size() < 1) {
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.hint_tap_mark);
			markerListLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Notified when a marker is selected or unselected in the list.
	 */
	public interface SelectionListener {
		public void onSelectionChanged(long primaryKey, boolean isSelected);
	}

}
