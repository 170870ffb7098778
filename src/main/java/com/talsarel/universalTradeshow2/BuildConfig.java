package com.talsarel.universalTradeshow2;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.talsarel.universalTradeshow2";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 40;

  public static final String VERSION_NAME = "1.040";
}
