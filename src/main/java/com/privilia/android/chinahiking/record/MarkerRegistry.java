package com.privilia.android.chinahiking.record;

import com.amap.api.maps.model.Marker;

import java.util.HashMap;
import java.util.Set;

/**
 * Keeps a two-way mapping between map Marker objects and their database ids.
 */
public class MarkerRegistry {

  /**
   * The maps are static, so every registry instance shares them. The constructor creates them only
   * once, and clear() empties them for everyone.
   */
  private static HashMap<Marker, Long> markerIds;
  private static HashMap<Long, Marker> markerById;

  MarkerRegistry() {
    if (markerIds == null) {
      markerIds = new HashMap<Marker, Long>();
    }
    if (markerById == null) {
      markerById = new HashMap<Long, Marker>();
    }
  }

  /**
   * Gets the database ID for a Marker.
   * @param marker Marker to look for
   * @return Database ID if found; -1 if not found or if marker is null.
   */
  public long getMarkerId(Marker marker) {
    if (markerIds.get(marker) == null) {
      return -1;
    }
    return markerIds.get(marker).longValue();
  }

  public Marker getMarker(long id) {
    return markerById.get(id);
  }

  public void clear() {
    if (markerIds != null) {
      markerIds.clear();
    }
    if (markerById != null) {
      markerById.clear();
    }
  }

  public void register(Marker marker, long id) {
    markerIds.put(marker, id);
    markerById.put(id, marker);
  }

  /**
   * keySet is a live view of the map, so later register or clear calls change what callers hold.
   */
  public Set<Marker> getMarkers() {
    if (markerIds == null) {
      return null;
    }
    return markerIds.keySet();
  }

  public void unregister(Marker marker, long id) {
    if (markerIds != null) {
      markerIds.remove(marker);
    }
    if (markerById != null) {
      markerById.remove(id);
    }
  }
}
