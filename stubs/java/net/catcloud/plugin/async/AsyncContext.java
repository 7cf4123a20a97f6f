/*
 * Stand-in for the CAT host API (net.catcloud.plugin): the host itself is not to be had.
 * Only the members that the plug-in calls.
 */
package net.catcloud.plugin.async;

/**
 * Carries a request's host context over to a background thread.
 */
public interface AsyncContext {

    /**
     * Called first on the background thread.
     */
    void initializeAsync();
}
