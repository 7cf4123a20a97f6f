/*
 * Stand-in for the CAT host API (net.catcloud.plugin): the host itself is not to be had.
 * Only the members that the plug-in calls.
 */
package net.catcloud.plugin;

/**
 * Base class of every plug-in the host loads.
 */
public abstract class PluginBase {

    /**
     * Called once by the host after the plug-in is created.
     */
    public abstract void init(PluginContext context);

    /**
     * Handles a request to one of the plug-in's actions; the result is written as the response body.
     */
    public abstract String action(PluginContext context) throws Exception;
}
