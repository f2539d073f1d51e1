package upload;

public interface ReportCallback {
    void onSuccess();

    /** code 0: no network; 1: the upload failed. */
    void onFailure(int code);
}
