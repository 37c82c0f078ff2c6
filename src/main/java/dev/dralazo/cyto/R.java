package dev.dralazo.cyto;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int cyto_icon_background = 2130903055;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131034139;

    public static int ic_launcher_monochrome = 2131034140;
  }

  public static final class font {
    private font() {}

    public static int instrument_sans_medium = 2131099648;

    public static int instrument_sans_regular = 2131099649;

    public static int instrument_sans_semibold = 2131099650;

    public static int sora_bold = 2131099651;

    public static int sora_semibold = 2131099652;

    public static int spline_sans_mono_medium = 2131099653;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;

    public static int ic_launcher_round = 2131361793;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131427331;
  }
}
