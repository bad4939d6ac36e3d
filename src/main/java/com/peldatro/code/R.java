package com.peldatro.code;

/** Application assets. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f060044;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_bg_service_small = 0x7f0800a9;
    public static int ic_launcher_background = 0x7f0800b0;
    public static int ic_launcher_foreground = 0x7f0800b1;
    public static int launch_background = 0x7f0800bc;
    public static int notification = 0x7f0800bd;
    public static int stat_notify_vps = 0x7f0800cc;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_nointernet = 0x7f0e0001;
    public static int record_smiling_face = 0x7f0e0002;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 0x7f1200cb;
    public static int NormalTheme = 0x7f1200cc;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f140000;
  }
}
