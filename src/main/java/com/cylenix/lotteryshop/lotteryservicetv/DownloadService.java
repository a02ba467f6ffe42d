/*
 * Downloads an APK from LoginActivity.DOWN_APK_URL to the external storage root as soon as the
 * service is created, reports whole-percent progress to a listener, and then opens the system
 * installer. onCreate starts a background thread that issues the OkHttpUtils download. Its
 * FileCallBack posts progress and completion as messages to a Handler, which calls the listener or
 * installApk. installApk first compares the archive's package name and signatures with the running
 * app, and deletes the file and stops if they differ. Clients bind through MsgBinder to reach the
 * service and set the listener; progress sent before a listener is set is dropped.
 */
package com.cylenix.lotteryshop.lotteryservicetv;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.Call;

public class DownloadService extends Service {

    /**
     * The same name is used both as the download target and to rebuild the path in installApk, so
     * the two always refer to one file under the external storage root.
     */
    public static String APK_NAME = "LotteryTest4.apk";
    private OnProgressListener onProgressListener;
    private NotificationManager manager;
    private Boolean autoDownLoad = false;
    /**
     * Highest percent already forwarded; only larger values below 100 pass, so each percent is
     * sent at most once per service instance.
     */
    private int currentProgress = 0;
    /**
     * Set by the binding activity in onServiceConnected; the listener is invoked from
     * handleMessage, not from the download thread.
     */
    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    public interface OnProgressListener {
        void onProgress(int progress);
    }

    public DownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Toast.makeText(this,"开始下载",Toast.LENGTH_LONG).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                okHttpDownLoadApk(LoginActivity.DOWN_APK_URL);
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MsgBinder();
    }
    public class MsgBinder extends Binder{
        public DownloadService getService(){
            return DownloadService.this;
        }
    }


    private void okHttpDownLoadApk(String url){
        Log.e("xms",url);
        Log.e("xms",APK_NAME);
        OkHttpUtils.get().url(url)
                .build().execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath(),APK_NAME) {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e("xms","onError :" + e.getMessage());

                Toast.makeText(DownloadService.this,e.getMessage(),Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(File response, int id) {
                // Completion is routed through the handler so installApk and startActivity run on
                // the handler's thread.
                handler.sendEmptyMessage(MSG_INSTALL_APK);
            }

            @Override
            public void inProgress(float progress, long total, int id) {
                autoDownLoad = false;
                if(autoDownLoad){
                    if(progress * 100 == 100){
                        handler.sendEmptyMessage(MSG_INSTALL_APK);
                    }
                }else {
                    // Example: progress 0.427 gives 42; if currentProgress is 41 it is forwarded,
                    // and a later 0.429 (also 42) is not. A value of 100 is never forwarded,
                    // because completion arrives through onResponse instead.
                    int progressResult = (int) (progress * 100);
                    if (currentProgress < progressResult && progressResult < 100) {
                        currentProgress = progressResult;
                        Message message = new Message();
                        message.what = MSG_UPDATE_PROGRESS;
                        message.arg1 = currentProgress;
                        handler.sendMessage(message);
                    }
                }
            }
        });
    }

    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_INSTALL_APK = 2 ;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the service, and messages from the download callbacks are handled there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_UPDATE_PROGRESS:
                    if(onProgressListener != null ) {
                        onProgressListener.onProgress(msg.arg1);
                    }
                    break;
                case MSG_INSTALL_APK:
                    installApk();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Verifies the downloaded file, then opens it with an ACTION_VIEW intent of the APK MIME type
     * so the package installer handles it.
     */
    private void installApk(){
        Log.e("xms","installApk运行了");
        File apkFile = new File(Environment.getExternalStorageDirectory(), APK_NAME);
        if (!isSignedLikeThisApp(apkFile)) {
            Log.e("xms","installApk: package or signature does not match");
            apkFile.delete();
            stopSelf();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24
            String authority = "com.cylenix.lotteryshop.lotteryservicetv.fileProvider";
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(FileProvider.getUriForFile(this, authority, apkFile), "application/vnd.android.package-archive");
            Log.e("xms",authority);

        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            // A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed in both
            // branches for startActivity to succeed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        stopSelf();
    }

    /**
     * Returns true only when the archive parses, carries at least one signature, has this app's
     * package name, and its signature set equals the installed one. Sets ignore order and
     * duplicates. A missing installed package gives false.
     */
    private boolean isSignedLikeThisApp(File apkFile) {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo archive = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
