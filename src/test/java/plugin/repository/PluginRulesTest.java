/*
 * Checks the rules that the plug-in's jobs depend on. These are how versions decide whether a
 * migration is needed, how the repository setting is stored and when saving deletes the synced
 * history, and which commits a sync stores and links to bugs. They also cover how sync errors and
 * a held repository lock reach the pages, and how file comparison classifies added, deleted,
 * binary and large files. Tests reuse the helpers of PluginTestSupport. compare and tab are added
 * here and are also used by CATSVNPluginJobsTest. The nested classes share the outer fixture: the
 * database, the running plug-in and the per-test temporary directory.
 */
package plugin.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import net.catcloud.plugin.Migration;
import net.catcloud.plugin.PluginContext;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.fasterxml.jackson.databind.ObjectMapper;

import plugin.repository.dao.SvnRepositorySettingsDao;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.service.SvnRepositorySettingsService;
import plugin.repository.util.CatPluginException;

/**
 * The rules and branches that the plug-in's jobs rest on.
 */
class PluginRulesTest extends PluginTestSupport {

    /**
     * Returns the svnFileDetails object of the getFileComparison answer for project 1. In these
     * tests fileType is 0 for an added file, 1 for an update and 2 for a delete, matching the New,
     * Update and Delete labels of the tab.
     */
    static Map<?, ?> compare(int revision, String file, int fileType) throws Exception {
        String json = body("getFileComparison", "projectId", "1", "revisionId", String.valueOf(revision), "filePath", file,
                "fileType", String.valueOf(fileType), "requestId", "r");
        return (Map<?, ?>) new ObjectMapper().readValue(json, Map.class).get("svnFileDetails");
    }

    /**
     * The locale is a parameter so that sync error texts can be checked in English and in
     * Japanese.
     */
    static String tab(Locale locale) throws Exception {
        return call("loadSvnTabBody", locale, "projectId", "1", "bugId", "101", "projectKey", "PRJ", "filter", "PRJ-12")
                .getContentAsString();
    }

    @Nested
    class NeedMigration {

        /**
         * Only the locale, the path, the plug-in name and the current version are set in the
         * context; every other slot is null, so needMigration must not need them.
         */
        boolean need(String current, String previous) {
            PluginContext context = new PluginContext(null, null, null, Locale.ENGLISH, "/plugin/CATSVNPlugin", null,
                    "CATSVNPlugin", current);
            return ((Migration) PLUGIN).needMigration(context, previous);
        }

        /**
         * Worked cases: no change (1.1.1 to 1.1.1) and a patch-only rise (1.1.1 to 1.1.2) give
         * false. A minor rise (1.1.4 to 1.2.0) and a rise to 2.0.0 from 1.5.0 give true. Going
         * from 0.1.9 to 1.0.3 gives false.
         */
        @Test
        void dependsOnMajorAndMinorOnly() {
            assertFalse(need("1.0.3", "0.1.9"));
            assertTrue(need("2.0.0", "1.5.0"));
            assertTrue(need("1.2.0", "1.1.4"));
            assertFalse(need("1.1.1", "1.1.1"));
            assertFalse(need("1.1.2", "1.1.1"));
        }
    }

    @Nested
    class RepositorySetting {

        @Test
        void firstSaveInsertsLaterSavesUpdateAndSecretsAreStoredBase64() throws Exception {
            String url = newRepository();
            // The password has non-ASCII letters, so the Base64 checks below also pin the encoding
            // to UTF-8 bytes.
            saveSetting("1", url, "pässwörd");
            int repoId = count("SELECT repo_id FROM plugin_mst_repository_settings");
            Map<String, Object> row = JDBC.queryForMap("SELECT password, private_key, passphrase FROM plugin_mst_repository_settings");
            assertEquals(Base64.getEncoder().encodeToString("pässwörd".getBytes("UTF-8")), row.get("password"));
            assertEquals(Base64.getEncoder().encodeToString("key".getBytes("UTF-8")), row.get("private_key"));
            assertEquals(Base64.getEncoder().encodeToString("phrase".getBytes("UTF-8")), row.get("passphrase"));
            // The service reads the columns back as the original text, so it must decode the
            // Base64 form.
            RepoSettingDto setting = SPRING.getBean(SvnRepositorySettingsService.class).getRepositorySetting(1);
            assertEquals("pässwörd", setting.getRepoPassword());
            assertEquals("key", setting.getRepoPrivateKeyString());
            assertEquals("phrase", setting.getRepoPassPhrase());
            saveSetting("1", url, "other");
            // The repo_id is unchanged after a second save, so that save updated the existing row
            // and did not insert a new one.
            assertEquals(repoId, count("SELECT repo_id FROM plugin_mst_repository_settings"));
            assertEquals("b3RoZXI=", JDBC.queryForObject("SELECT password FROM plugin_mst_repository_settings", String.class));
        }

        @Test
        void historyIsDeletedWhenSwitchedOffOrOnAgainOrTheUrlChangesAndKeptOtherwise() throws Exception {
            String url = newRepository();
            String otherUrl = newRepository("other");
            addBug(101, 12);
            // A real commit with a key is made, so the first save syncs a revision before any
            // marker is added.
            commit(url, "PRJ-12 add a", "a.txt", "a", null);
            saveSetting("1", url, "pw");
            // Markers are inserted directly for each settings row, with author marker and
            // ext_revision 999, so they can be counted apart from synced commits.
            addMarker();
            // A save that only changes the password must leave the history in place.
            saveSetting("1", url, "changed");
            assertEquals(1, markers(), "a password change keeps the history");
            saveSetting("1", otherUrl, "changed");
            assertEquals(0, markers(), "a new URL deletes the history");
            addMarker();
            // Switching off must empty all three transaction tables, which is checked as one
            // summed count of zero.
            saveSetting("0", "", "");
            assertEquals(0, count("SELECT count(*) FROM plugin_tran_repository_revision")
                    + count("SELECT count(*) FROM plugin_tran_repository_file") + count("SELECT count(*) FROM plugin_tran_bug"));
            addMarker();
            // This save switches the setting back on after it was off, and the marker added while
            // off must be gone.
            saveSetting("1", otherUrl, "changed");
            assertEquals(0, markers(), "switching on again deletes the history");
        }

        void addMarker() {
            JDBC.update("INSERT INTO plugin_tran_repository_revision (repo_id, ext_revision, author, date, message)"
                    + " SELECT repo_id, 999, 'marker', '2000-01-01', 'marker' FROM plugin_mst_repository_settings");
        }

        int markers() {
            return count("SELECT count(*) FROM plugin_tran_repository_revision WHERE author = 'marker'");
        }
    }

    @Nested
    class Sync {

        /**
         * Gives the ext_revision numbers linked to a bug through plugin_tran_bug, in ascending
         * order.
         */
        List<Long> revisionsOf(int bugId) {
            return JDBC.queryForList("SELECT r.ext_revision FROM plugin_tran_bug b JOIN plugin_tran_repository_revision r"
                    + " ON r.id = b.repo_revision_id WHERE b.bug_id = ? ORDER BY r.ext_revision", Long.class, bugId);
        }

        @Test
        void aCommitIsStoredOnlyWithAKeyAndLinkedOnlyToTheBugItNames() throws Exception {
            String url = newRepository();
            addBug(101, 12);
            addBug(102, 1);
            // There are four commits. r1 names PRJ-12, r2 names PRJ-1, r3 has no key and r4 names
            // PRJ-12 with a 607-character message.
            commit(url, "PRJ-12 fix", "a.txt", "a", null);
            commit(url, "PRJ-1 fix", "b.txt", "b", null);
            commit(url, "no key here", "c.txt", "c", null);
            commit(url, "PRJ-12 " + "x".repeat(600), "a.txt", "aa", null);
            saveSetting("1", url, "");
            // Bug 101 (alias 12) gets r1 and r4, and bug 102 (alias 1) gets only r2. PRJ-12 is
            // therefore not taken as PRJ-1 just because it starts with it.
            assertEquals(List.of(1L, 4L), revisionsOf(101));
            assertEquals(List.of(2L), revisionsOf(102));
            // r3 has no issue key, so it is not stored at all.
            assertEquals(0, count("SELECT count(*) FROM plugin_tran_repository_revision WHERE ext_revision = 3"));
            // The 607-character message of r4 is stored cut to 500 characters.
            assertEquals(500, count("SELECT char_length(message) FROM plugin_tran_repository_revision WHERE ext_revision = 4"));
        }
    }

    @Nested
    class Errors {

        @Test
        void aWrongUrlStoresASyncErrorThatTheViewAndTabShowInEnglishAndJapanese() throws Exception {
            // The URL points to a path under tmp that was never created. The sync fails and writes
            // one error row, and that row is also what ends saveSetting's wait.
            saveSetting("1", "file://" + tmp.resolve("missing"), "");
            assertEquals(1, count("SELECT count(*) FROM plugin_mst_repository_error"));
            String english = body("jspHandler", "projectId", "1", "projectKey", "PRJ");
            assertTrue(english.contains("Latest sync errors"));
            assertTrue(english.contains("The repository could not be read. Check the URL."));
            String japanese = call("jspHandler", Locale.JAPANESE, "projectId", "1", "projectKey", "PRJ").getContentAsString();
            assertTrue(japanese.contains("リポジトリを読み込めませんでした。URL を確認してください。"));
            // The tab shows a connection failure line followed by the stored error text.
            String tab = tab(Locale.ENGLISH);
            assertTrue(tab.contains("Could not connect to the repository."));
            assertTrue(tab.contains("The repository could not be read. Check the URL."));
            assertTrue(tab(Locale.JAPANESE).contains("リポジトリを読み込めませんでした。"));
        }

        @Test
        void testConnectionOverSshWithoutAPrivateKeyOrPassphraseNamesTheMissingFields() throws Exception {
            // Both with no key and with a key but no passphrase, the same answer names the private
            // key, the passphrase and the port number together.
            for (String key : new String[] {"", "key"}) {
                String json = body("testSvnRepo", "svnId", "0", "scmRepoPath", "svn+ssh://localhost/repo", "scmUname", "alice",
                        "scmPass", "", "scmPivateKey", key, "scmPassPhrase", "", "portNumber", "22");
                assertEquals(Map.of("testResponce", "0",
                        "testMsg", "Connection failed:svn+ssh:// needs a private key, a passphrase and a port number."),
                        new ObjectMapper().readValue(json, Map.class));
            }
        }

        @Test
        void aRepositoryLockedByAnotherSyncGivesTheLockMessage() throws Exception {
            saveSetting("1", newRepository(), "");
            // A second connection with autocommit off takes FOR UPDATE on the settings row. It
            // keeps the lock until the rollback at 544.
            try (Connection other = SPRING.getBean("dataSourceCust", DataSource.class).getConnection()) {
                other.setAutoCommit(false);
                other.createStatement().executeQuery("SELECT repo_id FROM plugin_mst_repository_settings FOR UPDATE");
                assertTrue(tab(Locale.ENGLISH).contains("Another sync of this repository is running. Try again later."));
                // The lock attempt and the read of the session timeout run in one transaction, so
                // both use the connection the transaction holds.
                int timeoutAfterTheLockFailed = new TransactionTemplate(SPRING.getBean(PlatformTransactionManager.class))
                        .execute(status -> {
                            // While the other connection holds the row, lockRepo must fail with
                            // CatPluginException and must not wait forever.
                            assertThrows(CatPluginException.class, () -> SPRING.getBean(SvnRepositorySettingsDao.class)
                                    .lockRepo(count("SELECT repo_id FROM plugin_mst_repository_settings")));
                            return count("SELECT @@session.innodb_lock_wait_timeout");
                        });
                // After the failed lock, the session lock wait timeout has to equal the global
                // one.
                assertEquals(count("SELECT @@global.innodb_lock_wait_timeout"), timeoutAfterTheLockFailed,
                        "the connection gets its lock wait timeout back");
                other.rollback();
            }
            // Once the other connection rolls back, the lock is released and the tab no longer
            // shows the lock message.
            assertFalse(tab(Locale.ENGLISH).contains("Another sync"));
        }
    }

    @Nested
    class FileComparison {

        @Test
        void newAndDeletedFilesGiveTheirTextAndAreListedAsNewAndDelete() throws Exception {
            String url = newRepository();
            addBug(101, 12);
            commit(url, "PRJ-12 add a", "a.txt", "hello\n", null);
            // The cast picks the String overload, and a null content there deletes the file.
            commit(url, "PRJ-12 delete a", "a.txt", (String) null, null);
            saveSetting("1", url, "");
            // An added file gives empty old text and its content as new text. A deleted file gives
            // the reverse, and both count as VALID.
            Map<?, ?> added = compare(1, "/a.txt", 0);
            assertEquals(List.of("", "hello\n", "VALID"),
                    List.of(added.get("oldFileContents"), added.get("newFileContents"), added.get("validFileFormatFlg")));
            Map<?, ?> deleted = compare(2, "/a.txt", 2);
            assertEquals(List.of("hello\n", "", "VALID"),
                    List.of(deleted.get("oldFileContents"), deleted.get("newFileContents"), deleted.get("validFileFormatFlg")));
            String tab = tab(Locale.ENGLISH);
            assertTrue(tab.contains("<td>New</td><td>a.txt</td>"));
            assertTrue(tab.contains("<td>Delete</td><td>a.txt</td>"));
        }

        @Test
        void aBinaryFileIsInvalidAndAFileOverOneMebibyteIsOversize() throws Exception {
            String url = newRepository();
            // The application/octet-stream mime type marks the file as binary, so its comparison
            // is INVALID.
            commit(url, "PRJ-12 binary", "b.dat", new byte[] {0, 1, 2}, "application/octet-stream");
            // The text is 1024 * 1024 + 1 = 1048577 bytes, one byte over one mebibyte, and is
            // reported as OVERSIZE.
            commit(url, "PRJ-12 big", "big.txt", "x".repeat(1024 * 1024 + 1), null);
            saveSetting("1", url, "");
            assertEquals("INVALID", compare(1, "/b.dat", 0).get("validFileFormatFlg"));
            assertEquals("OVERSIZE", compare(2, "/big.txt", 0).get("validFileFormatFlg"));
        }
    }
}
