/*
 * Prefixes resource paths with "/1" or "/2" and suffixes keys with "-1" or "-2"; every
 * ResourceLoader load goes through rewriteResource1.
 */
package unnamed;

public final class BundleManager {
    public static String rewriteResource1(String path) {
        return "/1" + path;
    }

    public static String rewriteResource2(String path) {
        return "/2" + path;
    }

    public static String rewriteJadParam1(String key) {
        return key + "-1";
    }

    public static String rewriteJadParam2(String key) {
        return key + "-2";
    }
}
