package vn.pg1.vltkh5.cachewebviewlib.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The file extensions that count as cacheable static resources of the game: scripts, styles,
 * images, fonts, audio and data files. Html pages are left out, so the WebView loads them itself.
 */
public class CacheExtensionConfig {
    private final Set<String> mStaticExtensions = new HashSet<>(Arrays.asList(
            "js", "css",
            "png", "jpg", "jpeg", "gif", "webp", "bmp", "ico", "svg",
            "ttf", "otf", "woff", "woff2", "eot",
            "mp3", "ogg", "wav", "m4a", "aac",
            "json", "xml", "txt", "bin", "atlas", "fnt", "zip"));

    public boolean canCache(String extension) {
        // This is an exact, case-sensitive match without the dot: "JS" and ".js" are not cached. A
        // null extension gives false.
        return mStaticExtensions.contains(extension);
    }
}
