/*
 * Stand-in for the CAT host API (net.catcloud.plugin): the host itself is not to be had.
 * Only the members that the plug-in calls.
 */
package net.catcloud.plugin;

import java.util.Locale;

/**
 * A plug-in that adds an entry to the project setting menu.
 */
public interface ProjectSettingPlugin {

    ProjectSettingMenu getMenu(Locale locale);
}
