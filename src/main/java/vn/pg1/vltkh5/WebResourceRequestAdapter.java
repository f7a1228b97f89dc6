/*
 * Wraps an X5 request so that code written against the platform WebResourceRequest interface can
 * read it. Each getter forwards straight to the wrapped request at call time.
 */
package vn.pg1.vltkh5;

import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

import java.util.Map;

/**
 * Shows an X5 WebResourceRequest as an android.webkit.WebResourceRequest to the cache interceptor.
 */
public class WebResourceRequestAdapter implements android.webkit.WebResourceRequest {
    private final WebResourceRequest mRequest;

    /**
     * Private, so instances come only from adapter, which builds a new wrapper on each call.
     */
    private WebResourceRequestAdapter(WebResourceRequest request) {
        mRequest = request;
    }

    public static WebResourceRequestAdapter adapter(WebResourceRequest request) {
        return new WebResourceRequestAdapter(request);
    }

    @Override
    public Uri getUrl() {
        return mRequest.getUrl();
    }

    @Override
    public boolean isForMainFrame() {
        return mRequest.isForMainFrame();
    }

    @Override
    public boolean isRedirect() {
        return mRequest.isRedirect();
    }

    @Override
    public boolean hasGesture() {
        return mRequest.hasGesture();
    }

    @Override
    public String getMethod() {
        return mRequest.getMethod();
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        // The interceptor copies each entry of this map into its outgoing OkHttp request.
        return mRequest.getRequestHeaders();
    }
}
