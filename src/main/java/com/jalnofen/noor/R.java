package com.jalnofen.noor;

public final class R {
  public static final class drawable {
    public static final int ic_stat = 0x7f020000;
    public static final int widget_pill = 0x7f020006, widget_tile = 0x7f02000b, widget_glass = 0x7f020001;
    public static final int widget_pill_dark = 0x7f020007, widget_glass_dark = 0x7f020002;
    public static final int widget_pill_sepia = 0x7f02000a, widget_glass_sepia = 0x7f020005;
    public static final int widget_pill_green = 0x7f020008, widget_glass_green = 0x7f020003;
    public static final int widget_pill_light = 0x7f020009, widget_glass_light = 0x7f020004;
  }
  public static final class color { public static final int ic_launcher_background = 0x7f010000; }
  public static final class string { public static final int app_name=0x7f060000, w_prayer=0x7f060004, w_ayah=0x7f060001, w_dhikr=0x7f060003, w_calendar=0x7f060002; }
  public static final class id {
    public static final int w_root = 0x7f030004, w_top = 0x7f030007, w_title = 0x7f030006, w_open = 0x7f030003;
    public static final int w_body = 0x7f030000, w_img = 0x7f030002, w_cd = 0x7f030001, w_tiles = 0x7f030005;
  }
  public static final class layout { public static final int widget_prayer = 0x7f040001, widget_verse = 0x7f040002, widget_calendar = 0x7f040000; }
  public static final class mipmap { public static final int ic_launcher = 0x7f050000, ic_launcher_foreground = 0x7f050001; }
  public static final class xml { public static final int widget_prayer = 0x7f070003, widget_ayah = 0x7f070000, widget_dhikr = 0x7f070002, widget_calendar = 0x7f070001; }
}
