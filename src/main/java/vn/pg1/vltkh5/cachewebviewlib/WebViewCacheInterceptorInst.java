/*
 * getInstance always returns the same holder. init must run before either interceptRequest, which
 * otherwise throws NullPointerException on the unset field. Calling init again swaps in a new
 * interceptor with its own client.
 */
package vn.pg1.vltkh5.cachewebviewlib;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * The one WebViewCacheInterceptor of the process; init replaces it.
 */
public class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst sInstance = new WebViewCacheInterceptorInst();

    private WebViewCacheInterceptor mInterceptor;

    public static WebViewCacheInterceptorInst getInstance() {
        return sInstance;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        mInterceptor = new WebViewCacheInterceptor(builder);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return mInterceptor.interceptRequest(request);
    }

    public WebResourceResponse interceptRequest(String url) {
        return mInterceptor.interceptRequest(url);
    }
}
