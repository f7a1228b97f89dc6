/*
 * Robolectric tests that drive MainActivity through its lifecycle with an ActivityController and
 * check what reaches the page: the game URL, the progress bar, the back-key tip, background and
 * foreground scripts, posted console errors and the keyboard resize. The create, launch, page and
 * lastScript helpers are also used by the interceptor test.
 */
package vn.pg1.vltkh5;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Compared by exact string equality, so any change to the scripts the activity loads must be
     * made here too.
     */
    static final String PUSH = "javascript:try{Game.dispatcher.dispatchEventWith(Game.EVENT.PushToBackground)}catch(e){}";
    static final String BRING = "javascript:try{Game.dispatcher.dispatchEventWith(Game.EVENT.BringToForeground)}catch(e){}";

    @Rule
    public MockWebServer server = new MockWebServer();

    /** A fresh process's flags, then onCreate only: starting the app posts the foreground script. */
    static ActivityController<MainActivity> create() {
        // Static flags outlive a test in the same JVM. Clearing them makes onCreate take its
        // first-load path, which the first test checks by seeing both set again.
        MainActivity.mX5Loaded = false;
        MainActivity.mCacheLoaded = false;
        // Sends the app's Log output to stdout during tests.
        ShadowLog.stream = System.out;
        return Robolectric.buildActivity(MainActivity.class).create();
    }

    /** The rest of setup(): start, resume and show. */
    static ActivityController<MainActivity> launch() {
        return create().start().postCreate(null).resume().visible();
    }

    static WebView page(MainActivity activity) {
        return (WebView) activity.mGamePage.getView();
    }

    static String lastScript(WebView page) {
        // Idling first runs tasks queued on the main looper, such as delivered broadcasts, so a
        // script loaded from them shows up before the last URL is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void launchLoadsGameAndFirstBackShowsTip() {
        ActivityController<MainActivity> controller = create();
        MainActivity activity = controller.get();
        WebView page = page(activity);
        assertTrue(MainActivity.mX5Loaded && MainActivity.mCacheLoaded);
        // Only create has run here, so the game URL is loaded in onCreate.
        assertEquals("https://id.game.example", shadowOf(page).getLastLoadedUrl());
        controller.start().postCreate(null).resume().visible();
        assertEquals(View.VISIBLE, activity.mProgressBar.getVisibility());
        // Robolectric loads no pages, so the finish callback is called directly to hide the bar.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://id.game.example");
        assertEquals(View.INVISIBLE, activity.mProgressBar.getVisibility());

        // A first back press only shows the tip and leaves the activity running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.exitTips), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingAndReturningReachThePage() {
        ActivityController<MainActivity> controller = launch();
        WebView page = page(controller.get());
        // Pausing and stopping must push the game to the background; restart, start and resume
        // must bring it back.
        controller.pause().stop();
        assertEquals(PUSH, lastScript(page));
        controller.restart().start().resume();
        assertEquals(BRING, lastScript(page));

        Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(screenOff);
        assertEquals(PUSH, lastScript(page));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(BRING, lastScript(page));

        controller.pause().stop().destroy();
        // After destroy no receiver matches screen-off, so destroy must stop the screen observer.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(screenOff));
    }

    @Test
    public void onlyErrorConsoleMessagesArePosted() throws Exception {
        server.enqueue(new MockResponse());
        // Set before launch so the activity posts to the mock server.
        Constants.LOG_SERVER_URL = server.url("/log").toString();
        WebView page = page(launch().get());
        WebChromeClient client = shadowOf(page).getWebChromeClient();
        // The LOG-level message must not be posted; the ERROR one arrives formatted as
        // "[ERROR]message <source:line>". takeRequest waits up to 10 s because posting is
        // asynchronous.
        client.onConsoleMessage(new ConsoleMessage("note", "game.js", 3, ConsoleMessage.MessageLevel.LOG));
        client.onConsoleMessage(new ConsoleMessage("boom", "game.js", 12, ConsoleMessage.MessageLevel.ERROR));
        assertEquals("[ERROR]boom <game.js:12>", server.takeRequest(10, SECONDS).getBody().readUtf8());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void keyboardCoveringOverAQuarterShrinksContent() {
        MainActivity activity = launch().get();
        View child = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int full = child.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // With full height H: at 7H/8 visible the gap is H/8, not over H/4, so the child stays H.
        // At H/2 the gap of H/2 exceeds H/4, so it shrinks to H/2. At H it returns to H.
        int[] visibleHeights = {full * 7 / 8, full / 2, full};
        int[] childHeights = {full, full / 2, full};
        for (int i = 0; i < visibleHeights.length; i++) {
            display.setHeight(visibleHeights[i]);
            // Changing the display height fires no layout pass, so one is dispatched by hand, and
            // idling lets requestLayout finish.
            child.getViewTreeObserver().dispatchOnGlobalLayout();
            ShadowLooper.idleMainLooper();
            assertEquals(childHeights[i], child.getHeight());
        }
    }
}
