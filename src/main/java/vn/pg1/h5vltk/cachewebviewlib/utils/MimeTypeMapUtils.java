/*
 * Turns a URL into a lowercase file extension and maps extensions to MIME types through the
 * platform MimeTypeMap singleton. The MIME lookups pass their extension straight to it, so an
 * empty extension is looked up as is.
 */
package vn.pg1.h5vltk.cachewebviewlib.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

public class MimeTypeMapUtils {
    public static String getFileExtensionFromUrl(String url) {
        String lowerUrl = url.toLowerCase();
        if (!TextUtils.isEmpty(lowerUrl)) {
            int fragment = lowerUrl.lastIndexOf('#');
            // A '#' or '?' at index 0 is not stripped, because the test is > 0 and not >= 0.
            if (fragment > 0) {
                lowerUrl = lowerUrl.substring(0, fragment);
            }

            int query = lowerUrl.lastIndexOf('?');
            if (query > 0) {
                lowerUrl = lowerUrl.substring(0, query);
            }

            int filenamePos = lowerUrl.lastIndexOf('/');
            String filename =
                    0 <= filenamePos ? lowerUrl.substring(filenamePos + 1) : lowerUrl;

            if (!filename.isEmpty()) {
                int dotPos = filename.lastIndexOf('.');
                if (0 <= dotPos) {
                    return filename.substring(dotPos + 1);
                }
            }
        }

        return "";
    }

    public static String getMimeTypeFromUrl(String url) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtensionFromUrl(url));
    }

    public static String getMimeTypeFromExtension(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
