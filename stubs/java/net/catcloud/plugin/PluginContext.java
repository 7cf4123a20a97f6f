/*
 * Stand-in for the CAT host API (net.catcloud.plugin): the host itself is not to be had.
 * Only the members that the plug-in calls.
 */
package net.catcloud.plugin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * What the host hands a plug-in for one call: the request and response, the action and the plug-in's own facts.
 */
public class PluginContext {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String action;
    private final Locale locale;
    private final String pluginContextPath;
    private final LoginUser loginUser;
    private final String pluginName;
    private final String pluginVersion;

    public PluginContext(HttpServletRequest request, HttpServletResponse response, String action, Locale locale,
            String pluginContextPath, LoginUser loginUser, String pluginName, String pluginVersion) {
        this.request = request;
        this.response = response;
        this.action = action;
        this.locale = locale;
        this.pluginContextPath = pluginContextPath;
        this.loginUser = loginUser;
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
    public HttpServletResponse getResponse() {
        return response;
    }
    public String getAction() {
        return action;
    }
    public Locale getLocale() {
        return locale;
    }
    public String getPluginContextPath() {
        return pluginContextPath;
    }
    public LoginUser getLoginUser() {
        return loginUser;
    }
    public String getPluginName() {
        return pluginName;
    }
    public String getPluginVersion() {
        return pluginVersion;
    }

    /**
     * The context's plain facts as JSON, for a page's scripts.
     */
    public String toJson() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("pluginName", pluginName);
        json.put("pluginVersion", pluginVersion);
        json.put("pluginContextPath", pluginContextPath);
        json.put("action", action);
        json.put("locale", locale == null ? null : locale.toLanguageTag());
        json.put("userId", loginUser == null ? null : loginUser.getUserId());
        try {
            return new ObjectMapper().writeValueAsString(json);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
