package art.lazying.weblog;

/**
 * Compile-time build information.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "art.lazying.weblog";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.0";
    public static final int VERSION_CODE = 4;
}
