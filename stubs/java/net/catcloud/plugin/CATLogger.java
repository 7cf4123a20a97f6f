/*
 * Stand-in for the CAT host API (net.catcloud.plugin): the host itself is not to be had.
 * Only the members that the plug-in calls.
 */
package net.catcloud.plugin;

import org.apache.log4j.Logger;

/**
 * The host's logger, handed to plug-ins.
 */
public interface CATLogger {

    Logger getLogger();
}
