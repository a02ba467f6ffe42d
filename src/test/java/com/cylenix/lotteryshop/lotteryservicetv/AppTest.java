/*
 * Drives the app's screens in Robolectric against a LotteryServer started fresh for each test on a
 * free local port. setUp points Constent's two addresses at that server, clears the saved account
 * and token and grants storage permission; tearDown stops the server. Tests build activities,
 * press their views, and check toasts, started intents, preferences and dialogs. HTTP answers are
 * posted to the main looper from other threads, so idleUntil and nextStartedActivity keep running
 * that looper until the expected effect appears or ten seconds pass.
 */
package com.cylenix.lotteryshop.lotteryservicetv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import lotteryservice.LotteryServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String PHONE = "13800138000";
    private static final String PASSWORD = "secret";
    private final Application app = RuntimeEnvironment.getApplication();
    private LotteryServer server;
    private PreferenceManager pm;

    @Before
    public void setUp() throws Exception {
        server = new LotteryServer(0);
        // Id 42 is what sign-in returns as data.id. loginSavesTheAccountOrSaysWhy expects it to be
        // saved as the share key id.
        server.addAccount(PHONE, PASSWORD, "42");
        Constent.DOMIN = server.url();
        Constent.WEB_URL_MAIN = server.url() + "/toolsTV/";
        PreferenceManager.init(app);
        pm = PreferenceManager.getInstance();
        // Clearing the saved account and token means every test starts with no remembered user.
        pm.removeUserInfo();
        pm.setToken("");
        // Storage permission is granted by default. launcherShowsSavedAccountAndAsksForStorage
        // denies it to see the launcher ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherShowsSavedAccountAndAsksForStorage() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pm.setUserid(PHONE);
        pm.setPassword(PASSWORD);
        // The launcher intent comes from the manifest, so checking its class proves that
        // LoginActivity is the entry screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertEquals(PHONE, text(login, R.id.et_user));
        assertEquals(PASSWORD, text(login, R.id.et_password));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(login).getLastRequestedPermission().requestedPermissions);
        ((EditText) login.findViewById(R.id.et_password)).setText("");
        // With the password emptied, the prompt for phone and password is there at once, without
        // any idling, so it is decided on the main thread.
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入您的手机号和密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationTurnsEachScreenAndIsKept() {
        LoginActivity login = launch();
        // One press from the start leaves 90 stored in preferences.
        login.findViewById(R.id.rote_btn).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(90, pm.getRoteValue());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity web = Robolectric.buildActivity(MyWeb.class).setup().get();
        // Screens built afterwards read the stored angle. Launching the login screen again must
        // not turn it further: every view and the stored value stay at 90.
        Activity again = launch();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(90f, login.findViewById(R.id.main).getRotation(), 0);
        assertEquals(90f, main.findViewById(R.id.main_layout).getRotation(), 0);
        assertEquals(90f, web.findViewById(R.id.myWeb).getRotation(), 0);
        assertEquals(90f, again.findViewById(R.id.main).getRotation(), 0);
        assertEquals(90, pm.getRoteValue());
    }

    @Test
    public void secondBackWithinTwoSecondsClosesTheApp() {
        LoginActivity login = launch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back press only warns with a toast. The second, within two seconds, finishes
        // the login screen and also the MainActivity opened earlier.
        login.onBackPressed();
        assertEquals("再按一次退出红单助手", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertTrue(main.isFinishing());

        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing toasts makes sure the next check sees this screen's toast, not the one shown
        // above.
        ShadowToast.reset();
        menu.onBackPressed();
        assertEquals("再按一次退出红单助手", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void webScreenBridgesOnlyTheMainSite() {
        pm.setToken("token-1");
        MyWeb myWeb = Robolectric.buildActivity(MyWeb.class).setup().get();
        WebView web = myWeb.findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(web);
        assertEquals(Constent.WEB_URL_MAIN, page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        MyWeb.HtmlInteract bridge = (MyWeb.HtmlInteract) page.getJavascriptInterface("HtmlInteract");
        WebViewClient client = page.getWebViewClient();

        // The bridge hands out the token only once a page under WEB_URL_MAIN has started. A page
        // from another host leaves it null.
        client.onPageStarted(web, "http://other.example/toolsTV/", null);
        assertNull(bridge.getTooken());
        client.onPageStarted(web, Constent.WEB_URL_MAIN + "home", null);
        assertEquals("token-1", bridge.getTooken());

        // tel: links start a dial intent, and weixin: links start a view intent with the same URI.
        // The client returns true for both, so the web view does not load them itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", pay.getDataString());
        // With activity checking on, starting an intent that nothing handles throws, as on a TV
        // without a dialer or pay app. The client still returns true without throwing.
        shadowOf(app).checkActivities(true); // a TV with no dialer or pay app
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
        String next = Constent.WEB_URL_MAIN + "chart";
        // Other main-site pages are loaded by the client itself, with DOMIN sent as the Referer
        // header.
        assertTrue(client.shouldOverrideUrlLoading(web, next));
        assertEquals(next, page.getLastLoadedUrl());
        assertEquals(Constent.DOMIN, page.getLastAdditionalHttpHeaders().get("Referer"));
        // With two history entries, the back key goes back inside the web view and is reported as
        // handled.
        page.pushEntryToHistory(Constent.WEB_URL_MAIN);
        page.pushEntryToHistory(next);
        assertTrue(myWeb.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, page.getGoBackInvocations());

        bridge.exitWeb("登录已失效");
        assertEquals("登录已失效", ShadowToast.getTextOfLatestToast());
        assertEquals("", pm.getToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(myWeb.isFinishing());
    }

    @Test
    public void menuOpensWebAndLogsOut() {
        pm.setToken("token-1");
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.zh_btn).performClick();
        assertEquals(MyWeb.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.logout_btn).performClick();
        assertEquals("", pm.getToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void loginSavesTheAccountOrSaysWhy() throws Exception {
        LoginActivity login = launch();
        // A wrong password gets the server's own message, which appears only after the looper has
        // run the posted answer.
        logIn(login, PHONE, "wrong");
        idleUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // 1380013800 has ten digits, while PHONE has eleven. The refusal toast is there at once,
        // without idling.
        logIn(login, "1380013800", PASSWORD);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        // A successful sign-in opens the web screen. It saves the phone, the password as typed,
        // the returned id and a non-empty token.
        logIn(login, PHONE, PASSWORD);
        assertEquals(MyWeb.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(PHONE, pm.getUserid());
        assertEquals(PASSWORD, pm.getPassword());
        assertEquals("42", pm.getSharedkey_id());
        assertFalse(pm.getToken().isEmpty());

        // With the server stopped, the request cannot connect and the generic failure toast
        // appears.
        server.stop();
        logIn(login, PHONE, PASSWORD);
        idleUntil(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void versionCheckOffersNewerReleaseOrSaysWhy() throws Exception {
        launch();
        // No release is set yet, so the server answers status 1, and its message is shown as a
        // toast with no dialog.
        idleUntil(() -> "暂无版本信息".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());

        server.setRelease(2, new byte[16]);
        launch();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("立即更新", ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok)).getText());

        server.stop();
        launch();
        idleUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void savedTokenSignsInWhenTheServerIssuedIt() throws Exception {
        server.setRelease(1, new byte[16]);
        // Signing in first makes the server issue a token for id 42. nextStartedActivity drains
        // the web screen that sign-in opened.
        logIn(launch(), PHONE, PASSWORD);
        nextStartedActivity();

        // The saved token is one the server issued, so launching goes straight to the web screen.
        launch();
        assertEquals(MyWeb.class.getName(), nextStartedActivity().getComponent().getClassName());

        // A token the server never issued gets the server's expired-login message, and no screen
        // is started.
        pm.setToken("forged");
        launch();
        idleUntil(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateInstallsOnlyAFileSignedLikeTheApp() throws Exception {
        // The fixed seed 7 gives the same 50,000 bytes on each run, so the saved file can be
        // compared byte for byte.
        byte[] apk = new byte[50_000];
        new Random(7).nextBytes(apk);
        server.setRelease(2, apk);
        File saved = new File(Environment.getExternalStorageDirectory(), "LotteryTest4.apk");
        // The installed app and the downloaded archive get the same signature, which is the case
        // where installing goes ahead.
        Signature ours = new Signature("0a0b0c");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{ours};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{ours};
        packages.setPackageArchiveInfo(saved.getAbsolutePath(), archive);

        Button button = updateDialog();
        bindDownload(button);
        // The install intent views the file with the APK MIME type through a content URI of the
        // app's file provider.
        Intent install = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.cylenix.lotteryshop.lotteryservicetv.fileProvider", install.getData().getAuthority());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        assertTrue(button.getText().toString().matches("正在更新\\(\\d+%\\)"));

        // With a differently signed archive, the service stops itself, deletes the file and starts
        // no install.
        archive.signatures = new Signature[]{new Signature("0d0e0f")};
        DownloadService service = bindDownload(updateDialog());
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(saved.exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The dialog is fetched while the server still runs. Stopping the server before the press
        // makes the download fail.
        Button last = updateDialog();
        server.stop();
        ShadowToast.reset();
        bindDownload(last);
        String started = ShadowToast.getTextOfLatestToast();
        idleUntil(() -> !started.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Constent.DOMIN.substring("http://".length())));
    }

    private LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void logIn(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.et_user)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    private Button updateDialog() throws Exception {
        // Counting the dialogs shown so far makes the wait end on a new update dialog, not on one
        // from an earlier launch.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        idleUntil(() -> ShadowDialog.getShownDialogs().size() > shown);
        return ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok);
    }

    // presses the update button; the host's part: it creates DownloadService and hands its binder to the app
    private DownloadService bindDownload(Button button) {
        Intent intent = new Intent(app, DownloadService.class);
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, intent);
        // The binder comes from the service object before onCreate runs. create() at the end
        // starts that same object and returns it, so the test can watch it stop itself.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), controller.get().onBind(intent));
        button.performClick();
        assertEquals(intent.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        return controller.create().get();
    }

    private Intent nextStartedActivity() throws Exception {
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent it found, since captured locals must
        // be effectively final.
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        // Waits up to ten seconds. Each round runs the posted main-thread tasks, checks the
        // condition, then sleeps 20 ms so that OkHttp's threads can finish and post.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
