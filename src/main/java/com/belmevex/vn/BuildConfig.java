package com.belmevex.vn;

public final class BuildConfig {
   public static final String APPLICATION_ID = "com.bear.jonney.personal.th";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = Boolean.parseBoolean("false");
   public static final String FLAVOR = "th";
   public static final int VERSION_CODE = 55;
   public static final String VERSION_NAME = "2.6.1";

   public BuildConfig() {
   }
}
