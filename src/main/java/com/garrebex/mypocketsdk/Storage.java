package com.garrebex.mypocketsdk;

import com.garrebex.mypocketsdk.common.Request;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * ファイルストレージ関連 API の SDK メソッド
 *
 */
public class Storage extends ApiClient {
    /**
     * ファイルを直接アップロードします。
     * @param folderId
     *            保存先のフォルダID
     * @param fileAttribute
     *            ファイルアップロード時に付加される属性情報。nullの場合は付加しません。
     * @param filepath
     *            アップロードするファイルパス
     * @return 処理実行の結果返却される、ファイルのアップロード結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request uploadFile(String folderId, FileAttribute fileAttribute, String filepath) throws ApiClientException {
        Request request;
        // As in every method of this class, a null from getAuthorizedRequest is returned without
        // sending, so callers have to handle null.
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("POST");
        // folderId sits between "files/" and "/upload", so folderId "10" gives
        // "/rest/storage/v1/files/10/upload".
        request.setPath("/rest/storage/v1/files/" + folderId + "/upload");
        if (fileAttribute != null) {
            // Headers are added in list order: Slug first if set, then X-Comment, X-ShotDate,
            // X-Latitude and X-Longitude for those that have values.
            List<NameValuePair> headers = fileAttribute.getRequestHeadersForUpload();
            for (int i = 0; i < headers.size(); i++) {
                NameValuePair pair = headers.get(i);
                request.addHeader(pair.getName(), pair.getValue());
            }
        }
        // A null or empty filepath skips setUploadFilePath, but the POST is still sent.
        if (filepath != null && filepath.length() > 0) {
            request.setUploadFilePath(filepath);
        }
        return request.send();
    }

    /**
     * getFile
     * @param fileId 取得するファイルのID
     * @param mode 取得モード
     * @param reload trueの場合、キャッシュがあっても再取得を行います。
     * @param expressiveEstimationFlg 表情推定を行うか
     *
     * @return 処理実行の結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request getFile(String fileId, int mode, boolean reload, boolean expressiveEstimationFlg) throws ApiClientException {
        // This overload passes shareFlg as false, so no shareFlg parameter is sent.
        return getFile(fileId, mode, reload, false, expressiveEstimationFlg);
    }

    /**
     * getFile
     * @param fileId 取得するファイルのID
     * @param mode 取得モード
     * @param reload trueの場合、キャッシュがあっても再取得を行います。
     * @param shareFlg 他ユーザーからの共有ファイル取得時に使用します。
     * @param expressiveEstimationFlg 表情推定を行うか
     *
     * @return 処理実行の結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request getFile(String fileId, int mode, boolean reload, boolean shareFlg, boolean expressiveEstimationFlg) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("GET");
        request.setPath("/rest/storage/v1/files/" + fileId);
        // mode is always sent. The three flags are sent as "on" only when true and are left out
        // otherwise.
        request.addParam("mode", mode);
        if (shareFlg) {
            request.addParam("shareFlg", "on");
        }
        if (expressiveEstimationFlg) {
            request.addParam("expressiveEstimationFlg", "on");
        }
        if (reload) {
            request.addParam("reload", "on");
        }
        return request.send();
    }

    /**
     * 指定のファイルを別のフォルダにコピーします。
     * @param fileIds
     *            コピーするファイルのID
     * @param targetFolderId
     *            コピー先のフォルダID
     * @return 処理実行の結果返却されるHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request copyFile(String[] fileIds, String targetFolderId) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("POST");
        request.setPath("/rest/storage/v1/files/copy");
        // The JSON key is "fileId" even though it carries an array; moveFile and createZip use the
        // same key.
        request.addJsonParam("fileId", fileIds);
        request.addJsonParam("targetFolderId", targetFolderId);
        return request.send();
    }

    /**
     * 指定のファイルを別のフォルダに移動します。
     * @param fileIds
     *            移動するファイルのID
     * @param targetFolderId
     *            移動先のフォルダID
     * @return 処理実行の結果返却されるHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request moveFile(String[] fileIds, String targetFolderId) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("PUT");
        request.setPath("/rest/storage/v1/files/move");
        request.addJsonParam("fileId", fileIds);
        request.addJsonParam("targetFolderId", targetFolderId);
        return request.send();
    }

    /**
     * ファイルの情報をカテゴリ検索します。
     * @param query ファイル検索用パラメータ
     * @param option ファイル一覧対象用オプション
     * @param reload trueの場合、キャッシュがあっても再取得を行います。
     * @return 処理実行の結果返却される、検索結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request searchFileCategory(SearchQuery query, SearchOption option, boolean reload) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("GET");
        request.setPath("/rest/storage/v1/category");
        if (query != null) {
            // A null query or option leaves out q or option entirely. Each object's category key
            // list decides its content.
            request.addParam("q", query.stringValueForCategory());
        }
        if (option != null) {
            request.addParam("option", option.stringValueForCategory());
        }
        if (reload) {
            request.addParam("reload", "on");
        }
        return request.send();
    }

    /**
     * ファイルの情報をフィードにより取得します。
     * @param query ファイル検索用パラメータ
     * @param page 何ページ目を表示するか
     * @param showLimit 1ページに何件表示するか
     * @param option ファイル一覧対象用オプション
     * @param sort ソート項目
     * @param reload trueの場合、キャッシュがあっても再取得を行います。
     * @return 処理実行の結果返却される、検索結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request searchFileFeed(SearchQuery query, int page, int showLimit, SearchOption option, String sort, boolean reload) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("GET");
        request.setPath("/rest/storage/v1/feed");
        if (query != null) {
            request.addParam("q", query.stringValueForFeed());
        }
        // page and showlimit are always sent, even as 0 or negative. The parameter name is
        // lowercase "showlimit".
        request.addParam("page", page);
        request.addParam("showlimit", showLimit);
        if (option != null) {
            request.addParam("option", option.stringValueForFeed());
        }
        // sort is sent verbatim when non-null; its value is not checked here.
        if (sort != null) {
            request.addParam("sort", sort);
        }
        if (reload) {
            request.addParam("reload", "on");
        }
        return request.send();
    }

    /**
     * フォルダを新規作成する。
     * @param parentFolderId
     *            親フォルダのID
     * @param title
     *            作成するフォルダ名
     * @param comment
     *            コメント文字列
     * @return 処理実行の結果返却される、フォルダの作成結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request createFolder(String parentFolderId, String title, String comment) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("POST");
        request.setPath("/rest/storage/v1/folders/" + parentFolderId);
        request.addJsonParam("title", title);
        // Both title and comment are always added, even when null, and changeFolder does the same.
        request.addJsonParam("comment", comment);
        return request.send();
    }

    /**
     * フォルダの情報を取得します。
     * @param folderId
     *            取得するフォルダのID
     * @param reload trueの場合、キャッシュがあっても再取得を行います。
     * @return 処理実行の結果返却される、フォルダ情報の取得結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request getFolder(String folderId, boolean reload) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("GET");
        request.setPath("/rest/storage/v1/folders/" + folderId);
        if (reload) {
            request.addParam("reload", "on");
        }
        return request.send();
    }

    /**
     * フォルダを更新する。
     * @param folderId 更新するフォルダのID
     * @param title フォルダ名
     * @param comment コメント文字列
     * @return 処理実行の結果返却される、フォルダ情報の更新結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request changeFolder(String folderId, String title, String comment) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("PUT");
        request.setPath("/rest/storage/v1/folders/" + folderId);
        request.addJsonParam("title", title);
        request.addJsonParam("comment", comment);
        return request.send();
    }

    /**
     * フォルダを別のフォルダに移動します。
     * @param sourceFolderId 対象となるフォルダのID
     * @param targetFolderId
     *            移動先のフォルダID
     * @return 処理実行の結果返却されるHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request moveFolder(String sourceFolderId, String targetFolderId) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("PUT");
        request.setPath("/rest/storage/v1/folders/move");
        request.addJsonParam("sourceFolderId", sourceFolderId);
        request.addJsonParam("targetFolderId", targetFolderId);
        return request.send();
    }

    /**
     * タグを新規作成する。
     * @param title
     *            作成するタグ名
     * @return 処理実行の結果返却される、タグの作成結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request createTag(String title) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("POST");
        // The path ends with a slash, the same path getTag reads with GET.
        request.setPath("/rest/storage/v1/tags/");
        request.addJsonParam("title", title);
        return request.send();
    }

    /**
     * ユーザタグ一覧を取得します。
     * @param reload
     *            trueの場合、キャッシュがあっても再取得を行います。
     * @return 処理実行の結果返却される、ユーザのタグ一覧の取得結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request getTag(boolean reload) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("GET");
        request.setPath("/rest/storage/v1/tags/");
        if (reload) {
            request.addParam("reload", "on");
        }
        return request.send();
    }

    /**
     * ユーザタグ情報を更新します。
     * @param tagId
     *            タグID
     * @param title
     *            タグ名
     * @param passphraseSetup
     *            nullでない場合のみ送信されます。
     * @return 処理実行の結果返却される、タグの更新結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request changeTag(String tagId, String title, String passphraseSetup) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("PUT");
        request.setPath("/rest/storage/v1/tags/" + tagId);
        request.addJsonParam("title", title);
        // passphraseSetup is added after title and only when non-null.
        if (passphraseSetup != null) {
            request.addJsonParam("passphraseSetup", passphraseSetup);
        }
        return request.send();
    }

    /**
     * ユーザタグ情報を削除します。
     * @param tagId
     *            タグID
     * @return 処理実行の結果返却される、タグの削除結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request deleteTag(String tagId) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("DELETE");
        request.setPath("/rest/storage/v1/tags/" + tagId);
        return request.send();
    }

    /**
     * シーン情報を取得します。
     * @param reload
     *            trueの場合、キャッシュがあっても再取得を行います。
     * @return 処理実行の結果返却される、シーン情報を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request getScene(boolean reload) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("GET");
        request.setPath("/rest/storage/v1/scenes");
        if (reload) {
            request.addParam("reload", "on");
        }
        return request.send();
    }

    /**
     * ファイルタイプ情報を取得します。
     * @param reload
     *            trueの場合、キャッシュがあっても再取得を行います。
     * @return 処理実行の結果返却される、ファイルタイプの情報を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request getFileType(boolean reload) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("GET");
        request.setPath("/rest/storage/v1/type");
        if (reload) {
            request.addParam("reload", "on");
        }
        return request.send();
    }

    /**
     * ファイルのダウンロード用URLを返却します。
     * @param mode
     *            ダウンロードモード
     * @param fileIds
     *            ファイルID配列。空の場合はリクエストを送信せずnullを返却します。
     * @param password
     *            nullでない場合のみ送信されます。
     * @param accessEnableCount
     *            アクセス可能回数
     * @param accessEnableDays
     *            有効日数
     * @return 処理実行の結果返却される、HTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request getDownloadFileURL(int mode, String[] fileIds, String password, String accessEnableCount, String accessEnableDays) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("POST");
        request.setPath("/rest/storage/v1/download/file");
        // mode goes through addParam while the rest go through addJsonParam; getDownloadFolderURL
        // splits them the same way.
        request.addParam("mode", mode);
        // A null fileIds throws NullPointerException here. An empty array returns null without
        // sending, even though the request is already built and mode added. A null result can
        // therefore mean either no authorized request or no file IDs.
        if (fileIds.length >= 1) {
            request.addJsonParam("fileIds", fileIds);
            // Only password is optional; accessEnableCount and accessEnableDays are added even
            // when null.
            if (password != null) {
                request.addJsonParam("password", password);
            }
            request.addJsonParam("accessEnableCount", accessEnableCount);
            request.addJsonParam("accessEnableDays", accessEnableDays);
            return request.send();
        }
        return null;
    }

    /**
     * フォルダのダウンロード用URLを取得します。
     * fileLimit と sizeLimit には 0 が指定されます。
     * @param mode
     *            ダウンロードモード
     * @param folderId
     *            フォルダID
     * @return 処理実行の結果返却される、HTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request getDownloadFolderURL(int mode, String folderId) throws ApiClientException {
        // Passes 0 for both fileLimit and sizeLimit, as the method's doc states.
        return getDownloadFolderURL(mode, folderId, 0, 0);
    }

    /**
     * フォルダのダウンロード用URLを取得します。
     * @param mode
     *            ダウンロードモード
     * @param folderId
     *            フォルダID
     * @param fileLimit
     *            ファイル数の上限
     * @param sizeLimit
     *            サイズの上限
     * @return 処理実行の結果返却される、HTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request getDownloadFolderURL(int mode, String folderId, int fileLimit, int sizeLimit) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("POST");
        request.setPath("/rest/storage/v1/download/folder");
        request.addParam("mode", mode);
        request.addJsonParam("folderId", folderId);
        // fileLimit and sizeLimit are always sent as ints; 0 is what the short overload passes.
        request.addJsonParam("fileLimit", fileLimit);
        request.addJsonParam("sizeLimit", sizeLimit);
        return request.send();
    }

    /**
     * 指定のファイルのZIP作成を行う。
     * @param fileIds
     *            ファイルID配列
     * @return 処理実行の結果返却される、HTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request createZip(String[] fileIds) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("POST");
        request.setPath("/rest/storage/v1/files/compress");
        request.addJsonParam("fileId", fileIds);
        return request.send();

    }

    /**
     * ZIP作成の進捗・結果を確認する。
     * @param compressId
     *            ZIP作成時に発行されたID
     * @return 処理実行の結果返却される、HTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request progressResultZip(String compressId) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("GET");
        // compressId is the ID issued by createZip. This GET only reads progress or the result and
        // sends no other parameters.
        request.setPath("/rest/storage/v1/files/compress/" + compressId);
        return request.send();

    }
}
