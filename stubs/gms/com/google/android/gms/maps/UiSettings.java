// Stand-in for Google Maps (a renderer, not rebuilt): the map's controls. The stand-in draws no
// controls, so it only keeps the switches.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * All start false here, while Google Maps starts gestures, compass and my-location button on.
     */
    public boolean zoomControls, allGestures, compass, myLocationButton;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
