/*
 * Stand-in for the CAT host API (net.catcloud.plugin): the host itself is not to be had.
 * Only the members that the plug-in calls.
 */
package net.catcloud.plugin;

/**
 * The user signed in to the host.
 */
public class LoginUser {
    private final Integer userId;

    public LoginUser(Integer userId) {
        this.userId = userId;
    }
    public Integer getUserId() {
        return userId;
    }
}
