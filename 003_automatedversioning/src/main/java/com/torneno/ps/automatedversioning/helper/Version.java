package com.torneno.ps.automatedversioning.helper;

/**
 * A dotted version number such as 16.2.0.0, compared number by number from the left; a missing
 * part counts as 0, so 16.2 equals 16.2.0.0.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    /**
     * @param version dotted numbers, e.g. "20.4.310.0"
     * @throws IllegalArgumentException when a part is not a number
     */
    public Version(String version) {
        String[] texts = version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            try {
                parts[i] = Integer.parseInt(texts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a dotted version number: " + version, e);
            }
        }
    }

    /**
     * Parses the version, or the fallback when the version is blank.
     */
    public static Version parse(String version, String fallback) {
        return new Version(version == null || version.trim().isEmpty() ? fallback : version);
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

}
