package io.moj.mobile.android.motion;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.moj.mobile.android.motion.bell";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bell";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.16.0.39";
}
