/*
 * Finds an APK by name in the app's external Downloads folder and opens it with the system
 * installer. install does not check the file itself; isApkReady tests for a present, non-empty
 * file.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/** Hands the APK downloaded from url (kept as Downloads/<name>.apk in the app's files) to the package installer. */
public class ApkInstaller {
    private final Context context;
    private final File file;

    public ApkInstaller(Context context, String name, String url) {
        this.context = context;
        // The path depends only on name, so the same name always maps to the same file.
        this.file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name + ".apk");
    }

    public boolean isApkReady() {
        return file.isFile() && file.length() > 0;
    }

    public void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK lets the installer start even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
