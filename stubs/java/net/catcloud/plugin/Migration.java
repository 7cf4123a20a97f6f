/*
 * Stand-in for the CAT host API (net.catcloud.plugin): the host itself is not to be had.
 * Only the members that the plug-in calls.
 */
package net.catcloud.plugin;

/**
 * A plug-in that migrates its data when the host installs a newer version of it.
 */
public interface Migration {

    boolean needMigration(PluginContext context, String previousVersion);

    void doMigration(PluginContext context, String previousVersion);
}
