/*
 * Hosts an HTML5 game in an X5 WebView and loads its page only after two setups finish: the X5
 * core with the WebView settings and clients, and the shared cache interceptor. Each setup sets
 * its static flag and calls login(), so whichever finishes last triggers the load. Page resource
 * requests are routed through the cache interceptor instance. Foreground and background changes
 * are sent to the page as JavaScript events. A static reference to the newest instance lets the
 * Application reach the activity from its lifecycle callbacks.
 */
package vn.pg1.vltkh5;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.xsj.crasheye.Crasheye;

import java.io.File;

import vn.pg1.vltkh5.cachewebviewlib.WebViewCacheInterceptor;
import vn.pg1.vltkh5.cachewebviewlib.WebViewCacheInterceptorInst;
import vn.pg1.vltkh5.cachewebviewlib.config.CacheExtensionConfig;

public class MainActivity extends Activity {
    /**
     * Set in the constructor and never cleared in this class, so it keeps pointing at the last
     * constructed instance even after onDestroy.
     */
    private static MainActivity mainActivity;
    public static MainActivity getMainActivity(){
        return MainActivity.mainActivity;
    }

    public MainActivity(){
        MainActivity.mainActivity = this;
    }

    /**
     * These static flags gate login(). mSDKloaded starts true, so only X5 and cache setup decide
     * when the page loads. Being static, the flags outlive the activity instance, so onDestroy
     * clears the two that setup sets.
     */
    public static boolean mX5Loaded = false;
    public static boolean mSDKloaded = true;
    public static boolean mCacheLoaded = false;
    private ScreenObserver mScreenObserver;

    public WebView mGamePage;
    ProgressBar mProgressBar;
    /**
     * Time of the last back press that showed the exit hint. Starting at 0 makes the first press
     * always show the hint.
     */
    private long exitTime = 0;

    private String mUserId;

    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, which is why the window setup
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(Constants.getLayout(this, "activity_main"));
        mProgressBar = findViewById(Constants.getId(this, "progressBar"));
        // The spinner stays visible until onPageFinished hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        mGamePage = findViewById(Constants.getId(this, "canvas"));

        AndroidBug5497Workaround.assistActivity(this);

        // This assertion has no effect unless assertions are enabled. It relies on onDestroy of
        // any earlier instance having reset the static flag.
        assert !mX5Loaded;
        // If the X5 core is already initialized, initX5 finishes synchronously here, and its
        // login() call finds mCacheLoaded still false and does nothing. The page then loads from
        // the login() call in initcache.
        initX5();

        mScreenObserver = new ScreenObserver(this);
        mScreenObserver.startObserver(new ScreenObserver.ScreenStateListener() {
            @Override
            public void onScreenOn() {

            }

            @Override
            public void onScreenOff() {
                // Turning the screen off counts as going to the background even while this
                // activity is still started.
                onPushToBackground();
            }

            @Override
            public void onUserPresent() {
                // The page is sent the foreground event on unlock (user present), not merely on
                // screen on.
                onBringToForeground();
            }
        });

        Crasheye.setLogging(1000, "swordvn0000");
        Crasheye.init(this, "YOUR_CRASHEYE_APP_KEY");
        // The cache is set up last, after the WebView clients that depend on the interceptor may
        // already be installed.
        initcache();
    }

    private void initWebViewSettings(WebSettings webSetting) {
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // Cached copies are used even when expired, and the network is used only when no cached
        // copy exists.
        webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setDatabasePath(this.getFilesDir().getAbsolutePath());
        webSetting.setAppCachePath(this.getFilesDir().getAbsolutePath());
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back is handled by exit() and never reaches super.onKeyDown, so a single press does not
        // close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    public void exit() {
        // A second press within 2000 ms of the hint finishes the activity and ends the process.
        // For example, presses at 5000 and 6500 ms exit. Presses at 5000 and 7500 ms show the hint
        // again and restart the window.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            String tips = Constants.getString(this, "exitTips");
            Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    public void onPushToBackground() {
        // post queues the script on the view's thread. The try/catch inside the script makes the
        // call do nothing when the page has no Game dispatcher yet.
        if (mGamePage != null) mGamePage.post(new Runnable() {
            @Override
            public void run() {
                mGamePage.loadUrl("javascript:try{Game.dispatcher.dispatchEventWith(Game.EVENT.PushToBackground)}catch(e){}");
            }
        });
    }

    public void onBringToForeground() {
        if (mGamePage != null) mGamePage.post(new Runnable() {
            @Override
            public void run() {
                mGamePage.loadUrl("javascript:try{Game.dispatcher.dispatchEventWith(Game.EVENT.BringToForeground)}catch(e){}");
            }
        });
    }

    /**
     * The settings and clients are installed before the flag is set, so login() can never load the
     * page into an unconfigured view.
     */
    private void onInitedX5() {
        initGameViewClient();
        mX5Loaded = true;
        login();
    }

    private void login() {
        // mSDKloaded starts true and is not changed in this class, so the load waits only on the
        // X5 and cache flags.
        if (mX5Loaded && mCacheLoaded && mSDKloaded)
            mGamePage.loadUrl("https://id.game.example");
    }

    private void initcache(){
        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
        // The cache is capped at 100 * 1024 * 1024 = 104857600 bytes, with 120-second connect and
        // read timeouts.
        builder.setCachePath(new File(getCacheDir(), "h5sword"))
                .setCacheSize(100 * 1024 * 1024)
                .setConnectTimeoutSecond(120)
                .setReadTimeoutSecond(120);

        CacheExtensionConfig extension = new CacheExtensionConfig();
        //支持的完整类型
        builder.setCacheExtensionConfig(extension);
        builder.setAssetsDir("static");
        builder.setDebug(true);
        WebViewCacheInterceptorInst.getInstance().init(builder);
        // The flag is set only after init returns. If X5 is already ready, this login() call
        // performs the page load.
        mCacheLoaded = true;
        login();
    }

    private void initX5() {
        if (QbSdk.isTbsCoreInited()) {
            Log.d("swordvn0000", "QbSdk.isTbsCoreInited: true");
            onInitedX5();
        } else {
            Log.d("swordvn0000", "QbSdk.isTbsCoreInited: false");
            // This path is asynchronous, and onInitedX5 runs from the view-init callback after
            // onCreate has returned.
            QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
                @Override
                public void onCoreInitFinished() {

                }

                @Override
                public void onViewInitFinished(boolean isX5) {
                    // isX5 is only logged; the page is set up whether or not the X5 view loaded.
                    Log.d("swordvn0000", "QbSdk.isTbsCoreInited:" + isX5);
                    onInitedX5();
                }
            });
        }
    }

    private void initGameViewClient() {
        WebSettings webSetting = mGamePage.getSettings();
        initWebViewSettings(webSetting);

        mGamePage.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Produces, for example, "[ERROR]x is not defined <game.js:12>". Only ERROR-level
                // messages are sent through Constants.SendPostRequest, and all levels still go to
                // the default handler.
                String log = String.format("[%s]%s <%s:%d>", cm.messageLevel(), cm.message(), cm.sourceId(), cm.lineNumber());
                if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Constants.SendPostRequest(log);
                }

                return super.onConsoleMessage(cm);
            }
        });

        mGamePage.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This runs on every finished page load, so later navigations also keep the view
                // shown and the spinner hidden.
                mGamePage.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                Log.d("swordvn0000", "onPageFinished: ");
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                Uri url = request.getUrl();
                Log.d("swordvn0000", "onReceivedError: " + error.getDescription() + " " + url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
                // Any SSL error cancels that load, and the error is only logged.
                handler.cancel();
                Log.d("swordvn0000", "onReceivedSslError: " + err.toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
                // Both overloads send the request through the same interceptor instance. The
                // request is adapted on the way in and the response on the way back to the X5
                // types.
                return WebResourceResponseAdapter.adapter(WebViewCacheInterceptorInst.getInstance().interceptRequest(WebResourceRequestAdapter.adapter(webResourceRequest)));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return WebResourceResponseAdapter.adapter(WebViewCacheInterceptorInst.getInstance().interceptRequest(url));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mScreenObserver is created in onCreate, so the observer registered there is shut down
        // here.
        mScreenObserver.shutdownObserver();
        mX5Loaded = false;
        mCacheLoaded = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
