/*
 * Converts a sync error query result into RepoSynchErrorModel objects, one per row, carrying
 * repository id, error id, English and Japanese message text and update time.
 */
package plugin.repository.rowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

import plugin.repository.model.RepoSynchErrorModel;

/**
 * class for Plugin Repository sync error info extractor.
 */
public class RepoSynchErrorExtractor implements ResultSetExtractor<List<RepoSynchErrorModel>> {
	/**
	 * @param rs Resultset
	 * @return listSvnErrorModel
	 * @throws SQLException
	 * @throws DataAccessException
	 */
	@Override
	public List<RepoSynchErrorModel> extractData(ResultSet rs) throws SQLException, DataAccessException {
		// Returned as null only for a null result set; an empty result gives an empty list.
		List<RepoSynchErrorModel> listSvnErrorModel = null;
		if (rs != null) {
			listSvnErrorModel = new ArrayList<RepoSynchErrorModel>();
			while (rs.next()) {
				RepoSynchErrorModel repoErrorModel = new RepoSynchErrorModel();
				repoErrorModel.setRepoId(rs.getInt("repo_id"));
				repoErrorModel.setErrorId(rs.getInt("error_id"));
				repoErrorModel.setErrorMsgEn(rs.getString("error_info_en"));
				repoErrorModel.setErrorMsgJa(rs.getString("error_info_ja"));
				// getTimestamp yields null for a SQL NULL update_date, unlike the getInt columns
				// above, which yield 0.
				repoErrorModel.setErrorUpdateDate(rs.getTimestamp("update_date"));
				listSvnErrorModel.add(repoErrorModel);
			}
		}
		return listSvnErrorModel;
	}
}
