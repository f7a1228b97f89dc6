/*
 * Builds its settings and one OkHttp client from a Builder, then answers each request in a fixed
 * order. First the method, scheme and extension filter decides whether to handle it at all. Then
 * an asset at the same path is tried, and only then the HTTP client, whose disk cache answers
 * fresh entries without the network. The MIME type always comes from the URL's extension, not from
 * the server.
 */
package vn.pg1.vltkh5.cachewebviewlib;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import vn.pg1.h5vltk.cachewebviewlib.utils.MimeTypeMapUtils;
import vn.pg1.vltkh5.cachewebviewlib.config.CacheExtensionConfig;

/**
 * Serves the page's static resources (GETs of http(s) URLs with a cacheable extension) from the
 * app's assets folder, else through an OkHttp client with a disk cache. Returns null for anything
 * else, so the WebView loads that request itself.
 */
public class WebViewCacheInterceptor {
    private static final String TAG = "WebViewCacheInterceptor";

    private final Context mContext;
    private final CacheExtensionConfig mCacheExtensionConfig;
    private final String mAssetsDir;
    private final boolean mDebug;
    private final OkHttpClient mHttpClient;

    /**
     * OkHttp treats a timeout of 0 as no timeout, so leaving a timeout unset on the builder
     * disables it.
     */
    WebViewCacheInterceptor(Builder builder) {
        mContext = builder.mContext;
        mCacheExtensionConfig = builder.mCacheExtensionConfig;
        mAssetsDir = builder.mAssetsDir;
        mDebug = builder.mDebug;
        mHttpClient = new OkHttpClient.Builder()
                .cache(new Cache(builder.mCachePath, builder.mCacheSize))
                .connectTimeout(builder.mConnectTimeoutSecond, TimeUnit.SECONDS)
                .readTimeout(builder.mReadTimeoutSecond, TimeUnit.SECONDS)
                .build();
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        // The WebView's headers are forwarded unchanged, so a Referer reaches the server.
        return interceptRequest(request.getMethod(), request.getUrl().toString(), request.getRequestHeaders());
    }

    /**
     * Takes a bare URL, assumes GET and sends no headers.
     */
    public WebResourceResponse interceptRequest(String url) {
        return interceptRequest("GET", url, new HashMap<String, String>());
    }

    private WebResourceResponse interceptRequest(String method, String url, Map<String, String> headers) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String extension = MimeTypeMapUtils.getFileExtensionFromUrl(url);
        if (!"GET".equalsIgnoreCase(method) || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                || !mCacheExtensionConfig.canCache(extension)) {
            return null;
        }
        // This may be null for an extension the map does not know; the server's Content-Type does
        // not replace it.
        String mimeType = MimeTypeMapUtils.getMimeTypeFromExtension(extension);

        try {
            // The host is ignored: with an assets dir "static", /js/boot.js on any host opens
            // "static/js/boot.js".
            InputStream asset = mContext.getAssets().open(mAssetsDir + uri.getPath());
            log("assets: " + url);
            // Status 200 and no headers. The open stream passes to the WebView, which reads and
            // closes it.
            return new WebResourceResponse(mimeType, null, 200, "OK", new HashMap<String, String>(), asset);
        } catch (IOException notInAssets) {
            // Fetched below.
        }

        try {
            Request.Builder request = new Request.Builder().url(url);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            // execute blocks the calling thread. OkHttp undoes gzip only when it added
            // Accept-Encoding itself, so a forwarded Accept-Encoding header would leave the body
            // compressed.
            Response response = mHttpClient.newCall(request.build()).execute();
            log((response.networkResponse() == null ? "cache: " : "network: ") + url);
            Map<String, String> responseHeaders = new HashMap<>();
            // header(name) returns the last value, so a repeated header keeps only one value.
            for (String name : response.headers().names()) {
                responseHeaders.put(name, response.header(name));
            }
            // HTTP/2 responses carry no reason phrase, and WebResourceResponse refuses an empty one.
            String reasonPhrase = response.message().isEmpty() ? "OK" : response.message();
            // Non-2xx codes pass through as well. The response is left open because its body
            // stream is what the WebView reads.
            return new WebResourceResponse(mimeType, null, response.code(), reasonPhrase, responseHeaders, response.body().byteStream());
        } catch (Exception e) {
            log("failed: " + url + " " + e);
            return null;
        }
    }

    private void log(String message) {
        if (mDebug) {
            Log.d(TAG, message);
        }
    }

    /**
     * Unset fields keep Java defaults: null path, config and assets dir, and zero size and
     * timeouts.
     */
    public static class Builder {
        private final Context mContext;
        private File mCachePath;
        private long mCacheSize;
        private long mConnectTimeoutSecond;
        private long mReadTimeoutSecond;
        private CacheExtensionConfig mCacheExtensionConfig;
        private String mAssetsDir;
        private boolean mDebug;

        public Builder(Context context) {
            // Holding the application context keeps the interceptor from pinning an activity.
            mContext = context.getApplicationContext();
        }

        public Builder setCachePath(File cachePath) {
            mCachePath = cachePath;
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            mCacheSize = cacheSize;
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeoutSecond) {
            mConnectTimeoutSecond = connectTimeoutSecond;
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeoutSecond) {
            mReadTimeoutSecond = readTimeoutSecond;
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig cacheExtensionConfig) {
            mCacheExtensionConfig = cacheExtensionConfig;
            return this;
        }

        public Builder setAssetsDir(String assetsDir) {
            mAssetsDir = assetsDir;
            return this;
        }

        public Builder setDebug(boolean debug) {
            mDebug = debug;
            return this;
        }
    }
}
