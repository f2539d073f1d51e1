/*
 * Calls the task's ReportCallback.onSuccess when run, so a success can be posted to another
 * thread.
 */
package upload;

public class ReportSuccessRunnable implements Runnable {
    final ReportUploadTask task;

    public ReportSuccessRunnable(ReportUploadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.callback.onSuccess();
    }
}
