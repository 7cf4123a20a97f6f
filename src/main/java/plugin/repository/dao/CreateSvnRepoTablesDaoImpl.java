/*
 * Checks whether the plugin's schema exists and, if not, lets a caller build it from a bundled SQL
 * script. isTableExist probes the settings table with a one-row query and treats an SQL grammar
 * error as absence. createInitTables runs sql/init_create_tables.sql on a connection drawn from
 * the same injected data source.
 */
package plugin.repository.dao;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Repository;

/*
 * This dao class is used to create required tables and this is the dao class
 * that connects directly with the database to create required tables
 */
@Repository
public class CreateSvnRepoTablesDaoImpl implements CreateSvnRepoTablesDao {

    private JdbcTemplate jdbcTemplate;

    @Autowired
    @Qualifier("dataSourceCust")
    public void setDataSource(DataSource dataSource) {
        // Both methods go through this template, so setDataSource must have run (Spring calls it
        // with the dataSourceCust bean) before either is used.
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }


    /**
     * to check if plugin_mst_repository_settings table exist
     *
     * @return true if table exist
     */
    @Override
    public boolean isTableExist() {
        String sql = "SELECT 1 FROM plugin_mst_repository_settings limit 1";
        try {
            jdbcTemplate.queryForObject(sql, Integer.class);
            return true;
        } catch (BadSqlGrammarException e) {
            return false;
        } catch (EmptyResultDataAccessException e) {
            return true;
        }
    }


    /**
     * create initial tables
     */
    @Override
    public void createInitTables() {
        ResourceDatabasePopulator rdp = new ResourceDatabasePopulator();
        ClassPathResource c = new ClassPathResource("sql/init_create_tables.sql");
        rdp.setSqlScriptEncoding("UTF-8");
        rdp.addScript(c);
        Connection connection = DataSourceUtils.getConnection(jdbcTemplate.getDataSource());
        try {
            rdp.populate(connection);
        } finally {
            // Released in finally so the connection is handed back even when the script fails
            // partway.
            DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
        }
    }
}
