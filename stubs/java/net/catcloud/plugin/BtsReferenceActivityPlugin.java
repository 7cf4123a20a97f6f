/*
 * Stand-in for the CAT host API (net.catcloud.plugin): the host itself is not to be had.
 * Only the members that the plug-in calls.
 */
package net.catcloud.plugin;

import java.util.Locale;

/**
 * A plug-in that adds a tab to the bug page.
 */
public interface BtsReferenceActivityPlugin {

    String getTabName(Locale locale);

    boolean isHiddenTab(int projectId, int processId);
}
