package plugin.repository;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Locale;

import net.catcloud.plugin.PluginBase;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

import standin.HostConfig;
import standin.HostRunner;

/**
 * Runs the plug-in as the stand-in host joins it (HostConfig, HostRunner.start), against a MariaDB database
 * of the tests' own that is made afresh for a run, with Subversion repositories made here on file://.
 */
public abstract class PluginTestSupport {

    /**
     * These five names are used to drop tables, to empty them before each test and, through their
     * count, as the number of plugin tables a start must create.
     */
    static final String[] PLUGIN_TABLES = {"plugin_tran_bug", "plugin_tran_repository_file",
            "plugin_tran_repository_revision", "plugin_mst_repository_error", "plugin_mst_repository_settings"};
    /**
     * LOG is never cleared, so it collects the log output of every test in the run.
     */
    static final StringWriter LOG = new StringWriter();
    static final AnnotationConfigApplicationContext SPRING;
    static final PluginBase PLUGIN;
    static final JdbcTemplate JDBC;

    static {
        // The server URL and the credentials come from HostConfig settings, with a local MariaDB
        // and the root user as defaults.
        String server = HostConfig.setting("cat.test.db.server", "jdbc:mariadb://127.0.0.1:3306/");
        try (Connection connection = DriverManager.getConnection(server, HostConfig.setting("cat.db.user", "root"),
                HostConfig.setting("cat.db.password", ""))) {
            // The database is dropped and created again, so each run starts from an empty schema.
            // Any failure becomes an IllegalStateException that stops class initialisation and
            // fails every test.
            connection.createStatement().execute("DROP DATABASE IF EXISTS catsvn_test");
            connection.createStatement().execute("CREATE DATABASE catsvn_test");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The database URL is set as a system property before the context is built.
        System.setProperty("cat.db.url", server + "catsvn_test");
        SPRING = new AnnotationConfigApplicationContext(HostConfig.class);
        // The appender is added before the plug-in starts, so the init log line is captured in
        // LOG.
        Logger.getLogger("CAT").addAppender(new WriterAppender(new SimpleLayout(), LOG));
        PLUGIN = HostRunner.start(SPRING, "0.0.0");
        JDBC = new JdbcTemplate(SPRING.getBean("dataSourceCust", javax.sql.DataSource.class));
    }

    @TempDir
    Path tmp;

    @BeforeEach
    void emptyTables() {
        // Rows are deleted but the tables are kept, because the plug-in created them once at
        // startup.
        for (String table : PLUGIN_TABLES) {
            JDBC.update("DELETE FROM " + table);
        }
        // tran_bug holds the bugs added by addBug, so it is emptied too.
        JDBC.update("DELETE FROM tran_bug");
    }

    /** Calls an action as the host does; the response holds the action's answer as its body. */
    static MockHttpServletResponse call(String action, Locale locale, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/plugin/CATSVNPlugin/" + action);
        // params are name and value pairs; an odd count throws when the last name has no value.
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The action's returned text is written after the action runs, so any status the action
        // set on the response stays in place.
        String body = PLUGIN.action(HostRunner.context(PLUGIN, request, response, action, locale));
        response.getWriter().write(body);
        return response;
    }

    static String body(String action, String... params) throws Exception {
        return call(action, Locale.ENGLISH, params).getContentAsString();
    }

    /** Saves the setting of project 1 (key PRJ) and, when it is on, waits for the background sync to end. */
    static String saveSetting(String enable, String url, String password) throws Exception {
        // sync_date is cleared and the errors are deleted first, so the wait below sees only the
        // outcome of this save's sync.
        JDBC.update("UPDATE plugin_mst_repository_settings SET sync_date = NULL");
        JDBC.update("DELETE FROM plugin_mst_repository_error");
        String answer = body("saveSetting", "projectId", "1", "projectKey", "PRJ", "scmEnable", enable, "repoType", "1",
                "scmRepoPath", url, "scmUname", "alice", "scmPass", password, "scmPivateKey", "key",
                "scmPassPhrase", "phrase", "portNumber", "");
        // The loop polls up to 300 times, 100 ms apart, which is about 30 seconds. It stops as
        // soon as a settings row has a sync_date or any error row exists. With enable 0 it does
        // not run at all.
        for (int i = 0; "1".equals(enable) && i < 300; i++) {
            if (JDBC.queryForObject("SELECT (SELECT count(*) FROM plugin_mst_repository_settings WHERE sync_date IS NOT NULL)"
                    + " + (SELECT count(*) FROM plugin_mst_repository_error)", Integer.class) > 0) {
                return answer;
            }
            Thread.sleep(100);
        }
        // The method gets here with enable 1 only when the wait timed out, and then the assertion
        // fails the test.
        assertTrue("0".equals(enable), "the background sync did not end");
        return answer;
    }

    static void addBug(int bugId, int alias) {
        // Every bug belongs to project 1; alias is the number that commit messages name after
        // PRJ-.
        JDBC.update("INSERT INTO tran_bug (bug_id, project_id, alias_bug_id) VALUES (?, 1, ?)", bugId, alias);
    }

    static int count(String sql, Object... args) {
        return JDBC.queryForObject(sql, Integer.class, args);
    }

    String newRepository() throws Exception {
        return newRepository("repo");
    }

    String newRepository(String name) throws Exception {
        return SVNRepositoryFactory.createLocalRepository(tmp.resolve(name).toFile(), true, false).toString();
    }

    /** One commit that adds or updates a file at the root with the content given, or deletes it when content is null. */
    static void commit(String url, String message, String file, String content, String mimeType) throws Exception {
        commit(url, message, file, content == null ? null : content.getBytes("UTF-8"), mimeType);
    }

    static void commit(String url, String message, String file, byte[] content, String mimeType) throws Exception {
        FSRepositoryFactory.setup();
        SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
        try {
            // Checks HEAD (-1) to choose between opening an existing file and adding a new one.
            boolean exists = repository.checkPath(file, -1) == SVNNodeKind.FILE;
            ISVNEditor editor = repository.getCommitEditor(message, null);
            editor.openRoot(-1);
            if (content == null) {
                editor.deleteEntry(file, -1);
            } else {
                if (exists) {
                    editor.openFile(file, -1);
                } else {
                    editor.addFile(file, null, -1);
                }
                if (mimeType != null) {
                    editor.changeFileProperty(file, "svn:mime-type", SVNPropertyValue.create(mimeType));
                }
                // The full content is sent as a delta against no base. sendDelta returns the
                // checksum of the new text, which closeFile needs.
                editor.applyTextDelta(file, null);
                String checksum = new SVNDeltaGenerator().sendDelta(file, new ByteArrayInputStream(content), editor, true);
                editor.closeFile(file, checksum);
            }
            editor.closeDir();
            editor.closeEdit();
        } finally {
            // The session is closed in finally, so a failed commit does not leave it open.
            repository.closeSession();
        }
    }
}
