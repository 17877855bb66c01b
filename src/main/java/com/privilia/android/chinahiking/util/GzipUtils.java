/*
 * Gzips a string into another string and back, holding the compressed bytes as ISO-8859-1 text.
 * Null and empty inputs are returned unchanged.
 */
package com.privilia.android.chinahiking.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static String compress(String src) throws IOException {
        if(src==null || src.length()==0) return src;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(src.getBytes());
        gzip.close();
        // ISO-8859-1 maps each byte to one char, so the compressed bytes survive the round trip
        // that decompress reverses. The source text itself is encoded with the platform default
        // charset.
        return out.toString("ISO-8859-1");
    }

    public static String decompress(String src) throws IOException {
        if(src==null || src.length()==0) return src;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(src.getBytes("ISO-8859-1"));
        GZIPInputStream ungzip = new GZIPInputStream(in);
        try {
            byte[] buffer = new byte[256];
            int n;
            while ((n = ungzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            ungzip.close();
        }
        // Decoded with the platform default charset, matching the encoding that compress used.
        return out.toString();
    }
}
