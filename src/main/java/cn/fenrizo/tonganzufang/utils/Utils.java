package cn.fenrizo.tonganzufang.utils;

public class Utils {
    /**
     * True when newVersion is later than oldVersion; dot-separated parts are compared as numbers.
     */
    public static boolean compareVersions(String newVersion, String oldVersion) {
        String[] a = newVersion.split("\\.");
        String[] b = oldVersion.split("\\.");
        // Missing parts count as 0, so "1.2" against "1.2.0" is false, and "1.10" beats "1.9". A
        // part that is not a number throws NumberFormatException.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
