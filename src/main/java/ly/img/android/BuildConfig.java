package ly.img.android;

@SuppressWarnings("ConstantConditions")
public final class BuildConfig {

    public static final boolean DEBUG = false;
    @Deprecated
    public static final String APPLICATION_ID = "ly.img.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final String VERSION_NAME = "9.0.0";
    public static final int VERSION_CODE = 9000000;

    public static final String LIBRARY_PACKAGE_NAME = "ly.img.android";
}
