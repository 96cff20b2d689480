package com.galtetra.app.android;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int logo_bravas = 2131230808;

    public static int logo_bravi = 2131230809;

    public static int logo_bravi_claro = 2131230810;

    public static int muneca_bravas = 2131230811;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
  }

  public static final class style {
    private style() {}

    public static int Theme_Bravas = 2131755054;
  }
}
