/*
 * Tests NgadAgent under Robolectric, each starting from a fresh resumed Activity and an agent
 * initialised on it. The tests cover loads asked before the ad source finishes init, the
 * interstitial, banner, video and splash life cycles, and failures from an empty app id or
 * placement id. Each outcome is read from an ADParam's status. Asynchronous steps only run when
 * the test idles the paused main looper, so each assertion comes after the idle, or timed idleFor,
 * that lets the work complete.
 */
package com.norneVio.ADAgents;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.alletia.adsdk.demo.R;

import com.norneVio.ADParam;
import com.norneVio.ADParam.Status;
import com.norneVio.ADSourceParam;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ad agent as the game's ad framework drives it. */
@RunWith(RobolectricTestRunner.class)
public class NgadAgentTest {
    private Activity activity;
    private NgadAgent agent;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        agent = new NgadAgent();
        agent.init(activity);
    }

    /**
     * Runs every task already queued on the main looper without moving the clock, so delayed tasks
     * stay pending.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Starts the ad source and lets its init finish, which most tests need before asking for ads.
     */
    private void startSource() {
        agent.loadAdSource(new ADSourceParam("app-1"));
        idle();
    }

    @Test
    public void loadsAskedBeforeInitRunOnceItSucceeds() {
        ADParam plaque = new ADParam(1, "plaque", "plaque-1");
        ADParam video = new ADParam(2, "video", "video-1");
        agent.loadAdSource(new ADSourceParam("app-1"));
        agent.loadIntersitial(plaque);
        agent.loadVideo(video);
        // The looper has not run, so neither init nor the queued loads have happened yet.
        assertEquals(Status.NONE, plaque.getStatus());

        idle();
        assertTrue(agent.IsInited());
        assertEquals(Status.LOAD_SUCCESS, plaque.getStatus());
        assertEquals(Status.LOAD_SUCCESS, video.getStatus());
    }

    @Test
    public void loadsAskedBeforeInitFailWhenInitFails() {
        ADParam plaque = new ADParam(1, "plaque", "plaque-1");
        ADParam video = new ADParam(2, "video", "video-1");
        // An empty app id makes the source's init fail. Every load queued behind it then ends as
        // LOAD_FAIL instead of staying NONE.
        agent.loadAdSource(new ADSourceParam(""));
        agent.loadIntersitial(plaque);
        agent.loadVideo(video);
        idle();

        assertFalse(agent.IsInited());
        assertEquals(Status.LOAD_FAIL, plaque.getStatus());
        assertEquals(Status.LOAD_FAIL, video.getStatus());
    }

    @Test
    public void interstitialLoadsOpensAndCloses() {
        startSource();
        ADParam plaque = new ADParam(1, "plaque", "plaque-1");
        agent.loadIntersitial(plaque);
        idle();
        assertEquals(Status.LOAD_SUCCESS, plaque.getStatus());

        // This param has the same placement code but was never loaded, and open leaves it
        // untouched. So open finds loaded ads by the param, not by the code.
        ADParam neverLoaded = new ADParam(2, "plaque", "plaque-1");
        agent.openIntersitial(neverLoaded);
        assertEquals(Status.NONE, neverLoaded.getStatus());

        agent.openIntersitial(plaque);
        assertEquals(Status.OPEN_SUCCESS, plaque.getStatus());
        agent.closeIntersitial(plaque);
        assertEquals(Status.CLOSED, plaque.getStatus());

        // closing dropped the ad: a second open does nothing
        agent.openIntersitial(plaque);
        assertEquals(Status.CLOSED, plaque.getStatus());
    }

    @Test
    public void interstitialWithoutPlacementFailsToLoad() {
        startSource();
        // An empty placement id fails the load once the looper runs, even though the source itself
        // is ready.
        ADParam plaque = new ADParam(1, "plaque", "");
        agent.loadIntersitial(plaque);
        idle();
        assertEquals(Status.LOAD_FAIL, plaque.getStatus());
    }

    /**
     * Lists the root view of every window registered with WindowManagerGlobal. This lets a test
     * count windows the agent adds outside the activity's own view tree.
     */
    private static List<View> windows() {
        List<View> views = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            views.add(global.getRootView(name));
        }
        return views;
    }

    @Test
    public void bannerOpensInOneWindowAndCloses() {
        startSource();
        // Counted before the banner opens, because the activity's own window is already in the
        // list.
        int before = windows().size();
        ADParam banner = new ADParam(1, "banner", "banner-1");
        agent.loadBanner(banner);
        // Unlike the other ad types, a banner load succeeds without any idle.
        assertEquals(Status.LOAD_SUCCESS, banner.getStatus());

        // Opening twice checks that the second open reuses the banner's window. The window count
        // grows by only one, and the layout holds a single child.
        agent.openBanner(banner);
        idle();
        agent.openBanner(banner);
        idle();
        List<View> windows = windows();
        assertEquals(before + 1, windows.size());
        // The banner's window is the last one registered, and its root is a RelativeLayout.
        RelativeLayout bannerView = (RelativeLayout) windows.get(windows.size() - 1);
        assertEquals(1, bannerView.getChildCount());
        assertEquals(Status.OPEN_SUCCESS, banner.getStatus());

        // A click on the ad view reaches the param, which records it through onClicked.
        bannerView.getChildAt(0).performClick();
        assertTrue(banner.isClicked());

        // Close hides the banner's window (GONE) rather than removing it, and marks the param
        // CLOSED.
        agent.closeBanner(banner);
        assertEquals(View.GONE, bannerView.getVisibility());
        assertEquals(Status.CLOSED, banner.getStatus());
    }

    @Test
    public void bannerWithoutPlacementFailsToOpen() {
        startSource();
        ADParam banner = new ADParam(1, "banner", "");
        // With no load first and an empty placement, the open fails once the looper runs and
        // reports OPEN_FAIL.
        agent.openBanner(banner);
        idle();
        assertEquals(Status.OPEN_FAIL, banner.getStatus());
    }

    @Test
    public void videoOpensWhenPlaybackCompletes() {
        startSource();
        ADParam video = new ADParam(1, "video", "video-1");
        agent.loadVideo(video);
        idle();
        assertEquals(Status.LOAD_SUCCESS, video.getStatus());

        // While the video plays, the status stays LOAD_SUCCESS. Only when five seconds of looper
        // time complete playback does it become OPEN_SUCCESS.
        agent.openVideo(video);
        idle();
        assertEquals(Status.LOAD_SUCCESS, video.getStatus());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Status.OPEN_SUCCESS, video.getStatus());

        // a video closed before its end is not reported as opened
        ADParam closed = new ADParam(2, "video", "video-2");
        agent.loadVideo(closed);
        idle();
        agent.openVideo(closed);
        // The close comes before any idle, so playback never reaches its end during the five
        // seconds that follow.
        agent.closeVideo(closed);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Status.LOAD_SUCCESS, closed.getStatus());
    }

    @Test
    public void splashShowsInWelcomeActivityUntilTheAdCloses() {
        startSource();
        ADParam splash = new ADParam(1, "splash", "splash-1");
        agent.loadSplash(splash);
        assertEquals(Status.LOAD_SUCCESS, splash.getStatus());
        // The splash opens in its own activity. Robolectric only records the start, so the test
        // reads the intent and builds WelcomeActivity from it.
        agent.openSplash(splash);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        // The placement code and the app id travel as extras named adPlaceId and appId.
        assertEquals("splash-1", intent.getStringExtra("adPlaceId"));
        assertEquals("app-1", intent.getStringExtra("appId"));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        // Title and description are already set after setup, before any looper work.
        assertEquals("Alletia Ad Demo", ((TextView) welcome.findViewById(R.id.app_title)).getText().toString());
        assertEquals("1.0", ((TextView) welcome.findViewById(R.id.app_desc)).getText().toString());
        // The ad view and the countdown appear only after the looper runs, and the skip view then
        // shows four seconds.
        idle();
        assertEquals(1, ((ViewGroup) welcome.findViewById(R.id.splash_container)).getChildCount());
        assertEquals("跳过4s", ((TextView) welcome.findViewById(R.id.skip_view)).getText().toString());

        // Back is consumed (onKeyDown returns true) while the splash shows, and the activity keeps
        // running.
        assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(welcome.isFinishing());
        // After four seconds of looper time the countdown ends, the ad closes and the activity
        // finishes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(welcome.isFinishing());
    }
}
