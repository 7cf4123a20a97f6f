package plugin.repository.service;

/**
 * Create initial SVN plugin tables service interface
 */
public interface CreateInitialSvnTablesService {

	/**
	 * Initialize create only when plugin tables not exist already
	 */
	void createInitTables();

}
