/*
 * Turns a commit history query result into one RepoCommitHistoryModel per row, copying repository
 * id, revision, author, date and message by column name, in the order the rows arrive.
 */
package plugin.repository.rowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

import plugin.repository.model.RepoCommitHistoryModel;

/**
 * class for Plugin Repository sync commit history extractor
 */
public class RepoCommitHistoryExtractor implements ResultSetExtractor<List<RepoCommitHistoryModel>> {

	/**
	 * @param rs - ResultSet
	 * @return listSvnHistoryModel
	 * @throws SQLException
	 * @throws DataAccessException
	 */
	@Override
	public List<RepoCommitHistoryModel> extractData(ResultSet rs) throws SQLException, DataAccessException {
		// Stays null only when no result set is passed; any other input yields a list, empty if
		// the query matched no rows.
		List<RepoCommitHistoryModel> listSvnHistoryModel = null;
		if (rs != null) {
			listSvnHistoryModel = new ArrayList<RepoCommitHistoryModel>();
			while (rs.next()) {
				RepoCommitHistoryModel repoCommitModel = new RepoCommitHistoryModel();
				// A SQL NULL in repo_id or ext_revision arrives as 0, since getInt and getLong
				// cannot return null.
				repoCommitModel.setRepositoryId(rs.getInt("repo_id"));
				repoCommitModel.setRevision(rs.getLong("ext_revision"));
				repoCommitModel.setAuthor(rs.getString("author"));
				repoCommitModel.setDate(rs.getTimestamp("date"));
				repoCommitModel.setMessage(rs.getString("message"));
				listSvnHistoryModel.add(repoCommitModel);
			}
		}
		return listSvnHistoryModel;
	}

}
