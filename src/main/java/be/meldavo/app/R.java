package be.meldavo.app;

public final class R {
  private R() { }

  public static final class drawable {
    public static int ic_notification = 2131165298;
    public static int numi_floating = 2131165312;
    public static int numi_icon = 2131165313;
    public static int numi_wordmark_dark = 2131165314;
    public static int numi_wordmark_light = 2131165315;

    private drawable() { }
  }

  public static final class style {
    public static int Theme_NUMi = 2131624206;

    private style() { }
  }

  public static final class xml {
    public static int file_paths = 2131755008;

    private xml() { }
  }
}
