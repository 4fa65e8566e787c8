package com.miritec.hub.mobile;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int ic_launcher_background=0x7f050038;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background=0x7f070085;
    public static int ic_launcher_foreground=0x7f070086;
    public static int ic_pf_heart=0x7f070110;
    public static int ic_pf_heart_filled=0x7f070111;
    public static int ic_pf_shuffle=0x7f070112;
    public static int ic_pf_shuffle_on=0x7f070113;
    public static int pf_icon_background=0x7f070148;
    public static int splash=0x7f070149;
  }
  public static final class id {
    private id() {}
    public static int webview=0x7f080101;
  }
  public static final class layout {
    private layout() {}
    public static int activity_main=0x7f0b001c;
    public static int bridge_layout_main=0x7f0b001d;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_foreground=0x7f0c0001;
    public static int ic_launcher_round=0x7f0c0002;
  }
  public static final class string {
    private string() {}
    public static int app_name=0x7f0d001c;
    public static int custom_url_scheme=0x7f0d0024;
    public static int package_name=0x7f0d0048;
    public static int title_activity_main=0x7f0d004b;
  }
  public static final class style {
    private style() {}
    public static int AppTheme=0x7f0e0005;
    public static int AppTheme_NoActionBar=0x7f0e0006;
    public static int AppTheme_NoActionBarLaunch=0x7f0e0007;
  }
  public static final class xml {
    private xml() {}
    public static int config=0x7f100000;
    public static int file_paths=0x7f100001;
  }
}
