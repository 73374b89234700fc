/*
 * Ties this widget class to the key "dhikr" returned by type(), on NoorWidgets.Base.
 */
package com.jalnofen.noor;

public class DhikrWidget extends NoorWidgets.Base { @Override String type(){return "dhikr";} }
