package ai.dorvevan.hermesvoice;

/**
 * Automatic build configuration.
 * This class is automatically generated and should not be edited manually.
 */
public final class BuildConfig {
    // Application ID
    public static final String APPLICATION_ID = "ai.dorvevan.hermesvoice";

    // Version Name
    public static final String VERSION_NAME = "4.41";

    // Version Code
    public static final int VERSION_CODE = 165;

    // Debug Build
    public static final boolean DEBUG = false;

    // Build Type
    public static final String BUILD_TYPE = "release";
}
