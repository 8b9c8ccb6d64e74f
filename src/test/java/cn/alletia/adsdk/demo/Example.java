/*
 * Runs the demo game under Robolectric in one pass. It builds an Activity and drives NgadAgent
 * through interstitial, banner, video and splash ads in the order the ad framework would. It then
 * starts the stub config and WeChat servers and the stub WeChat app, and walks WeChatApi through
 * init, two shares, login and user info. Each step prints a line with its result, so the output
 * reads as a transcript. The main looper only moves when run or WeChatApp's waits advance it, so
 * asynchronous work happens only at those points.
 */
package cn.alletia.adsdk.demo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.google.extra.platform.Utils;
import com.norneVio.ADAgents.NgadAgent;
import com.norneVio.ADAgents.WelcomeActivity;
import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.ralbeFen.WeChat.WeChatApi;
import com.ralbeFen.WeChat.WeChatLoginResult;
import com.ralbeFen.WeChat.WeChatResult;
import com.ralbeFen.WeChat.WeChatUserInfo;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ConfigServer;
import stubs.WeChatApp;
import stubs.WeChatServer;

/**
 * The example: a game that drives the ad agent as its ad framework would, then calls WeChatApi.
 * Run by the README's start command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private Activity game;

    /**
     * Each result is printed through its toString, so an ADParam status shows as its enum name,
     * such as LOAD_SUCCESS.
     */
    private static void say(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due. run(0)
     * runs only what is already due.
     */
    private static void run(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        // setup takes the Activity through create, start and resume, so it can start other
        // activities and host windows.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        ads();
        weChat();
    }

    private void ads() {
        NgadAgent agent = new NgadAgent();
        agent.init(game);
        agent.loadAdSource(new ADSourceParam("demo-app"));
        ADParam plaque = new ADParam(1, "plaque", "plaque-demo");
        // The load is asked before the source has finished init, so the first status printed is
        // NONE. The run(0) that follows lets the queued init and load complete.
        agent.loadIntersitial(plaque);
        say("plaque load asked before init", plaque.getStatus());
        run(0);
        say("ad source init", agent.IsInited() ? "done" : "failed");
        say("plaque load", plaque.getStatus());
        agent.openIntersitial(plaque);
        say("plaque open", plaque.getStatus());
        agent.closeIntersitial(plaque);
        say("plaque close", plaque.getStatus());

        ADParam banner = new ADParam(2, "banner", "banner-demo");
        agent.loadBanner(banner);
        // A banner load reports its status at once, but the open only takes effect after run(0).
        say("banner load", banner.getStatus());
        agent.openBanner(banner);
        run(0);
        say("banner open", banner.getStatus());
        agent.closeBanner(banner);
        say("banner close", banner.getStatus());

        ADParam video = new ADParam(3, "video", "video-demo");
        agent.loadVideo(video);
        run(0);
        say("video load", video.getStatus());
        agent.openVideo(video);
        run(0);
        say("video open, playing", video.getStatus());
        // The video reports OPEN_SUCCESS only once playback completes, which takes five seconds of
        // looper time.
        run(5000);
        say("video played to its end", video.getStatus());
        agent.closeVideo(video);
        say("video close", video.getStatus());

        ADParam splash = new ADParam(4, "splash", "splash-demo");
        agent.loadSplash(splash);
        say("splash load", splash.getStatus());
        agent.openSplash(splash);
        // openSplash starts another activity. Robolectric only records the intent, so the example
        // builds WelcomeActivity from it by hand.
        Intent intent = shadowOf(game).getNextStartedActivity();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        run(0);
        say("splash open, title", ((TextView) welcome.findViewById(R.id.app_title)).getText());
        say("splash open, description", ((TextView) welcome.findViewById(R.id.app_desc)).getText());
        say("splash open, skip view", ((TextView) welcome.findViewById(R.id.skip_view)).getText());
        // Four more seconds of looper time let the countdown run out and the ad close, and
        // WelcomeActivity finishes itself.
        run(4000);
        say("splash finished once the ad closed", welcome.isFinishing());
    }

    private static String describe(WeChatResult result) {
        // Shows the ret code, then the reason in brackets: 1 is success, 2 cancelled, 0 failure.
        return result.getRetCode() + " (" + result.getReason() + ")";
    }

    private void weChat() throws Exception {
        ConfigServer.start();
        WeChatServer.start();
        Utils.init(game);
        // The stub reports the SDK's own level, so the installed and version checks before shares
        // and login pass.
        WeChatApp.install(Build.SDK_INT);
        WeChatApi api = WeChatApi.getInstance();
        // init first takes its app id from the app's asset. The config server's id replaces it
        // later, which the next wait detects.
        String assetAppId = "wx00000000demo0001";
        api.init(game, success -> say("wechat init", success + ", APP_ID " + WeChatApi.APP_ID));
        // runUntil keeps running pending work until the condition holds, here until the server's
        // APP_ID has replaced the asset's.
        WeChatApp.runUntil(() -> !assetAppId.equals(WeChatApi.APP_ID));
        say("wechat config server applied, APP_ID", WeChatApi.APP_ID);
        say("wechat isSupportCommon", api.isSupportCommon());
        say("wechat isSupportPay", api.isSupportPay());

        AtomicReference<WeChatResult> result = new AtomicReference<>();
        // The stub app records the request, awaitRequest waits for it, and reply answers it. The
        // example reads result right after reply, with no wait.
        api.shareText("Come and play", "", SendMessageToWX.Req.WXSceneSession, result::set);
        WeChatApp.awaitRequest();
        WeChatApp.reply(new SendMessageToWX.Resp());
        say("wechat shareText", describe(result.get()));

        Bitmap thumb = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(0xFF1E5AA8);
        api.shareWebpage("https://example.com/game", "The game", "Play it", SendMessageToWX.Req.WXSceneTimeline,
                thumb, result::set);
        WeChatApp.awaitRequest();
        SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
        // A cancelled reply makes the share end with ret code 2.
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WeChatApp.reply(cancelled);
        say("wechat shareWebpage", describe(result.get()));

        AtomicReference<WeChatLoginResult> login = new AtomicReference<>();
        api.login(login::set);
        // The request bundle is decoded only to copy its state into the reply.
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(WeChatApp.awaitRequest());
        SendAuth.Resp auth = new SendAuth.Resp();
        // The stub server turns this code into the user's identity; in WeChatApiTest the nickname
        // returned equals the code.
        auth.code = "player";
        auth.state = req.state;
        WeChatApp.reply(auth);
        // Unlike a share, the login result arrives some time after the reply, once the code has
        // been exchanged for a token, so the example waits for it.
        WeChatApp.runUntil(() -> login.get() != null);
        say("wechat login", describe(login.get()) + ", openid "
                + login.get().getWeChatLoginAccessTokenResult().openid);
        say("wechat isLogined", api.isLogined());

        AtomicReference<WeChatUserInfo> info = new AtomicReference<>();
        // User info is fetched with the token just obtained, and its callback also arrives later.
        api.updateUserInfo(info::set);
        WeChatApp.runUntil(() -> info.get() != null);
        say("wechat updateUserInfo", describe(info.get()) + ", nickname " + info.get().nickname);
    }
}
