package plugin.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.Map;

import net.catcloud.plugin.BtsReferenceActivityPlugin;
import net.catcloud.plugin.ProjectSettingMenu;
import net.catcloud.plugin.ProjectSettingPlugin;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import standin.HostRunner;

/**
 * One test for each job of the plug-in, called as the stand-in host calls it.
 */
class CATSVNPluginJobsTest extends PluginTestSupport {

    @Test
    void startAndMigrationCreateTheTablesOnceAndLogInit() {
        // Drops all five plugin tables, so the start below has to create every one of them again.
        for (String table : PLUGIN_TABLES) {
            JDBC.execute("DROP TABLE " + table);
        }
        HostRunner.start(SPRING, "0.0.0");
        assertTrue(LOG.toString().contains("# CATSVNPlugin(1.1.1) init."));
        // The backslash makes the underscore literal in LIKE, so only tables of the current
        // database whose names begin with plugin_ are counted; 5 is the length of PLUGIN_TABLES.
        assertEquals(5, count("SELECT count(*) FROM information_schema.tables WHERE table_schema = database()"
                + " AND table_name LIKE 'plugin\\_%'"));
        // A row put in between two starts must still be the only row after the second start, so a
        // start on existing tables neither recreates nor refills plugin_mst_repository_error.
        JDBC.update("INSERT INTO plugin_mst_repository_error VALUES (1, 4, now(), 'en', 'ja')");
        HostRunner.start(SPRING, "0.0.0");
        assertEquals(1, count("SELECT count(*) FROM plugin_mst_repository_error"));
    }

    @Test
    void menuEntryIsReadFromTheBundle() {
        // The title and description come from the locale's bundle; English and Japanese are both
        // checked.
        ProjectSettingMenu english = ((ProjectSettingPlugin) PLUGIN).getMenu(Locale.ENGLISH);
        assertEquals("Subversion repository", english.getTitle());
        assertTrue(english.getDescription().contains("SCM tab"));
        assertEquals("Subversion リポジトリ", ((ProjectSettingPlugin) PLUGIN).getMenu(Locale.JAPANESE).getTitle());
    }

    @Test
    void settingViewShowsTheSavedSetting() throws Exception {
        String url = newRepository();
        // saveSetting always sends alice as the user name, which is why the page must show
        // >alice<.
        saveSetting("1", url, "pw");
        String page = body("jspHandler", "projectId", "1", "projectKey", "PRJ");
        assertTrue(page.contains(">ON<"));
        assertTrue(page.contains(url));
        assertTrue(page.contains(">alice<"));
        // The link to the edit screen must carry the projectId and projectKey of the request.
        assertTrue(page.contains("/plugin/CATSVNPlugin/jspHandler/svnSettingScreen?projectId=1&projectKey=PRJ"));
    }

    @Test
    void editScreenIsFilledFromTheSavedSetting() throws Exception {
        String url = newRepository();
        saveSetting("1", url, "pw");
        String page = body("jspHandler/svnSettingScreen", "projectId", "1", "projectKey", "PRJ");
        // count reads any single integer, so here it returns the one repo_id; this only holds
        // while exactly one settings row exists.
        int repoId = count("SELECT repo_id FROM plugin_mst_repository_settings");
        assertTrue(page.contains("name=\"svnId\" value=\"" + repoId + "\""));
        assertTrue(page.contains("name=\"scmRepoPath\" size=\"60\" value=\"" + url + "\""));
        assertTrue(page.contains("value=\"1\" checked"));
        // The private key that saveSetting sends is shown back as plain text in the textarea.
        assertTrue(page.contains(">key</textarea>"));
    }

    @Test
    void testConnectionAnswersSuccess() throws Exception {
        String json = body("testSvnRepo", "svnId", "0", "scmRepoPath", newRepository(), "scmUname", "", "scmPass", "",
                "scmPivateKey", "", "scmPassPhrase", "", "portNumber", "");
        // The answer is parsed into a map, so the order of its keys does not matter.
        assertEquals(Map.of("testResponce", "1", "testMsg", "Connected to the repository."),
                new ObjectMapper().readValue(json, Map.class));
    }

    @Test
    void saveSettingStoresItAndSyncsTheCommitsOfTheProjectsBugs() throws Exception {
        String url = newRepository();
        // The commit is made before the setting exists; its message starts with the project key
        // and alias 12 of bug 101, so the first sync must link it to that bug.
        commit(url, "PRJ-12 add a", "a.txt", "hello\n", null);
        addBug(101, 12);
        // saveSetting returns the action's answer, which is 1 on success.
        assertEquals("1", saveSetting("1", url, ""));
        assertEquals(1, count("SELECT count(*) FROM plugin_mst_repository_settings WHERE project_id = 1 AND sync_date IS NOT NULL"));
        assertEquals(url, JDBC.queryForObject("SELECT repository_path FROM plugin_mst_repository_settings", String.class));
        assertEquals(1, count("SELECT count(*) FROM plugin_tran_repository_revision WHERE ext_revision = 1 AND message = 'PRJ-12 add a'"));
        // Stored file paths keep the leading slash, and change type 0 marks an added file.
        assertEquals(1, count("SELECT count(*) FROM plugin_tran_repository_file f JOIN plugin_tran_repository_revision r"
                + " ON r.id = f.revision_id WHERE f.ext_file_name = '/a.txt' AND f.change_type = 0"));
        assertEquals(1, count("SELECT count(*) FROM plugin_tran_bug WHERE bug_id = 101"));
    }

    @Test
    void tabIsHiddenWithoutASettingOrWhenItIsOff() throws Exception {
        BtsReferenceActivityPlugin tab = (BtsReferenceActivityPlugin) PLUGIN;
        assertEquals("SCM", tab.getTabName(Locale.ENGLISH));
        // With no setting at all for project 1, the tab is hidden.
        assertTrue(tab.isHiddenTab(1, 0));
        saveSetting("1", newRepository(), "");
        assertFalse(tab.isHiddenTab(1, 0));
        // Saving with enable 0 and an empty URL switches the setting off, and the tab is hidden
        // again.
        saveSetting("0", "", "");
        assertTrue(tab.isHiddenTab(1, 0));
    }

    @Test
    void tabStartLoadsTheBodyForTheBugOrSaysTheSettingIsOff() throws Exception {
        String off = body("initView", "projectId", "1", "bugId", "101", "bts_id", "PRJ-12:");
        assertTrue(off.contains("The repository setting of this project is off."));
        saveSetting("1", newRepository(), "");
        String on = body("initView", "projectId", "1", "bugId", "101", "bts_id", "PRJ-12:");
        assertTrue(on.contains("Loading the repository history..."));
        assertTrue(on.contains("/plugin/CATSVNPlugin/loadSvnTabBody?"));
        assertTrue(on.contains("var filter = 'PRJ-12';"));
    }

    @Test
    void tabBodySyncsNewCommitsAndListsThemWithTheirFiles() throws Exception {
        String url = newRepository();
        addBug(101, 12);
        commit(url, "PRJ-12 add a", "a.txt", "hello\n", null);
        saveSetting("1", url, "");
        // This commit comes after saveSetting, so only the sync run by the tab body can store it;
        // the count at 328 proves it was stored.
        commit(url, "PRJ-12 update a", "a.txt", "hello\nworld\n", null);
        // A revision of another repo_id is linked to bug 101 by copying its generated id into
        // plugin_tran_bug, so the tab must filter by this project's repository and not only by
        // bug.
        JDBC.update("INSERT INTO plugin_tran_repository_revision (repo_id, ext_revision, author, date, message)"
                + " VALUES (999, 7, 'bob', now(), 'PRJ-12 in the repository of another setting')");
        JDBC.update("INSERT INTO plugin_tran_bug SELECT repo_id, 101, id FROM plugin_tran_repository_revision WHERE repo_id = 999");
        String page = body("loadSvnTabBody", "projectId", "1", "bugId", "101", "projectKey", "PRJ", "filter", "PRJ-12");
        // Revisions are listed newest first: r2 comes before r1.
        assertTrue(page.indexOf("<td>r2</td>") < page.indexOf("<td>r1</td>"));
        assertTrue(page.contains("PRJ-12 update a</td><td>1 file</td>"));
        assertTrue(page.contains("<td>Update</td><td>a.txt</td>"));
        // The comparison link carries the revision, the slash-prefixed path and fileType 1, the
        // type that the tab shows as Update.
        assertTrue(page.contains("getFileComparison?projectId=1&revisionId=2&filePath=/a.txt&fileType=1&requestId="));
        assertFalse(page.contains("syncError"));
        assertFalse(page.contains("<td>r7</td>"), "only the commits of this project's repository are listed");
        assertEquals(2, count("SELECT count(*) FROM plugin_tran_repository_revision WHERE repo_id <> 999"));
    }

    @Test
    void fileComparisonGivesTheOldAndNewText() throws Exception {
        String url = newRepository();
        commit(url, "PRJ-12 add a", "a.txt", "hello\n", null);
        commit(url, "PRJ-12 update a", "a.txt", "hello\nworld\n", null);
        saveSetting("1", url, "");
        // Compares revision 2 with the revision before it; previousRepoRevision confirms that the
        // older side is 1.
        String json = body("getFileComparison", "projectId", "1", "revisionId", "2", "filePath", "/a.txt", "fileType", "1",
                "requestId", "req-7");
        Map<?, ?> file = (Map<?, ?>) new ObjectMapper().readValue(json, Map.class).get("svnFileDetails");
        assertEquals("a.txt", file.get("fileName"));
        assertEquals("hello\n", file.get("oldFileContents"));
        assertEquals("hello\nworld\n", file.get("newFileContents"));
        assertEquals(1, file.get("previousRepoRevision"));
        assertEquals("VALID", file.get("validFileFormatFlg"));
        // The requestId of the request is echoed unchanged in the answer.
        assertEquals("req-7", file.get("requestId"));
        // A path that was never committed cannot be read, so it gives INVALID instead of text.
        assertEquals("INVALID", PluginRulesTest.compare(2, "/missing.txt", 1).get("validFileFormatFlg"),
                "a file that can't be read is not shown as its text");
    }

    @Test
    void unknownActionAnswers404() throws Exception {
        // The plug-in sets the 404 status on the response held by the context; call then writes
        // the returned text as the body.
        MockHttpServletResponse response = call("nope", Locale.ENGLISH);
        assertEquals(404, response.getStatus());
        assertEquals("Unknown action=nope", response.getContentAsString());
    }
}
