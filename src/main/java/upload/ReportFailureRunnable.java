/*
 * Calls the task's ReportCallback.onFailure with the stored code when run, so a failure can be
 * posted to another thread.
 */
package upload;

public class ReportFailureRunnable implements Runnable {
    final ReportUploadTask task;
    final int code;

    public ReportFailureRunnable(ReportUploadTask task, int code) {
        this.task = task;
        this.code = code;
    }

    @Override
    public void run() {
        task.callback.onFailure(code);
    }
}
