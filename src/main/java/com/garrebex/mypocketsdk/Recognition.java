/*
 * Sends requests to the face-recognition REST endpoints: single faces under
 * /rest/recognition/v1/face and face groups under /rest/recognition/v1/facegroup. Every method
 * follows the same steps. It takes an authorized Request from ApiClient and returns null without
 * sending if none is available. Otherwise it sets the HTTP method and path, adds query or JSON
 * parameters, and returns what send gives back. POST creates, GET reads, PUT replaces and DELETE
 * removes, and the methods keep no state between calls.
 */
package com.garrebex.mypocketsdk;

import com.garrebex.mypocketsdk.common.Request;

import java.util.List;
import java.util.Map;

/**
 * myPocket API のファイル顔認識API 用の SDK メソッド
 *
 */
public class Recognition extends ApiClient {
    /**
     * 顔情報を登録します。
     * @param faceName
     *            顔の名称
     * @param faceFileCoordinateList
     *            { key:ファイルID, value:顔の座標 }のリスト
     * @return 処理実行の結果返却される、顔情報の登録結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request addFaceName(String faceName, List<Map<String, String>> faceFileCoordinateList) throws ApiClientException {
        Request request;
        // A null here means no authorized request could be built. Callers must check for a null
        // result as well as catching ApiClientException.
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("POST");
        request.setPath("/rest/recognition/v1/face");
        request.addJsonParam("faceName", faceName);
        // Each list entry maps a file ID to face coordinates. How the list is serialized is left
        // to Request.addJsonParam.
        request.addJsonParam("faceFileCoordinateList", faceFileCoordinateList);
        return request.send();
    }

    /**
     * 登録済みの顔情報一覧を返却します。
     * @param reload
     *            trueの場合、キャッシュがあっても再取得を行います。
     * @return 処理実行の結果返却される、顔情報一覧を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request getAllFaceName(boolean reload) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("GET");
        request.setPath("/rest/recognition/v1/face");
        // The reload flag is sent as "on" only when true. When false, the parameter is left out
        // rather than sent with another value.
        if (reload) {
            request.addParam("reload", "on");
        }
        return request.send();
    }

    /**
     * 指定の顔情報を返却します。
     * @param faceId
     *            登録された顔のID
     * @param reload
     *            trueの場合、キャッシュがあっても再取得を行います。
     * @return 処理実行の結果返却される、顔情報を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request getFaceName(String faceId, boolean reload) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("GET");
        // The ID is appended to the path exactly as given; this method does no encoding or
        // checking.
        request.setPath("/rest/recognition/v1/face/" + faceId);
        if (reload) {
            request.addParam("reload", "on");
        }
        return request.send();
    }

    /**
     * 登録された顔情報を変更します。
     *
     * @param faceId 登録された顔のID
     * @param faceName 顔の名称
     * @param faceFileCoordinateList { key:ファイルID, value:顔の座標 }のリスト
     * @param passphraseSetup
     *            nullでない場合のみ送信されます。
     * @return 処理実行の結果返却される、顔情報の変更結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request changeFaceName(String faceId, String faceName, List<Map<String, String>> faceFileCoordinateList, String passphraseSetup) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("PUT");
        request.setPath("/rest/recognition/v1/face/" + faceId);
        // passphraseSetup is optional and goes into the JSON body only when non-null. faceName and
        // the coordinate list are always added, even if null.
        if (passphraseSetup != null) {
            request.addJsonParam("passphraseSetup", passphraseSetup);
        }
        request.addJsonParam("faceName", faceName);
        request.addJsonParam("faceFileCoordinateList", faceFileCoordinateList);
        return request.send();
    }

    /**
     * 登録された顔を削除します。
     * @param faceId 登録された顔のID
     * @return 処理実行の結果返却される、顔情報の削除結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request deleteFaceName(String faceId) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("DELETE");
        // Only the path identifies the face to delete; no body parameters are added.
        request.setPath("/rest/recognition/v1/face/" + faceId);
        return request.send();
    }

    /**
     * 顔情報グループを作成します。
     * @param faceGroupName
     *            グループ名
     * @param faceIds
     *            顔情報ID
     * @return 処理実行の結果返却される、顔情報グループの作成結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request addFaceGroup(String faceGroupName, String[] faceIds) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("POST");
        request.setPath("/rest/recognition/v1/facegroup");
        request.addJsonParam("faceGroupName", faceGroupName);
        // The ID array is handed to addJsonParam unchanged, so the group members are whatever the
        // caller passes.
        request.addJsonParam("faceIds", faceIds);
        return request.send();
    }

    /**
     * 登録済の顔情報グループの一覧を取得します。
     * @param reload
     *            trueの場合、キャッシュがあっても再取得を行います。
     * @return 処理実行の結果返却される、顔情報グループ一覧を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request getAllFaceGroup(boolean reload) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("GET");
        request.setPath("/rest/recognition/v1/facegroup");
        // Same reload rule as for faces: the parameter appears only when reload is true.
        if (reload) {
            request.addParam("reload", "on");
        }
        return request.send();
    }

    /**
     * 指定の顔情報グループを返却します。
     * @param faceGroupId
     *            顔情報グループのID
     * @param reload
     *            trueの場合、キャッシュがあっても再取得を行います。
     * @return 処理実行の結果返却される、顔情報グループを含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request getFaceGroup(String faceGroupId, boolean reload) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("GET");
        request.setPath("/rest/recognition/v1/facegroup/" + faceGroupId);
        if (reload) {
            request.addParam("reload", "on");
        }
        return request.send();
    }

    /**
     * 登録された顔情報グループの情報を変更します。
     * @param faceGroupId
     *            顔情報グループのID
     * @param faceGroupName
     *            グループ名
     * @param faceIds
     *            顔情報ID
     * @return 処理実行の結果返却される、顔情報グループの変更結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request changeFaceGroup(String faceGroupId, String faceGroupName, String[] faceIds) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("PUT");
        request.setPath("/rest/recognition/v1/facegroup/" + faceGroupId);
        // A PUT sends both the name and the full ID array, so the call acts as a full replacement
        // of the group's fields.
        request.addJsonParam("faceGroupName", faceGroupName);
        request.addJsonParam("faceIds", faceIds);
        return request.send();
    }

    /**
     * 登録された顔情報グループを削除します。
     * @param faceGroupId
     *            顔情報グループのID
     * @return 処理実行の結果返却される、顔情報グループの削除結果を含むHTTPレスポンス情報。
     * @throws ApiClientException
     *             リクエストの送信に失敗した場合
     */
    public Request deleteFaceGroup(String faceGroupId) throws ApiClientException {
        Request request;
        if ((request = getAuthorizedRequest()) == null) {
            return null;
        }
        request.setRequestMethod("DELETE");
        // The group is chosen by path alone, as in deleteFaceName.
        request.setPath("/rest/recognition/v1/facegroup/" + faceGroupId);
        return request.send();
    }
}
