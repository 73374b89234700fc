package com.jalnofen.noor;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder here: every Geocoder answers with the addresses a test puts in places. */
@Implements(Geocoder.class)
public class GeocoderShadow {
  static final List<Address> places = new ArrayList<>();

  @Implementation protected List<Address> getFromLocation(double lat, double lon, int max) {
    return new ArrayList<>(places);
  }
}
