/*
 * Runs a rotatable TV login screen that checks for a newer app version before signing in. onCreate
 * sets up preferences, requests storage write permission, restores the saved rotation and sizes
 * the views to the real display. It then pre-fills the saved credentials and queries the server
 * version. When the server version is newer, a dialog's button binds DownloadService, which starts
 * the download, and the button shows its progress. Otherwise a saved token is validated, and
 * success opens MyWeb. Manual login sends the phone number and an MD5 of the password, and on
 * success stores the credentials, token and id. Rotation is tracked in count and persisted in
 * degrees.
 */
package com.cylenix.lotteryshop.lotteryservicetv;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cylenix.lotteryshop.lotteryservicetv.bean.LoginRes;
import com.cylenix.lotteryshop.lotteryservicetv.bean.VersionRes;
import com.cylenix.lotteryshop.lotteryservicetv.callback.TCallBack;
import com.cylenix.lotteryshop.lotteryservicetv.util.Utils;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

public class LoginActivity extends Activity {
    private LinearLayout ll;
    private LinearLayout ll1;
    private LinearLayout ll2;
    private LinearLayout ll3;
    private RelativeLayout rl4;
    private Button rote_btn;
    private Button login_btn;
    private RelativeLayout main;
    /**
     * Index of the next quarter turn. rote animates to (count % 4) * 90 + (count / 4) * 360
     * degrees and then increments it, so onAnimationEnd sees the incremented value.
     */
    private int count = 1;
    /**
     * Width and height hold the real display size in pixels, set in initView and used for every
     * resize and translation.
     */
    private int width = 0;
    private int height = 0;

    private ObjectAnimator objectAnimator;
    private ObjectAnimator objectAnimator2;
    private ObjectAnimator objectAnimator3;
    private AnimatorSet set;
    private int roteValue = 0;
    /**
     * When true, the next rote plays only the rotation without translations; it is set only for a
     * saved angle of 180.
     */
    private Boolean isFirst = false;
    private EditText et_user;
    private EditText et_password;
    private PreferenceManager pm;
    private ArrayList<String> urls;
    /**
     * Static so DownloadService can read it when it is created; it stays empty until a successful
     * version response fills it.
     */
    public static String DOWN_APK_URL = "";
    /**
     * Static, so it is shared by all instances. It is true for two seconds after a first back
     * press.
     */
    private static boolean mBackKeyPressed;
    private Button updateButton;


    private DownloadService myService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Log.e("xms", "当前android版本：" + Build.VERSION.SDK_INT);

        // init must run before getInstance, and pm must be ready before initView reads the saved
        // credentials.
        PreferenceManager.init(getApplicationContext());
        pm = PreferenceManager.getInstance();
        // DownloadService writes to external storage, which needs this permission; the request is
        // not awaited, and startup continues at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        // The saved angle must be read before initRote, and initView must run before initRote
        // because initRote uses main, width and height.
        roteValue = pm.getRoteValue();
        initView();

        initRote();

    }

    /**
     * Queries the server version with type 3. A nonzero status shows the server message. Status 0
     * stores the download URL from the local_version_name field, the installed versionCode and the
     * server apk_version, then lets progressVersion decide.
     */
    public void getServiceVersion(){
        String url = Constent.DOMIN +Constent.QUERYVERSION;
        OkHttpUtils.get().url(url)
                .addParams("type","3")
                .build().execute(new TCallBack<String>() {

            @Override
            public void onResponse(String response, int id) {
                super.onResponse(response, id);
                Gson gson = new Gson();
                VersionRes versionRes = gson.fromJson(response,VersionRes.class);
                if (versionRes.getStatus() != 0){
                    Toast.makeText(LoginActivity.this,versionRes.getMessage(),Toast.LENGTH_SHORT).show();
                }else {
                    DOWN_APK_URL = versionRes.getData().getLocal_version_name();
                    try {
                        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        // A versionCode of 0 makes progressVersion never offer an update.
                        versionCode = 0;
                        e.printStackTrace();
                    }
                    serviceVersion = versionRes.getData().getApk_version();
                    progressVersion();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                super.onError(call, e, id);
                Log.e("xms",e.getMessage() + "," + e.getCause());
                Log.e("xms","获取数据失败");
                Toast.makeText(LoginActivity.this,"获取数据失败",Toast.LENGTH_SHORT).show();
            }
        });
    }
    private int versionCode = 0 ;
    private int serviceVersion = 0 ;
    private void progressVersion(){
        // Example: installed 5 and server 7 give -1, which shows the update dialog. Installed 7
        // and server 7, or installed 0, give 1, which leads to token validation if a token is
        // saved.
        int resultCode = versionCode < serviceVersion && versionCode != 0 ? -1 : 1 ;
        if(resultCode == -1) {
            View view = View.inflate(this,R.layout.dialog_update,null);
            Dialog dialog = new AlertDialog.Builder(this).create();
            dialog.show();
            // Touching outside cannot close the dialog, so the update prompt stays until the
            // button is used.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(view);
            updateButton = view.findViewById(R.id.btn_ok);
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(LoginActivity.this,DownloadService.class);
                    // Binding with BIND_AUTO_CREATE creates DownloadService, whose onCreate starts
                    // the download; progress then arrives through conn.
                    bindService(intent,conn, Service.BIND_AUTO_CREATE);
                }
            });
        }else if (!TextUtils.isEmpty(pm.getToken())){
            tvTokenValidate();
        }

    }

    /**
     * On connect it keeps the service, which also tells onDestroy to unbind, and registers a
     * listener that forwards each percent to progressHandler.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("xms","onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("xms","onServiceConnected");
            myService = ((DownloadService.MsgBinder)service).getService();
            myService.setOnProgressListener(new DownloadService.OnProgressListener() {
                @Override
                public void onProgress(int progress) {
                    Message message = new Message();
                    message.arg1 = progress;
                    progressHandler.sendMessage(message);
                }
            });
        }
    };
    /**
     * Writes the percent into the dialog button; a value of 100 is ignored.
     */
    private Handler progressHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.arg1 != 100) updateButton.setText("正在更新(" + msg.arg1+ "%)");
        }
    };

    /**
     * Builds the initial animators, attaches the listener that resizes the layout after every
     * turn, maps the saved angle to count, and replays that angle once if it is nonzero.
     */
    private void initRote() {
        objectAnimator = ObjectAnimator.ofFloat(main, "rotation", count % 4 * 90);
        objectAnimator2 = ObjectAnimator.ofFloat(main, "translationX", main.getTranslationX(), (width - height) / 2, main.getTranslationX() + (width - height) / 2);
        objectAnimator3 = ObjectAnimator.ofFloat(main, "translationY", main.getTranslationX(), (height - width) / 2, main.getTranslationX() + (height - width) / 2);

        set = new AnimatorSet();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ViewGroup.LayoutParams layoutParams = main.getLayoutParams();
                ViewGroup.LayoutParams layoutParams1 = rl4.getLayoutParams();

                // An even count after the increment means the turn ended at 90 or 270, so width
                // and height are swapped. For 1920x1080, main becomes 1080 wide and 1920 tall, rl4
                // becomes 1920 / 5 * 2 = 768 high, and the padding becomes 1080 / 6 = 180.
                if (count % 2 == 0) {
                    layoutParams.height = width;
                    layoutParams.width = height;

                    ll1.setPadding(height / 6, 0, height / 6, 0);
                    ll2.setPadding(height / 6, 0, height / 6, 0);
                    ll3.setPadding(height / 6, 0, height / 6, 0);

                    layoutParams1.height = (width / 5) * 2;
                    layoutParams1.width = height;
                } else {
                    layoutParams.height = height;
                    layoutParams.width = width;

                    ll1.setPadding(width / 6, 0, width / 6, 0);
                    ll2.setPadding(width / 6, 0, width / 6, 0);
                    ll3.setPadding(width / 6, 0, width / 6, 0);

                    layoutParams1.height = (height / 5) * 2;
                    layoutParams1.width = width;
                }
                main.setLayoutParams(layoutParams);
                rl4.setLayoutParams(layoutParams1);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Chooses count so that the next rote lands on the saved angle. 90 gives count 1 and a
        // turn to 90, 180 gives count 2 and a turn to 180 without translations, and 270 gives
        // count 3. A saved 0 gives count 1, and no rote runs. Angles that are not multiples of 90
        // leave count unchanged.
        switch (roteValue % 360) {
            case 0:
                count = 1;
                break;
            case 90:
                count = 1;
                break;
            case 180:
                count = 2;
                isFirst = true;
                break;
            case 270:
                count = 3;
                break;
        }
        // A duration of 50 ms makes the restored rotation appear almost immediately.
        if (roteValue > 0) {
            rote();
        }
    }

    private void initView() {
        main = findViewById(R.id.main);
        ll = findViewById(R.id.ll);
        ll1 = findViewById(R.id.ll1);
        ll2 = findViewById(R.id.ll2);
        ll3 = findViewById(R.id.ll3);
        rl4 = findViewById(R.id.rl4);
        DisplayMetrics metrics = new DisplayMetrics();
        // On API 17 and later getRealMetrics gives the full display size including system bars;
        // older versions fall back to Display getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        }
        // main fills the display and rl4 takes two fifths of its height. Example: a height of 1080
        // gives 432 and a width of 1920 gives a padding of 320; integer division drops remainders.
        ViewGroup.LayoutParams layoutParams = main.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        main.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParams1 = rl4.getLayoutParams();
        layoutParams1.height = (height / 5) * 2;
        layoutParams1.width = width;
        rl4.setLayoutParams(layoutParams1);

        ll1.setPadding(width / 6, 0, width / 6, 0);
        ll2.setPadding(width / 6, 0, width / 6, 0);
        ll3.setPadding(width / 6, 0, width / 6, 0);

        rote_btn = findViewById(R.id.rote_btn);
        rote_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rote();
            }
        });
        login_btn = findViewById(R.id.login_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Login();
            }
        });

        et_user = findViewById(R.id.et_user);
        et_password = findViewById(R.id.et_password);

        et_user.setText(pm.getUserid());
        et_password.setText(pm.getPassword());
        // The version check runs last, after pm and the views it relies on are ready.
        getServiceVersion();
    }
    /**
     * Sends the stored shared id and token. Status 0 opens MyWeb without typing credentials; a
     * nonzero status shows the server message. Errors are left to TCallBack.
     */
    public void tvTokenValidate() {
        String url = Constent.DOMIN +Constent.TVTOKENVALIDATE;
        OkHttpUtils.get().url(url)
                .addParams("userid",pm.getSharedkey_id())
                .addParams("tvToken",pm.getToken())
                .build().execute(new TCallBack<String>() {

            @Override
            public void onResponse(String response, int id) {
                super.onResponse(response, id);
                Gson gson = new Gson();
                Log.e("xms",response);
                LoginRes loginRes = gson.fromJson(response,LoginRes.class);
                if (loginRes.getStatus() != 0){
                    Toast.makeText(LoginActivity.this,loginRes.getMessage(),Toast.LENGTH_SHORT).show();
                }else {
                    startActivity(new Intent(LoginActivity.this,MyWeb.class));
                }
            }
            @Override
            public void onError(Call call, Exception e, int id) {
                super.onError(call, e, id);

            }
        });
    }

    public void rote() {
        // The angle keeps growing across full turns so the animation always moves forward.
        // Example: count 4 targets 360 and count 5 targets 450 rather than 90.
        objectAnimator.setFloatValues((count % 4) * 90 + ((count / 4) * 360));

        objectAnimator2 = ObjectAnimator.ofFloat(main, "translationX", main.getTranslationX(), (width - height) / 2, main.getTranslationX() + (width - height) / 2);
        objectAnimator3 = ObjectAnimator.ofFloat(main, "translationY", main.getTranslationX(), (height - width) / 2, main.getTranslationX() + (height - width) / 2);
        // Each translation animates through three values: the current offset, half the
        // width-height difference, and the current offset plus that half. Example for 1920x1080:
        // the odd-count branch uses 420 for X and -420 for Y, and the even branch uses the
        // opposite signs.
        if (count % 4 == 1 || count % 4 == 3) {
            objectAnimator2 = ObjectAnimator.ofFloat(main, "translationX", main.getTranslationX(), (width - height) / 2, main.getTranslationX() + (width - height) / 2);
            objectAnimator3 = ObjectAnimator.ofFloat(main, "translationY", main.getTranslationY(), (height - width) / 2, main.getTranslationY() + (height - width) / 2);
        } else {
            objectAnimator2 = ObjectAnimator.ofFloat(main, "translationX", main.getTranslationX(), (height - width) / 2, main.getTranslationX() + (height - width) / 2);
            objectAnimator3 = ObjectAnimator.ofFloat(main, "translationY", main.getTranslationY(), (width - height) / 2, main.getTranslationY() + (width - height) / 2);
        }
        // A fresh AnimatorSet is built on every call, so the listeners are copied over to keep the
        // resize in onAnimationEnd firing.
        ArrayList<Animator.AnimatorListener> listeners = set.getListeners();
        set = new AnimatorSet();
        for (Animator.AnimatorListener listener : listeners) {
            set.addListener(listener);
        }
        if (isFirst) {
            set.play(objectAnimator);
        } else {
            set.play(objectAnimator3).with(objectAnimator).with(objectAnimator2);
        }

        set.setDuration(50);
        // Saves the target angle modulo 360 before count is incremented. Example: count 5 saves
        // 90, which initRote later maps back to a turn to 90.
        pm.setShareRoteValue(90*(count%4));
        isFirst = false;
        count++;
        set.start();
    }



    /**
     * Requires a non-empty user and password and a user exactly 11 characters long, then sends the
     * user, the MD5 of the password from Utils.md5Password and logintype TV. On success it saves
     * the user and the password as entered for pre-filling, plus the token and id, and opens
     * MyWeb.
     */
    public void Login(){
        String url = Constent.DOMIN +Constent.LOGIN;
        final String user = et_user.getText().toString().trim();
        final String upw = et_password.getText().toString().trim();
        if (user.length() == 0 || upw.length() == 0){
            Toast.makeText(this,"请输入您的手机号和密码",Toast.LENGTH_SHORT).show();
            return;
        }
        if (user.length() != 11){
            Toast.makeText(this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
            return;
        }
        OkHttpUtils.get().url(url)
                .addParams("user",user)
                .addParams("upw", Utils.md5Password(upw))
                .addParams("logintype","TV")
                .build().execute(new TCallBack<String>() {

            @Override
            public void onResponse(String response, int id) {
                super.onResponse(response, id);
                Gson gson = new Gson();
                LoginRes loginRes = gson.fromJson(response,LoginRes.class);
                if (loginRes.getStatus() != 0){
                    Log.e("xms",loginRes.getMessage());
                    Toast.makeText(LoginActivity.this,loginRes.getMessage(),Toast.LENGTH_SHORT).show();
                }else {
                    Log.e("xms","login success");
                    pm.setUserid(user);
                    pm.setPassword(upw);
                    pm.setToken(loginRes.getData().getToken());
                    pm.setShareId(loginRes.getData().getId());
                    startActivity(new Intent(LoginActivity.this,MyWeb.class));
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                Toast.makeText(LoginActivity.this,"登录失败",Toast.LENGTH_SHORT).show();
                Log.e("xms",e.getMessage() + "," + e.getCause());
                super.onError(call, e, id);
            }
        });

    }

    @Override
    public void onBackPressed() {
        if (!mBackKeyPressed) {
            Toast.makeText(LoginActivity.this,"再按一次退出红单助手",Toast.LENGTH_SHORT).show();
            mBackKeyPressed = true;
            // reset the flag after two seconds
            final Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    mBackKeyPressed = false;
                    timer.cancel();
                }
            }, 2000);
        } else {
            MyApplication myApplication = (MyApplication) getApplication();
            myApplication.exitApp();
        }

    }

    @Override
    protected void onDestroy() {
        // myService is set only in onServiceConnected, so unbinding happens only after a
        // connection was made.
        if (myService != null) {
            unbindService(conn);
        }
        super.onDestroy();
    }
}
