package com.privilia.android.chinahiking.record;

import android.content.DialogInterface;

import com.amap.api.services.geocoder.GeocodeAddress;
import com.privilia.android.chinahiking.util.LatLngConverter;

import java.util.List;

class GeocodeAddressClickListener implements DialogInterface.OnClickListener {
    final MainActivity4 activity;
    final List geocodeAddresses;

    GeocodeAddressClickListener(MainActivity4 mainActivity4, List list) {
        this.activity = mainActivity4;
        this.geocodeAddresses = list;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // which is the chosen dialog item and must index geocodeAddresses. The point is converted to a
        // map LatLng before the marker is added.
        this.activity.addMarkerAt(this.activity.lastSearchAddress, LatLngConverter.toLatLng(((GeocodeAddress) this.geocodeAddresses.get(which)).getLatLonPoint()));
        // msgHideKeyboard is posted 40 ms later instead of being handled inline.
        this.activity.uiHandler.sendEmptyMessageDelayed(MainActivity4.msgHideKeyboard, 40L);
    }
}
