/*
 * Stand-in for the CAT host API (net.catcloud.plugin): the host itself is not to be had.
 * Only the members that the plug-in calls.
 */
package net.catcloud.plugin;

/**
 * An entry of the project setting menu.
 */
public class ProjectSettingMenu {
    private String title;
    private String description;

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
}
