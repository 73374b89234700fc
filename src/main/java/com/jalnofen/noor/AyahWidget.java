/*
 * Ties this widget class to the key "ayah" returned by type(), on NoorWidgets.Base.
 */
package com.jalnofen.noor;

public class AyahWidget extends NoorWidgets.Base { @Override String type(){return "ayah";} }
