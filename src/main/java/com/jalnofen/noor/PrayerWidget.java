/*
 * Ties this widget class to the key "prayer" returned by type(), on NoorWidgets.Base.
 */
package com.jalnofen.noor;

public class PrayerWidget extends NoorWidgets.Base { @Override String type(){return "prayer";} }
