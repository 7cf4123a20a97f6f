package plugin.repository.dao;

/**
 * create tables for svn
 */
public interface CreateSvnRepoTablesDao {

    /**
     * to check if tables exist
     *
     * @return true if table exist
     */
    boolean isTableExist();

    /**
     * create initial tables
     */
    void createInitTables();
}
