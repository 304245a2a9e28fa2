package com.melmevan.translator;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melmevan.translator";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final long GEMMA_MODEL_BYTES = 2588147712L;
  public static final String GEMMA_MODEL_URL = "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm";
  public static final String ADMOB_APP_OPEN_UNIT = "ca-app-pub-0000000000000000/0000000000";
  public static final String ADMOB_BANNER_UNIT = "ca-app-pub-0000000000000000/1111111111";
  public static final String BACKEND_BASE_URL = "https://api.app-backend.example:3001/";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
}
