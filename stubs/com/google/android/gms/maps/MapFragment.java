/*
 * Stand-in for com.google.android.gms.maps.MapFragment (Google Play services maps, which needs
 * Google's app and servers that no machine here has). The app only names the class.
 */
package com.google.android.gms.maps;

public class MapFragment extends android.app.Fragment {
}
