/*
 * Static mapping helpers that copy fields between persistence models and DTOs for repository
 * settings, commit history, commit files and synch errors. The setting conversions keep password,
 * private key and passphrase in Base64 form in the model and in plain form in the DTO. A null or
 * empty credential becomes an empty string in either direction. Converting commit files to DTOs
 * also derives the file name, the directory and a display label for the change type from the
 * stored path. No method keeps state; each builds new objects from its argument and returns them.
 */
package plugin.repository.converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import plugin.repository.dto.RepoCommitHistoryDto;
import plugin.repository.dto.RepoCommitHistoryFileDto;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.model.RepoCommitHistoryFileModel;
import plugin.repository.model.RepoCommitHistoryModel;
import plugin.repository.model.RepoSynchErrorModel;
import plugin.repository.model.RepositorySettingModel;
import plugin.repository.util.CommonUtils;
import plugin.repository.util.RepositoryPluginConstant;

/**
 * Converts between repository models and DTOs
 *
 */
public class PluginRepositoryConverter {

    /**
     * convert list of commit history dto with files to models
     *
     * @param listRepoHistoryDto
     * @return listcommitHistoryModel
     */
    public static List<RepoCommitHistoryModel> convertListRepoCommitHistoryDtoToModelWithFile(
            List<RepoCommitHistoryDto> listRepoHistoryDto) {
        // The output list has one model per input DTO, in the same order. An empty input list
        // gives an empty result.
        List<RepoCommitHistoryModel> listcommitHistoryModel = new ArrayList<RepoCommitHistoryModel>();
        for (RepoCommitHistoryDto repoCommitHistoryDto : listRepoHistoryDto) {
            RepoCommitHistoryModel commitHistoryModel = new RepoCommitHistoryModel();
            // A null repository id is skipped rather than copied, so the model keeps its own
            // default for that field.
            if (repoCommitHistoryDto.getRepositoryId() != null) {
                commitHistoryModel.setRepositoryId(repoCommitHistoryDto.getRepositoryId());
            }
            commitHistoryModel.setBugId(repoCommitHistoryDto.getBugId());
            commitHistoryModel.setRevision(repoCommitHistoryDto.getRevision());
            commitHistoryModel.setAuthor(repoCommitHistoryDto.getAuthor());
            commitHistoryModel.setMessage(repoCommitHistoryDto.getMessage());
            commitHistoryModel.setDate(repoCommitHistoryDto.getDate());
            List<RepoCommitHistoryFileModel> listCommitHistoryFileModel = new ArrayList<RepoCommitHistoryFileModel>();
            // Each nested file DTO is converted with convertCommitHistoryFileDtoToModel, so the
            // model carries its files. The DTO's file list must not be null because it is iterated
            // directly.
            for (RepoCommitHistoryFileDto repoCommitHistoryFileDto : repoCommitHistoryDto.getListRepoCommitFileDto()) {
                listCommitHistoryFileModel.add(convertCommitHistoryFileDtoToModel(repoCommitHistoryFileDto));
            }
            commitHistoryModel.setListCommitHistoryFileModel(listCommitHistoryFileModel);
            listcommitHistoryModel.add(commitHistoryModel);
        }
        return listcommitHistoryModel;
    }

    /**
     * convert Dto to commit history file model
     *
     * @param commitHistoryFileDto
     * @return commitHistoryFileModel
     */
    public static RepoCommitHistoryFileModel convertCommitHistoryFileDtoToModel(
            RepoCommitHistoryFileDto commitHistoryFileDto) {
        RepoCommitHistoryFileModel commitHistoryFileModel = new RepoCommitHistoryFileModel();
        // Only the name, the change type and the line-count text are copied. The DTO's detailed
        // line count becomes the model's lineCountDesc.
        commitHistoryFileModel.setFileName(commitHistoryFileDto.getFileName());
        commitHistoryFileModel.setChangeType(commitHistoryFileDto.getChangeType());
        commitHistoryFileModel.setLineCountDesc(commitHistoryFileDto.getLineCountDetailed());
        return commitHistoryFileModel;
    }

    /**
     * Convert svnHistoryModel object to btsSvnDto object
     *
     * @param svnHistoryModels the list of RepoCommitHistoryModel
     * @return btsSvnDtos the list of RepoCommitHistoryDto
     */
    public static List<RepoCommitHistoryDto> convertRepoCommitHistoryModelToDto(
            List<RepoCommitHistoryModel> svnHistoryModels) {
        // Only the header fields are copied. Bug id and the file list are not set on the resulting
        // DTOs.
        List<RepoCommitHistoryDto> btsSvnDtos = new ArrayList<RepoCommitHistoryDto>();
        for (RepoCommitHistoryModel svnHistoryModel : svnHistoryModels) {
            RepoCommitHistoryDto btsSvnDto = new RepoCommitHistoryDto();
            btsSvnDto.setRepositoryId(svnHistoryModel.getRepositoryId());
            btsSvnDto.setRevision(svnHistoryModel.getRevision());
            btsSvnDto.setAuthor(svnHistoryModel.getAuthor());
            btsSvnDto.setDate(svnHistoryModel.getDate());
            btsSvnDto.setMessage(svnHistoryModel.getMessage());
            btsSvnDtos.add(btsSvnDto);
        }
        return btsSvnDtos;
    }

    /**
     * convert RepoCommitHistoryFileModel list to Dto list
     *
     * @param pluginTranSvnFileModels the list of RepoCommitHistoryFileModel
     * @return pluginTranSvnFileDtos the list of RepoCommitHistoryFileDto
     */
    public static List<RepoCommitHistoryFileDto> convertRepoCommitHistoryFileModeltoDto(
            List<RepoCommitHistoryFileModel> pluginTranSvnFileModels) {
        List<RepoCommitHistoryFileDto> pluginTranSvnFileDtos = new ArrayList<RepoCommitHistoryFileDto>();
        for (RepoCommitHistoryFileModel pluginTranSvnFileModel : pluginTranSvnFileModels) {
            RepoCommitHistoryFileDto commitFileDto = new RepoCommitHistoryFileDto();
            commitFileDto.setBugId(pluginTranSvnFileModel.getBugId());
            commitFileDto.setRepositoryRevision(pluginTranSvnFileModel.getRepoRevision());
            commitFileDto.setId(pluginTranSvnFileModel.getId());
            // The stored name is treated as a full path with '/' separators. For example,
            // 'trunk/src/App.java' gives the file name 'App.java' and the path 'trunk/src'. A name
            // with no '/' gives lastIndexOf -1, so both the file name and the path keep the whole
            // string.
            String fullFilePath = pluginTranSvnFileModel.getFileName();
            String fileName = fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1);
            commitFileDto.setFileName(fileName);
            commitFileDto.setFileFullpath(fullFilePath);
            commitFileDto.setPath(fullFilePath.lastIndexOf("/") > -1
                    ? fullFilePath.substring(0, fullFilePath.lastIndexOf("/")) : fullFilePath);
            commitFileDto.setChangeType(pluginTranSvnFileModel.getChangeType());
            // The stored change-type code is mapped to a display label for ADD_NEW_FILE,
            // UPDATE_FILE and DELETE_FILE. Any other code leaves the display change type unset.
            // The change type must be non-null because equals is called on it.
            if (pluginTranSvnFileModel.getChangeType().equals(RepositoryPluginConstant.ADD_NEW_FILE)) {
                commitFileDto.setDisplayChangeType(RepositoryPluginConstant.ADD_NEW_FILE_STRING);
            } else if (pluginTranSvnFileModel.getChangeType().equals(RepositoryPluginConstant.UPDATE_FILE)) {
                commitFileDto.setDisplayChangeType(RepositoryPluginConstant.UPDATE_FILE_STRING);
            } else if (pluginTranSvnFileModel.getChangeType().equals(RepositoryPluginConstant.DELETE_FILE)) {
                commitFileDto.setDisplayChangeType(RepositoryPluginConstant.DELETE_FILE_STRING);
            }
            commitFileDto.setLineCountDetailed(pluginTranSvnFileModel.getLineCountDesc());
            pluginTranSvnFileDtos.add(commitFileDto);
        }
        return pluginTranSvnFileDtos;
    }

    /**
     * Convert repositorySettingModel to svnSettingDto
     *
     * @param repositorySettingModel
     * @return svnSettingDto
     */
    public static RepoSettingDto convertRepoSettingModelToDto(RepositorySettingModel repositorySettingModel) {
        // Identity, project, type, enable flag, port, update date and user id are copied directly.
        RepoSettingDto svnSettingDto = new RepoSettingDto();
        svnSettingDto.setRepoId(repositorySettingModel.getRepositoryId());
        svnSettingDto.setProjectId(repositorySettingModel.getProjectId());
        svnSettingDto.setSettingEnableFlag(repositorySettingModel.getRepoSettingEnable());
        svnSettingDto.setRepositoryType(repositorySettingModel.getRepoType());
        // A null repository path or user name is not copied, so the DTO keeps its own default for
        // it.
        if (repositorySettingModel.getRepositoryPath() != null) {
            svnSettingDto.setRepositoryPath(repositorySettingModel.getRepositoryPath());
        }
        if (repositorySettingModel.getRepoUserName() != null) {
            svnSettingDto.setRepoUserName(repositorySettingModel.getRepoUserName());
        }
        // A non-empty stored credential is Base64-decoded into plain form. A null or empty one
        // becomes an empty string. The private key and the passphrase below follow the same rule.
        if (repositorySettingModel.getRepoPassword() != null && !repositorySettingModel.getRepoPassword().isEmpty()) {
            svnSettingDto.setRepoPassword(CommonUtils.base64Decode(repositorySettingModel.getRepoPassword()));
        } else {
            svnSettingDto.setRepoPassword("");
        }

        if (repositorySettingModel.getRepoPrivateKey() != null
                && !repositorySettingModel.getRepoPrivateKey().isEmpty()) {
            svnSettingDto.setRepoPrivateKeyString(CommonUtils.base64Decode(repositorySettingModel.getRepoPrivateKey()));
        } else {
            svnSettingDto.setRepoPrivateKeyString("");
        }
        if (repositorySettingModel.getRepoPassPhrase() != null
                && !repositorySettingModel.getRepoPassPhrase().isEmpty()) {
            svnSettingDto.setRepoPassPhrase(CommonUtils.base64Decode(repositorySettingModel.getRepoPassPhrase()));
        } else {
            svnSettingDto.setRepoPassPhrase("");
        }
        // The port is copied as is, including null. The model's update date becomes the DTO's
        // setting date-time.
        svnSettingDto.setPortNumber(repositorySettingModel.getPortNumber());
        svnSettingDto.setSettingDatetime(repositorySettingModel.getSettingUpdateDate());
        svnSettingDto.setUserId(repositorySettingModel.getUserId());

        return svnSettingDto;
    }

    /**
     * Convert RepoSettingDtoToModel
     *
     * @param repositorySettingDto
     * @return repoSettingModel
     */
    public static RepositorySettingModel convertRepoSettingDtoToModel(RepoSettingDto repositorySettingDto) {
        // The repository id is not copied, so the model keeps its default for that field.
        RepositorySettingModel repoSettingModel = new RepositorySettingModel();
        repoSettingModel.setProjectId(repositorySettingDto.getProjectId());
        repoSettingModel.setRepoType(repositorySettingDto.getRepositoryType());
        repoSettingModel.setRepoSettingEnable(repositorySettingDto.getSettingEnableFlag());
        // A null path or user name becomes an empty string here, unlike the model-to-DTO
        // direction, which leaves it at the default.
        if (repositorySettingDto.getRepositoryPath() != null) {
            repoSettingModel.setRepositoryPath(repositorySettingDto.getRepositoryPath());
        } else {
            repoSettingModel.setRepositoryPath("");
        }
        if (repositorySettingDto.getRepoUserName() != null) {
            repoSettingModel.setRepoUserName(repositorySettingDto.getRepoUserName());
        } else {
            repoSettingModel.setRepoUserName("");
        }
        // This mirrors convertRepoSettingModelToDto: non-empty plain credentials are
        // Base64-encoded for storage, and null or empty ones become empty strings. A round trip of
        // a non-empty value through both methods gives back the same text.
        if (repositorySettingDto.getRepoPassword() != null && !repositorySettingDto.getRepoPassword().isEmpty()) {
            repoSettingModel.setRepoPassword(CommonUtils.base64Encode(repositorySettingDto.getRepoPassword()));
        } else {
            repoSettingModel.setRepoPassword("");
        }

        if (repositorySettingDto.getRepoPrivateKeyString() != null
                && !repositorySettingDto.getRepoPrivateKeyString().isEmpty()) {
            repoSettingModel.setRepoPrivateKey(CommonUtils.base64Encode(repositorySettingDto.getRepoPrivateKeyString()));
        } else {
            repoSettingModel.setRepoPrivateKey("");
        }
        if (repositorySettingDto.getRepoPassPhrase() != null
                && !repositorySettingDto.getRepoPassPhrase().isEmpty()) {
            repoSettingModel.setRepoPassPhrase(CommonUtils.base64Encode(repositorySettingDto.getRepoPassPhrase()));
        } else {
            repoSettingModel.setRepoPassPhrase("");
        }
        // Both branches leave the model port equal to the DTO port, including null.
        if (repositorySettingDto.getPortNumber() != null) {
            repoSettingModel.setPortNumber(repositorySettingDto.getPortNumber());
        } else {
            repoSettingModel.setPortNumber(null);
        }
        // The update date is the current time rather than a value from the DTO, so each conversion
        // stamps the model as updated at the moment of conversion.
        repoSettingModel.setSettingUpdateDate(new Date());
        repoSettingModel.setUserId(repositorySettingDto.getUserId());
        return repoSettingModel;
    }

    /**
     * Convert synch error model to dto, picking the message for the locale
     *
     * @param svnErrorModel the synch error model
     * @param locale English uses the English message, any other language the Japanese one
     * @return svnErrorDto
     */
    public static RepoSynchErrorDto convertRepoSynchErrorModelToDto(
            RepoSynchErrorModel svnErrorModel, Locale locale) {
        // Both language messages are copied as well, so either one is still available after the
        // locale choice below.
        RepoSynchErrorDto svnErrorDto = new RepoSynchErrorDto();
        svnErrorDto.setRepoId(svnErrorModel.getRepoId());
        svnErrorDto.setErrorId(svnErrorModel.getErrorId());
        svnErrorDto.setUpdateDate(svnErrorModel.getErrorUpdateDate());
        svnErrorDto.setErrorMsgEn(svnErrorModel.getErrorMsgEn());
        svnErrorDto.setErrorMsgJa(svnErrorModel.getErrorMsgJa());

        // Only a language code of exactly 'en' selects the English message. For example, Locale.US
        // gives 'en' and shows English, while Locale.JAPAN or Locale.FRENCH gets the Japanese
        // message. The locale must not be null.
        if (locale.getLanguage().equals("en")) {
            svnErrorDto.setErrorMsg(svnErrorModel.getErrorMsgEn());
        } else {
            svnErrorDto.setErrorMsg(svnErrorModel.getErrorMsgJa());
        }
        return svnErrorDto;
    }

    /**
     * Convert synch error dto to model
     *
     * @param svnErrorDto the synch error dto
     * @return svnErrorModel
     */
    public static RepoSynchErrorModel convertRepoSynchErrorDtoToModel(RepoSynchErrorDto svnErrorDto) {
        // Only the repository id, the error id and both language messages are copied. The update
        // date and the locale-chosen message stay unset on the model.
        RepoSynchErrorModel svnErrorModel = new RepoSynchErrorModel();
        svnErrorModel.setRepoId(svnErrorDto.getRepoId());
        svnErrorModel.setErrorId(svnErrorDto.getErrorId());
        svnErrorModel.setErrorMsgEn(svnErrorDto.getErrorMsgEn());
        svnErrorModel.setErrorMsgJa(svnErrorDto.getErrorMsgJa());
        return svnErrorModel;
    }
}
