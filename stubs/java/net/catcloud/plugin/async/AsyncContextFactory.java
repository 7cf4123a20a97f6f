/*
 * Stand-in for the CAT host API (net.catcloud.plugin): the host itself is not to be had.
 * Only the members that the plug-in calls.
 */
package net.catcloud.plugin.async;

import net.catcloud.plugin.PluginContext;

/**
 * Creates the async context of a request.
 */
public interface AsyncContextFactory {

    AsyncContext create(PluginContext context);
}
