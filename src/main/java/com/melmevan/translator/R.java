package com.melmevan.translator;

public final class R {
  private R() { }

  public static final class color {
    private color() { }

    public static int bg_deep = 2131034145;
    public static int cyan = 2131034171;
    public static int ic_launcher_background = 2131034182;
    public static int ic_launcher_bg = 2131034183;
    public static int primary = 2131034198;
    public static int splash_bg = 2131034213;
    public static int white = 2131034224;
  }

  public static final class drawable {
    private drawable() { }

    public static int brand_logo = 2131165266;
    public static int brand_mascot = 2131165267;
    public static int ic_facebook = 2131165305;
    public static int ic_launcher_foreground = 2131165306;
    public static int splash_icon_transparent = 2131165326;
  }

  public static final class font {
    private font() { }

    public static int noto_sans_thai = 2131230720;
  }

  public static final class mipmap {
    private mipmap() { }

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;
  }

  public static final class string {
    private string() { }

    public static int app_name = 2131689502;
    public static int notif_capturing = 2131689601;
    public static int notif_channel_overlay = 2131689602;
    public static int overlay_start = 2131689614;
    public static int overlay_stop = 2131689615;
    public static int tab_home = 2131689633;
    public static int tab_settings = 2131689634;
  }

  public static final class style {
    private style() { }

    public static int Theme_MelmeVan = 2131755291;
    public static int Theme_MelmeVan_Splash = 2131755292;
  }

  public static final class xml {
    private xml() { }

    public static int backup_rules = 2131886080;
    public static int data_extraction_rules = 2131886081;
  }
}
