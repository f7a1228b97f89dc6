/*
 * Opens the cached body for a URL from a cache directory that stores each entry as two files. Both
 * are named by the hex MD5 of the URL's UTF-8 bytes, with suffix ".0" for the metadata and ".1"
 * for the body. When any metadata line names gzip Content-Encoding, the body is returned through a
 * gzip-decompressing stream. Otherwise it is returned raw. The caller owns the returned stream and
 * gets null when the URL is empty, either file is missing, or reading fails.
 */
package vn.pg1.h5vltk.cachewebviewlib.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;

import okio.ByteString;
import okio.GzipSource;
import okio.Okio;
import okio.Source;

public class OKHttpFile {
    private static final int ENTRY_METADATA = 0;
    private static final int ENTRY_BODY = 1;

    public static InputStream getCacheFile(File cacheDir, String url) {
        InputStream inputStream = null; //gets file from cache

        // The do/while(false) lets each failed check break straight to the single return while
        // inputStream is still null.
        do {
            if(TextUtils.isEmpty(url)) break;
            String key = ByteString.encodeUtf8(url).md5().hex();
            File info = new File(cacheDir.getAbsolutePath(), key + "." + ENTRY_METADATA);
            File data = new File(cacheDir.getAbsolutePath(), key + "." + ENTRY_BODY);
            if (info == null || !info.exists() || data == null || !data.exists())
                break;

            // Check file encode
            boolean isEncoded = false;
            try {
                BufferedReader reader = new BufferedReader(new FileReader(info), 1024);
                String line;
                while ((line = reader.readLine() ) != null) {
                    // Both words only need to appear somewhere on the same line. The check is
                    // case-sensitive, and any such line marks the body as compressed.
                    if (line.contains("Content-Encoding") && line.contains("gzip")) {
                        isEncoded = true;
                        break;
                    }
                }
                reader.close();

                inputStream = new FileInputStream(data);
                // The gzip source wraps the file stream, so the caller reads decompressed bytes
                // and closing the returned stream also closes the file.
                if (isEncoded) {
                    Source source = Okio.source(inputStream);
                    GzipSource unzippedSource = new GzipSource(source);
                    inputStream = Okio.buffer(unzippedSource).inputStream();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while reading metadata, opening the body or setting up gzip makes
                // the method return null instead of a partial stream.
                inputStream = null;
            }
        } while (false);
        return inputStream;
    }

}
