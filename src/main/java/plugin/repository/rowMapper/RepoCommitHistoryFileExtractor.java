/*
 * Maps each row of a commit file query to a RepoCommitHistoryFileModel holding revision, id, file
 * name, change type and line count text; the model's bug id and both file-content fields are not
 * set here and stay null.
 */
package plugin.repository.rowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

import plugin.repository.model.RepoCommitHistoryFileModel;

/**
 * class for Plugin Repository sync commit file extractor.
 */
public class RepoCommitHistoryFileExtractor implements ResultSetExtractor<List<RepoCommitHistoryFileModel>> {
	/**
	 * @param rs Resultset
	 * @return listPluginTranSvnFileModel
	 * @throws SQLException
	 * @throws DataAccessException
	 */
	@Override
	public List<RepoCommitHistoryFileModel> extractData(ResultSet rs) throws SQLException, DataAccessException {
		// A null result set gives null; otherwise a list is returned, empty when no rows match.
		List<RepoCommitHistoryFileModel> listPluginTranSvnFileModel = null;
		if (rs != null) {
			listPluginTranSvnFileModel = new ArrayList<RepoCommitHistoryFileModel>();
			while (rs.next()) {
				RepoCommitHistoryFileModel repoCommitFileModel = new RepoCommitHistoryFileModel();
				repoCommitFileModel.setRepoRevision(rs.getLong("revision_id"));
				repoCommitFileModel.setId(rs.getInt("id"));
				repoCommitFileModel.setFileName(rs.getString("ext_file_name"));
				// Numeric columns read through getLong or getInt turn SQL NULL into 0, so a
				// missing change type cannot be told apart from a stored 0.
				repoCommitFileModel.setChangeType(rs.getInt("change_type"));
				repoCommitFileModel.setLineCountDesc(rs.getString("line_count"));
				listPluginTranSvnFileModel.add(repoCommitFileModel);
			}
		}
		return listPluginTranSvnFileModel;
	}
}
