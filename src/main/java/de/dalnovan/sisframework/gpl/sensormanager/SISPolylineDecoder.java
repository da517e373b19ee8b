package de.dalnovan.sisframework.gpl.sensormanager;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes outlines and paths given in the encoded polyline format: each coordinate is the
 * difference to the previous one, in 1e-5 degrees, zig-zag signed and written in 5-bit groups
 * offset by 63, latitude before longitude.
 */
public class SISPolylineDecoder {

  public static List<LatLng> decode(final String encoded) {
    final List<LatLng> result = new ArrayList<LatLng>();
    final int length = encoded.length();
    int index = 0;
    int latitude = 0;
    int longitude = 0;
    while (index < length) {
      final int[] next = {index};
      latitude += nextValue(encoded, next);
      longitude += nextValue(encoded, next);
      index = next[0];
      result.add(new LatLng(latitude / 1e5, longitude / 1e5));
    }
    return result;
  }

  static List<Point> decodePolyline(final String encoded) {
    final List<Point> result = new ArrayList<Point>();
    for (final LatLng latLng : decode(encoded)) {
      result.add(new Point(latLng));
    }
    return result;
  }

  private static int nextValue(final String encoded, final int[] index) {
    int value = 0;
    int shift = 0;
    int chunk;
    do {
      chunk = encoded.charAt(index[0]++) - 63;
      value |= (chunk & 0x1f) << shift;
      shift += 5;
    } while (chunk >= 0x20 && index[0] < encoded.length());
    return (value & 1) != 0 ? ~(value >> 1) : value >> 1;
  }
}
