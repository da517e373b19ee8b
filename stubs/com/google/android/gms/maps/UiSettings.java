/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps, which needs
 * Google's app and servers that no machine here has). The stand-in map draws no buttons.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        // No button is drawn.
    }
}
