/*
 * Stand-in for the CAT host: creates the plug-in in a Spring context, starts and migrates it, and serves
 * its actions over HTTP beside two plain host pages (project, bug). The real host is not to be had.
 */
package standin;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.catcloud.plugin.BtsReferenceActivityPlugin;
import net.catcloud.plugin.LoginUser;
import net.catcloud.plugin.Migration;
import net.catcloud.plugin.PluginBase;
import net.catcloud.plugin.PluginContext;
import net.catcloud.plugin.ProjectSettingMenu;
import net.catcloud.plugin.ProjectSettingPlugin;
import net.catcloud.plugin.annotation.CATPlugin;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Main class of the stand-in host.
 */
public class HostRunner {

    /** The one user the stand-in host signs in. */
    private static final LoginUser LOGIN_USER = new LoginUser(1);

    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(HostConfig.class);
        PluginBase plugin = start(spring, HostConfig.setting("cat.previous.version", "0.0.0"));
        int port = Integer.parseInt(HostConfig.setting("cat.http.port", "8080"));
        Server server = new Server(port);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new HostServlet(plugin, spring.getBean("dataSourceCust", DataSource.class))), "/*");
        server.setHandler(handler);
        server.start();
        System.out.println("Stand-in CAT host on http://localhost:" + port + "/project?projectId=1&projectKey=PRJ");
        server.join();
    }

    /**
     * Does what the host does on loading: creates its own tran_bug table when absent, finds the plug-in,
     * calls init and, when the plug-in asks for it, doMigration.
     */
    public static PluginBase start(ApplicationContext spring, String previousVersion) {
        new ResourceDatabasePopulator(new ClassPathResource("tran_bug.sql"))
                .execute(spring.getBean("dataSourceCust", DataSource.class));
        PluginBase plugin = (PluginBase) spring.getBeansWithAnnotation(CATPlugin.class).values().iterator().next();
        PluginContext context = context(plugin, null, null, null, Locale.getDefault());
        plugin.init(context);
        if (plugin instanceof Migration && ((Migration) plugin).needMigration(context, previousVersion)) {
            ((Migration) plugin).doMigration(context, previousVersion);
        }
        return plugin;
    }

    /**
     * The context the host hands the plug-in for one call.
     */
    public static PluginContext context(PluginBase plugin, HttpServletRequest request, HttpServletResponse response,
            String action, Locale locale) {
        CATPlugin info = AnnotationUtils.findAnnotation(plugin.getClass(), CATPlugin.class);
        return new PluginContext(request, response, action, locale, "/plugin/" + info.name(), LOGIN_USER,
                info.name(), info.version());
    }

    /**
     * The request's locale, or the one a lang parameter names.
     */
    static Locale locale(HttpServletRequest request) {
        String lang = request.getParameter("lang");
        return lang == null || lang.isEmpty() ? request.getLocale() : Locale.forLanguageTag(lang.replace('_', '-'));
    }

    /**
     * Hands /plugin/NAME/ACTION to the plug-in's action, and serves the project and bug pages.
     */
    static class HostServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final PluginBase plugin;
        private final JdbcTemplate jdbcTemplate;
        private final String pluginPath;

        HostServlet(PluginBase plugin, DataSource dataSource) {
            this.plugin = plugin;
            this.jdbcTemplate = new JdbcTemplate(dataSource);
            this.pluginPath = context(plugin, null, null, null, null).getPluginContextPath();
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getRequestURI();
            Locale locale = locale(request);
            String body;
            if (path.startsWith(pluginPath + "/")) {
                try {
                    body = plugin.action(context(plugin, request, response, path.substring(pluginPath.length() + 1), locale));
                } catch (Exception e) {
                    e.printStackTrace();
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    response.setContentType("text/plain; charset=UTF-8");
                    body = String.valueOf(e);
                }
            } else if ("/project".equals(path)) {
                body = projectPage(request, response, locale);
            } else if ("/bug".equals(path)) {
                body = bugPage(request, response, locale);
            } else {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                response.setContentType("text/plain; charset=UTF-8");
                body = "Not found: " + path;
            }
            response.getWriter().write(body == null ? "" : body);
        }

        private String projectPage(HttpServletRequest request, HttpServletResponse response, Locale locale) {
            String projectId = request.getParameter("projectId");
            String projectKey = request.getParameter("projectKey");
            ProjectSettingMenu menu = ((ProjectSettingPlugin) plugin).getMenu(locale);
            response.setContentType("text/html; charset=UTF-8");
            return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Project " + projectKey + "</title></head><body>"
                    + "<h1>Project " + projectKey + "</h1><h2>Project settings</h2><ul><li><a href=\"" + pluginPath
                    + "/jspHandler?projectId=" + projectId + "&projectKey=" + projectKey + lang(request) + "\">"
                    + menu.getTitle() + "</a><br>" + menu.getDescription() + "</li></ul></body></html>";
        }

        private String bugPage(HttpServletRequest request, HttpServletResponse response, Locale locale) {
            int projectId = Integer.parseInt(request.getParameter("projectId"));
            int bugId = Integer.parseInt(request.getParameter("bugId"));
            String projectKey = request.getParameter("projectKey");
            List<Integer> alias = jdbcTemplate.queryForList(
                    "select alias_bug_id from tran_bug where bug_id = ? and project_id = ?", Integer.class, bugId, projectId);
            if (alias.isEmpty()) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                response.setContentType("text/plain; charset=UTF-8");
                return "No bug " + bugId + " in project " + projectId;
            }
            String bugKey = projectKey + "-" + alias.get(0);
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                    .append(bugKey).append("</title></head><body><h1>").append(bugKey).append("</h1>")
                    .append("<p><a href=\"/project?projectId=").append(projectId).append("&projectKey=").append(projectKey)
                    .append(lang(request)).append("\">Project ").append(projectKey).append("</a></p>");
            BtsReferenceActivityPlugin tab = (BtsReferenceActivityPlugin) plugin;
            if (!tab.isHiddenTab(projectId, 0)) {
                html.append("<h2>").append(tab.getTabName(locale)).append("</h2>")
                        .append("<iframe style=\"width:100%;height:600px;border:1px solid #ccc\" src=\"").append(pluginPath)
                        .append("/initView?projectId=").append(projectId).append("&bugId=").append(bugId)
                        .append("&bts_id=").append(bugKey).append(":").append(lang(request)).append("\"></iframe>");
            }
            response.setContentType("text/html; charset=UTF-8");
            return html.append("</body></html>").toString();
        }

        private static String lang(HttpServletRequest request) {
            String lang = request.getParameter("lang");
            return lang == null ? "" : "&lang=" + lang;
        }
    }
}
