/*
 * Runs FileConvertTask for the UI and publishes its state through a LiveData of immutable
 * FileConvertStatus values. The value starts as TASK_NOT_STARTED, and startConvert sets
 * TASK_RUNNING before executing the task. The task's end listener then replaces it with TASK_END,
 * carrying the error type and converted list. An observer that attaches later receives the latest
 * value, as LiveData does.
 */
package com.epson.memcardacc;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

public class FileConvertViewModel extends AndroidViewModel {

    private FileConvertTask mFileConvertTask;
    /** タスク終了時リスナー */
    private final FileConvertTask.ConvertEndListener mConvertEndListener =
            new FileConvertTask.ConvertEndListener() {
                @Override
                public void onConvertEnd(FileConvertTask.ErrorType errorType, ArrayList<String> convertFileList) {
                    // The list is null whenever errorType is not NO_ERROR.
                    mFileConvertStatusLiveData.setValue(new FileConvertStatus(
                            ConvertStatus.TASK_END,
                            errorType,
                            convertFileList));
                }
            };
    /** ProgressとResultを持つLiveData */
    private final MutableLiveData<FileConvertStatus> mFileConvertStatusLiveData = new MutableLiveData<>();

    public FileConvertViewModel(Application application) {
        super(application);
        // setValue is the main-thread LiveData setter, so this constructor and startConvert must
        // run on the main thread.
        mFileConvertStatusLiveData.setValue(new FileConvertStatus());
    }

    public void startConvert(ArrayList<String> orgFileList) {

        // Published before execute so that observers see the running state before any end state.
        mFileConvertStatusLiveData.setValue(new FileConvertStatus(ConvertStatus.TASK_RUNNING));

        mFileConvertTask = new FileConvertTask(orgFileList, mConvertEndListener);
        mFileConvertTask.execute();
    }

    public LiveData<FileConvertStatus> getData() {
        return mFileConvertStatusLiveData;
    }


    enum ConvertStatus {
        /** タスク未実行 */
        TASK_NOT_STARTED,
        /** タスク実行中 */
        TASK_RUNNING,
        /** タスク終了 */
        TASK_END
    }

    /** AsyncTask(HEIC-->JPG変換)のステータス情報 */
    static public class FileConvertStatus {

        /** エラー情報 */
        private final FileConvertTask.ErrorType mErrorType;

        /** HEIC-->JPG変換ステータス状態 */
        private final ConvertStatus mConvertStatus;

        /** 印刷ファイルリスト */
        private final ArrayList<String> mConvertFileList;

        /** デフォルトコンストラクタ。初期状態を作成 */
        public FileConvertStatus() {
            this(ConvertStatus.TASK_NOT_STARTED);
        }

        /** コンストラクタ */
        public FileConvertStatus(ConvertStatus converStatus) {
            // States other than TASK_END carry NO_ERROR and a null list; only the end listener
            // supplies a list.
            this(converStatus, FileConvertTask.ErrorType.NO_ERROR, null);
        }

        /** コンストラクタ */
        public FileConvertStatus(ConvertStatus convertStatus, FileConvertTask.ErrorType errorType, ArrayList<String> convertFileList) {
            mErrorType = errorType;
            mConvertStatus = convertStatus;
            mConvertFileList = convertFileList;
        }

        /** ステータスの取得 */
        public ConvertStatus getConvertStatus() {
            return mConvertStatus;
        }

        /** エラー情報の取得 */
        public FileConvertTask.ErrorType getErrorType() {
            return mErrorType;
        }

        /** HEIC-->JPG変換後の印刷ファイルリスト */
        public ArrayList<String> getConvertFileList() {
            return mConvertFileList;
        }
    }
}
