package plugin.repository.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import plugin.repository.dao.CreateSvnRepoTablesDao;

/**
 * Create initial SVN plugin tables service implementation
 *
 */
@Service
public class CreateInitialSvnTablesServiceImpl implements
		CreateInitialSvnTablesService {

	@Autowired
	private CreateSvnRepoTablesDao createSvnRepoTablesDao;

	/**
	 * Initialize create only when plugin tables not exist already
	 */
	@Override
	@Transactional
	public void createInitTables() {

		// Check and create run in one transaction; when the tables already exist nothing is
		// created, so repeated calls are harmless.
		if (!this.createSvnRepoTablesDao.isTableExist()) {
			this.createSvnRepoTablesDao.createInitTables();
		}
	}
}
