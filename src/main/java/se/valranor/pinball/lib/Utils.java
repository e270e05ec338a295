package se.valranor.pinball.lib;

public class Utils {

    /**
     * Reads count numbers from a comma-separated string; missing ones, or all when the string is
     * null, are 0.
     */
    public static long[] parseLongArray(String string, int count) {
        long[] values = new long[count];
        if (string != null) {
            String[] parts = string.split(",");
            for (int i = 0; i < count && i < parts.length; i++) {
                values[i] = Long.parseLong(parts[i].trim());
            }
        }
        return values;
    }
}
