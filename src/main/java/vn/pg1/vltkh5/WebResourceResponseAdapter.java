package vn.pg1.vltkh5;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

/**
 * Turns the cache interceptor's android.webkit.WebResourceResponse into X5's. Null stays null, so
 * that the WebView loads that request itself.
 */
public class WebResourceResponseAdapter {
    public static WebResourceResponse adapter(android.webkit.WebResourceResponse response) {
        if (response == null) {
            return null;
        }
        // The data stream is passed on unread. Whoever reads the X5 response must close it.
        return new WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getStatusCode(),
                response.getReasonPhrase(), response.getResponseHeaders(), response.getData());
    }
}
