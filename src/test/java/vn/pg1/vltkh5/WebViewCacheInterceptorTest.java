/*
 * Tests send requests through the WebViewClient of a launched MainActivity to a MockWebServer.
 * They check that cacheable GETs are fetched once and then served from the disk cache, that other
 * requests return null, and that an asset wins over the network.
 */
package vn.pg1.vltkh5;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;
import vn.pg1.h5vltk.cachewebviewlib.utils.OKHttpFile;

/** Requests go through the launched page's system WebViewClient, which X5 hands on to the app's. */
@RunWith(RobolectricTestRunner.class)
public class WebViewCacheInterceptorTest {
    @Rule
    public MockWebServer server = new MockWebServer();

    private WebView page;
    private File cacheDir;

    @Before
    public void launch() {
        // Robolectric's MimeTypeMap starts empty, so without this "js" would map to no MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("js", "text/javascript");
        MainActivity activity = MainActivityTest.launch().get();
        page = MainActivityTest.page(activity);
        // Cache files are read from this folder, so it must match the cache path the app gives the
        // interceptor's builder.
        cacheDir = new File(activity.getCacheDir(), "h5sword");
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private WebResourceResponse request(final String url, final String method) {
        // Each request carries a Referer header so the test can see that headers are forwarded.
        return shadowOf(page).getWebViewClient().shouldInterceptRequest(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Referer", "https://id.game.example"); }
        });
    }

    private static String read(InputStream in) throws IOException {
        // Closing the stream matters for the descriptor count compared later.
        try (InputStream data = in) {
            return new String(data.readAllBytes(), UTF_8);
        }
    }

    private static int openFiles() {
        // Counts this process's open file descriptors via Linux's /proc.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void staticResourceIsFetchedOnceThenServedFromCache() throws Exception {
        // Cached for an hour; the second response is gzip-compressed to check that the cached body
        // is stored decompressed.
        server.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=3600").setBody("var a = 1;"));
        Buffer gzipped = new Buffer();
        try (BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
            sink.writeUtf8("var b = 2;");
        }
        server.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=3600")
                .setHeader("Content-Encoding", "gzip").setBody(gzipped));

        // The second pass must be served from the cache: the request count stays at 1.
        for (int i = 0; i < 2; i++) {
            WebResourceResponse response = request(url("/js/a.js"), "GET");
            assertEquals("text/javascript", response.getMimeType());
            assertEquals(200, response.getStatusCode());
            assertEquals("var a = 1;", read(response.getData()));
        }
        assertEquals(1, server.getRequestCount());
        // takeRequest returns the first recorded request, the one for a.js.
        assertEquals("https://id.game.example", server.takeRequest().getHeader("Referer"));
        assertEquals("var b = 2;", read(request(url("/js/b.js"), "GET").getData()));

        int openFiles = openFiles();
        assertEquals("var a = 1;", read(OKHttpFile.getCacheFile(cacheDir, url("/js/a.js"))));
        assertEquals("var b = 2;", read(OKHttpFile.getCacheFile(cacheDir, url("/js/b.js"))));
        // Reading cache files must leave no descriptor open.
        assertEquals(openFiles, openFiles());
        // A URL that was never fetched has no cache file, so null is returned.
        assertNull(OKHttpFile.getCacheFile(cacheDir, url("/js/c.js")));
    }

    @Test
    public void pagesOtherSchemesPostsAndFailedFetchesAreLeftToTheWebView() throws Exception {
        assertNull(request(url("/index.html"), "GET"));
        assertNull(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, "file:///sdcard/game.js"));
        assertNull(request(url("/js/a.js"), "POST"));
        // None of the three rejected requests reached the server.
        assertEquals(0, server.getRequestCount());
        // With the server shut down the fetch fails, and null leaves the request to the WebView.
        server.shutdown();
        assertNull(request(url("/js/a.js"), "GET"));
    }

    @Test
    public void assetUnderStaticIsServedWithoutRequest() throws Exception {
        server.enqueue(new MockResponse().setBody("var boot = false;"));
        // The asset's text, trailing newline included, comes back instead of the enqueued body,
        // and zero requests shows the server was never asked.
        assertEquals("var boot = true;\n", read(request(url("/js/boot.js"), "GET").getData()));
        assertEquals(0, server.getRequestCount());
    }
}
