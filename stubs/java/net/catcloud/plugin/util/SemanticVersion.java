/*
 * Stand-in for the CAT host API (net.catcloud.plugin): the host itself is not to be had.
 * Only the members that the plug-in calls.
 */
package net.catcloud.plugin.util;

/**
 * A version of the form major.minor.patch; missing parts count as 0.
 */
public class SemanticVersion {
    private final int major;
    private final int minor;
    private final int patch;

    public SemanticVersion(String version) {
        String[] parts = version.trim().split("\\.");
        if (parts.length > 3) {
            throw new IllegalArgumentException("Not a semantic version: " + version);
        }
        int[] numbers = new int[3];
        for (int i = 0; i < parts.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a semantic version: " + version, e);
            }
        }
        this.major = numbers[0];
        this.minor = numbers[1];
        this.patch = numbers[2];
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
