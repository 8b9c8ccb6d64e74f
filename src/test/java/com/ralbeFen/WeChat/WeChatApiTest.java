/*
 * Tests WeChatApi under Robolectric against stub config and WeChat servers, and a stub WeChat app
 * that records each request and takes the test's reply. WeChatApi is a singleton with static ids.
 * So setUp clears the instance by reflection and resets APP_ID, APP_SECRET and the handler
 * callback before each test, while the servers start once for the class. The tests cover init from
 * the asset, the cache and the config server; the checks before a share; share replies; login with
 * token reuse and refresh; and user info. Asynchronous results are awaited through
 * WeChatApp.runUntil, wrapped by await so a time-out fails the test.
 */
package com.ralbeFen.WeChat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.extra.platform.Utils;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ConfigServer;
import stubs.WeChatApp;
import stubs.WeChatServer;

/** WeChatApi as a game calls it, with the WeChat app and its servers stood in for. */
@RunWith(RobolectricTestRunner.class)
public class WeChatApiTest {
    /**
     * The app id the stub config server returns. It differs from the asset's id, so a test can
     * tell when the server's answer has been applied.
     */
    private static final String SERVER_APP_ID = "wx00000000conf0001";
    private Activity activity;
    private WeChatApi api;

    @BeforeClass
    public static void startServers() throws Exception {
        ConfigServer.start();
        WeChatServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Resets the private static singleton, so getInstance creates a new WeChatApi instead of
        // reusing the state a previous test left.
        Field instance = WeChatApi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The ids are public statics that outlive the instance, so they are reset separately.
        WeChatApi.APP_ID = WeChatApi.APP_SECRET = "";
        // A callback left set by another test would take every reply away from WeChatApi.
        WeChatActivityHandler.mWeChatActivityHandlerCallback = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Utils' getters read a static context, so it is pointed at this test's fresh activity.
        Utils.init(activity);
        api = WeChatApi.getInstance();
    }

    /**
     * runUntil returns false on time-out; this turns that into a failed assertion.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", WeChatApp.runUntil(condition));
    }

    /** init, then the config server's answer applied. */
    private void initFromServer() throws InterruptedException {
        // init accepts a null listener.
        api.init(activity, null);
        await(() -> SERVER_APP_ID.equals(WeChatApi.APP_ID));
    }

    /**
     * Returns the next request the stub WeChat app received, and fails the test if none arrives.
     */
    private static Bundle awaitRequest() throws InterruptedException {
        Bundle request = WeChatApp.awaitRequest();
        assertNotNull("no request to WeChat", request);
        return request;
    }

    /**
     * Sets errCode before replying, so one helper covers success, cancel and refusal replies. It
     * returns resp for further checks.
     */
    private static <T extends BaseResp> T reply(T resp, int errCode) {
        resp.errCode = errCode;
        WeChatApp.reply(resp);
        return resp;
    }

    @Test
    public void initTakesTheAssetThenTheConfigServersIds() throws Exception {
        AtomicReference<String> idsAtCallback = new AtomicReference<>();
        // The callback runs before init returns, with the ids read from the asset and before the
        // config server has answered.
        api.init(activity, success -> idsAtCallback.set(success + " " + WeChatApi.APP_ID + " " + WeChatApi.APP_SECRET));
        assertEquals("true wx00000000demo0001 00000000000000000000000000demo01", idsAtCallback.get());
        assertTrue(api.isInited());

        // The server's answer later replaces the app id, secret and merchant id. Its XML is
        // cached, so readCachedConfig comes to contain the server's id.
        await(() -> SERVER_APP_ID.equals(WeChatApi.APP_ID));
        assertEquals("00000000000000000000000000secret", WeChatApi.APP_SECRET);
        assertEquals("1900000001", WeChatApi.MCH_ID);
        await(() -> api.readCachedConfig(activity).contains(SERVER_APP_ID));
    }

    @Test
    public void initAppliesACachedConfigWithoutTheServer() throws Exception {
        // A cached config in the same XML shape the config server sends, read back through
        // decodeXml's element map.
        api.saveCachedConfig(activity, "<xml><resultCode>0</resultCode><appid>wxcached</appid><mchid>1</mchid>"
                + "<apikey>k</apikey><appsecret>s</appsecret><notifyurl>n</notifyurl></xml>");
        // A cached config is applied within init, so the ids are set when init returns.
        api.init(activity, null);
        assertEquals("wxcached", WeChatApi.APP_ID);
        assertEquals("s", WeChatApi.APP_SECRET);

        // the server's answer is only cached for the next start
        await(() -> api.readCachedConfig(activity).contains(SERVER_APP_ID));
        assertEquals("wxcached", WeChatApi.APP_ID);
    }

    @Test
    public void initListenersHearWhenTheConfigServerFails() throws Exception {
        // With the server stopped, the config request fails. The finally restarts it so later
        // tests still have a server.
        ConfigServer.stop();
        try {
            api.init(activity, null);
            AtomicReference<Boolean> heard = new AtomicReference<>();
            // A listener added through initGetWXInfo after init is still told the outcome, here
            // false.
            api.initGetWXInfo(heard::set);
            await(() -> heard.get() != null);
            assertFalse(heard.get());
        } finally {
            ConfigServer.start();
        }
    }

    @Test
    public void supportsCommonButNotPay() throws Exception {
        initFromServer();
        assertTrue(api.isSupportCommon());
        assertFalse(api.isSupportPay());
    }

    @Test
    public void shareTextIsAnsweredByWeChatsReply() throws Exception {
        // Installing the stub at the SDK's own level makes WeChat appear installed and new enough.
        WeChatApp.install(Build.SDK_INT);
        initFromServer();
        AtomicReference<WeChatShareResult> result = new AtomicReference<>();

        api.shareText("title", "", SendMessageToWX.Req.WXSceneSession, result::set);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The stub records the request as a Bundle, and fromBundle turns it back into a request so
        // its text can be checked.
        req.fromBundle(awaitRequest());
        assertEquals("title", ((WXTextObject) req.message.mediaObject).text);
        reply(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK);
        // An ERR_OK reply maps to ret code 1.
        assertEquals(1, result.get().getRetCode());

        // A 400x400 thumbnail must reach WeChat no larger than the thumbnail byte limit.
        api.shareWebpage("https://example.com", "title", "description", SendMessageToWX.Req.WXSceneTimeline,
                Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888), result::set);
        req.fromBundle(awaitRequest());
        assertTrue(req.message.thumbData.length <= WXMediaMessage.THUMB_LENGTH_LIMIT);
        reply(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL);
        // An ERR_USER_CANCEL reply maps to ret code 2.
        assertEquals(2, result.get().getRetCode());
    }

    @Test
    public void shareImageAndMiniProgramReachWeChat() throws Exception {
        WeChatApp.install(Build.SDK_INT);
        initFromServer();
        Bitmap thumb = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        // The results are ignored; the test only checks which media object each share sends.
        api.shareImage("image", "", SendMessageToWX.Req.WXSceneSession, thumb, result -> { });
        req.fromBundle(awaitRequest());
        assertTrue(req.message.mediaObject instanceof WXImageObject);

        api.shareMiniProgram("https://example.com", "gh_game", "pages/index", "game", "play", 0, thumb, result -> { });
        req.fromBundle(awaitRequest());
        assertTrue(req.message.mediaObject instanceof WXMiniProgramObject);
    }

    @Test
    public void shareFailsAtOnceWhenWeChatCannotTakeIt() throws Exception {
        AtomicReference<WeChatShareResult> result = new AtomicReference<>();
        // Before init, the share fails with the callback already run when shareText returns.
        api.shareText("title", "text", 0, result::set);
        assertEquals("微信分享失败，尚未初始化完成，请稍后再试！", result.get().getReason());

        // After init, but with the stub app not installed, the reason names a missing WeChat.
        initFromServer();
        api.shareText("title", "text", 0, result::set);
        assertEquals("微信尚未安装，无法分享！", result.get().getReason());

        // A stub one level below the SDK's own is too old, so the share fails with ret code 0.
        WeChatApp.install(Build.SDK_INT - 1);
        api.shareText("title", "text", 0, result::set);
        assertEquals(0, result.get().getRetCode());
        assertEquals("微信版本过低，无法分享，请升级微信版本！", result.get().getReason());
    }

    /** login through WeChat's authorisation, answered with errCode for the user the code names. */
    private AtomicReference<WeChatLoginResult> login(int errCode) throws Exception {
        AtomicReference<WeChatLoginResult> result = new AtomicReference<>();
        api.login(result::set);
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(awaitRequest());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "alice";
        // Copies the request's state into the reply, as WeChat's answer would carry it.
        resp.state = req.state;
        reply(resp, errCode);
        return result;
    }

    @Test
    public void loginExchangesTheCodeAndKeepsTheToken() throws Exception {
        WeChatApp.install(Build.SDK_INT);
        initFromServer();
        AtomicReference<WeChatLoginResult> result = login(BaseResp.ErrCode.ERR_OK);
        // The code-for-token exchange after the reply completes later, hence the wait.
        await(() -> result.get() != null);
        assertEquals(1, result.get().getRetCode());
        assertEquals("alice", result.get().getWeChatLoginAuthResult().code);
        assertTrue(api.isLogined());
        // The api keeps the very result object it passed to the callback.
        assertSame(result.get(), api.getLoginResult());

        // a valid token answers at once, with no request to WeChat
        AtomicReference<WeChatLoginResult> again = new AtomicReference<>();
        // With a valid token, login calls back before returning.
        api.login(again::set);
        assertSame(result.get(), again.get());
        // Runs the looper, gives other threads time, then runs the looper again, so a request sent
        // late would still be caught by the check below.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertNull(WeChatApp.nextRequest());

        // a token expired less than 30 days ago is refreshed
        WeChatLoginAccessTokenResult token = result.get().getWeChatLoginAccessTokenResult();
        String expired = token.accessToken;
        // Moves the login time back by the token's lifetime plus one day, so the token expired a
        // day ago. For example, with expiresIn 7200 the time moves back 7,200,000 + 86,400,000 ms.
        token.loginTimeMillis -= token.expiresIn * 1000 + 24 * 3600 * 1000L;
        assertFalse(api.isLogined());
        AtomicReference<WeChatLoginResult> refreshed = new AtomicReference<>();
        // An expired token is renewed through the sign-in server alone: the access token changes
        // and no request reaches WeChat.
        api.login(refreshed::set);
        await(() -> refreshed.get() != null);
        assertEquals(1, refreshed.get().getRetCode());
        assertNotEquals(expired, token.accessToken);
        assertTrue(api.isLogined());
        assertNull(WeChatApp.nextRequest());
    }

    @Test
    public void loginCancelledOrRefused() throws Exception {
        WeChatApp.install(Build.SDK_INT);
        initFromServer();
        AtomicReference<WeChatLoginResult> result = login(BaseResp.ErrCode.ERR_USER_CANCEL);
        // The result is already set when reply returns, because a cancelled authorisation needs no
        // server call.
        assertEquals(2, result.get().getRetCode());

        // The stub server refuses this secret. The code exchange then returns a WeChat error, and
        // the reason ends with the LocalRetCode name ERR_WX.
        WeChatApi.APP_SECRET = "refused";
        AtomicReference<WeChatLoginResult> refused = login(BaseResp.ErrCode.ERR_OK);
        await(() -> refused.get() != null);
        assertEquals(0, refused.get().getRetCode());
        assertEquals("登录微信失败，原因ERR_WX", refused.get().getReason());
        assertFalse(api.isLogined());
    }

    @Test
    public void userInfoAfterLogin() throws Exception {
        WeChatApp.install(Build.SDK_INT);
        initFromServer();
        AtomicReference<WeChatLoginResult> login = login(BaseResp.ErrCode.ERR_OK);
        await(() -> login.get() != null);

        AtomicReference<WeChatUserInfo> info = new AtomicReference<>();
        // With a login in place, user info is fetched with its token, and the returned openid
        // matches the login's.
        api.updateUserInfo(info::set);
        await(() -> info.get() != null);
        assertEquals(1, info.get().getRetCode());
        assertEquals("alice", info.get().nickname);
        assertEquals(login.get().getWeChatLoginAccessTokenResult().openid, info.get().openid);
        assertSame(info.get(), api.getUserInfo());
    }

    @Test
    public void userInfoWithoutLoginLogsInFirst() throws Exception {
        WeChatApp.install(Build.SDK_INT);
        initFromServer();
        AtomicReference<WeChatUserInfo> info = new AtomicReference<>();
        // Without a login, updateUserInfo starts one, so an authorisation request reaches WeChat
        // before any user info is fetched.
        api.updateUserInfo(info::set);
        SendAuth.Resp resp = new SendAuth.Resp();
        awaitRequest();
        resp.code = "bob";
        // The reply carries no state here, and the login and user info still complete.
        reply(resp, BaseResp.ErrCode.ERR_OK);
        await(() -> info.get() != null);
        assertEquals("bob", info.get().nickname);
        assertNotNull(api.getLoginResult());
    }
}
