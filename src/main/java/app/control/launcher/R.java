package app.control.launcher;

public final class R {
  public static final class string { public static final int app_name = 0x7f040000; }
  public static final class color {
    public static final int bg = 0x7f010002;
    public static final int surface = 0x7f010005;
    public static final int surface2 = 0x7f010006;
    public static final int accent = 0x7f010000;
    public static final int accentDark = 0x7f010001;
    public static final int text = 0x7f010007;
    public static final int textDim = 0x7f010008;
    public static final int line = 0x7f010004;
    public static final int danger = 0x7f010003;
  }
  public static final class drawable {
    public static final int ic_launcher_bg = 0x7f020000;
    public static final int ic_launcher_fg = 0x7f020001;
  }
  public static final class mipmap {
    public static final int ic_launcher = 0x7f030000;
  }
  public static final class xml {
    public static final int device_admin = 0x7f060000;
  }
  public static final class style {
    public static final int AppTheme = 0x7f050001;
    public static final int AccentButton = 0x7f050000;
    public static final int QuietButton = 0x7f050003;
    public static final int BodyText = 0x7f050002;
    public static final int SectionTitle = 0x7f050004;
  }
}
