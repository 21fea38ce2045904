// Stand-in for maps-utils' ClusterItem: something ClusterManager places on the map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
    String getTitle();
    String getSnippet();
}
