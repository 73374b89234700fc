/*
 * Ties this widget class to the key "calendar" returned by type(), on NoorWidgets.Base.
 */
package com.jalnofen.noor;

public class CalendarWidget extends NoorWidgets.Base { @Override String type(){return "calendar";} }
