package dev.dralazo.cyto;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.dralazo.cyto.stage";
  public static final String BUILD_TYPE = "stage";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.2.0";
  public static final String CYTO_API_URL = "https://api.service.example";
  public static final String CYTO_WEB_URL = "https://web.service.example";
}
