package dk.zenvotix.tv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "dk.zenvotix.tv";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.4.5";
}
