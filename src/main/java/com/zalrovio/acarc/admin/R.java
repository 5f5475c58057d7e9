package com.zalrovio.acarc.admin;

/** Recursos mínimos referenciados por el paquete Android. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int logo_acarc = 2131165277;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131492892;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131558405;
  }
}
