/*
 * Declares a single callback that is handed a location as an Android Address.
 */
package com.bririvel.xyz.ad.model;

import android.location.Address;

public interface AMapLocationListener {
    void onLocationChanged(Address location);
}
