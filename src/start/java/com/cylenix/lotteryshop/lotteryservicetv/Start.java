/*
 * The app's start here: Robolectric, the app's host, opens the launcher (LoginActivity) against the service
 * stand-in (lotteryservice.LotteryServer) on 127.0.0.1, which holds one account and one release, and prints
 * what the screen shows. Run by the README's start command.
 */
package com.cylenix.lotteryshop.lotteryservicetv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import lotteryservice.LotteryServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The port comes from the system property port. The default, 0, lets the system pick a
        // free port, which url() then reports.
        LotteryServer server = new LotteryServer(Integer.getInteger("port", 0));
        server.addAccount("13800138000", "123456", "1");
        server.setRelease(1, new byte[4096]);
        // Both static addresses are set before the activity is built, because the launcher starts
        // talking to the service as it comes up. The web URL is the main site under /toolsTV/.
        Constent.DOMIN = server.url();
        Constent.WEB_URL_MAIN = server.url() + "/toolsTV/";
        System.out.println("service stand-in at " + server.url() + ", account 13800138000 / 123456");

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // Fifty rounds of idling the main looper with 20 ms sleeps take about one second. That
        // gives the HTTP answers, which OkHttp delivers by posting to the main thread, time to
        // arrive and be handled before the screen is printed.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        print(login.getWindow().getDecorView(), "");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        server.stop();
    }

    private static void print(View view, String indent) {
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither a resource id nor text is not printed, but its children still are,
        // two spaces deeper per level. For example, a TextView with text Hi that sits two groups
        // down prints as four spaces, TextView, its id and "Hi".
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
