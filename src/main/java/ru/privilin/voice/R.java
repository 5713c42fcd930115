package ru.privilin.voice;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 0x7F060032;
    public static int iconBackground = 0x7F060075;
    public static int splashscreen_background = 0x7F0603C0;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7F0800FB;
    public static int rn_edit_text_material = 0x7F0801A0;
    public static int splashscreen_logo = 0x7F0801A1;
    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7F0B0048;
    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7F0F0000;
    public static int ic_launcher_background = 0x7F0F0001;
    public static int ic_launcher_foreground = 0x7F0F0002;
    public static int ic_launcher_monochrome = 0x7F0F0003;
    public static int ic_launcher_round = 0x7F0F0004;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7F12001D;
    public static int react_native_dev_server_ip = 0x7F120142;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7F13000D;
    public static int Theme_App_SplashScreen = 0x7F13027F;
    private style() {}
  }
}
