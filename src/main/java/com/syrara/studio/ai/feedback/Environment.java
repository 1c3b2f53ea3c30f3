/*
 * The versions and names a feedback report may carry: what the dialog passes in plus the Java
 * version and the operating system, read from system properties. text() lays them out one per
 * line for the preview and the issue body. Nothing here reads a path, a URL, a user name or a key.
 */
package com.syrara.studio.ai.feedback;

/** Versions and names only, shown under "Include these details" and sent with the report. */
public record Environment(String plugin, String studio, String provider, String model, String dataWeave,
                          String java, String os) {

    /** Adds the Java version and the operating system to what the dialog knows. */
    public static Environment of(String plugin, String studio, String provider, String model, String dataWeave) {
        String os = System.getProperty("os.name", "") + " " + System.getProperty("os.version", "")
                + " (" + System.getProperty("os.arch", "") + ")";
        return new Environment(plugin, studio, provider, model, dataWeave,
                System.getProperty("java.version", "") + " (" + System.getProperty("java.vendor", "") + ")",
                os.strip());
    }

    /** One "Name: value" line each, in a fixed order. */
    public String text() {
        return "SyraRa Studio AI: " + plugin
                + "\nStudio: " + studio
                + "\nProvider: " + provider
                + "\nModel: " + model
                + "\nDataWeave CLI: " + dataWeave
                + "\nJava: " + java
                + "\nOS: " + os;
    }
}
