package com.bririvik.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bririvik.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "0.7.2";
  public static final String SUPABASE_ANON_KEY = "${supabase.anon.key}";
  public static final String SUPABASE_URL = "${supabase.url}";
}
