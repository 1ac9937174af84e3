package com.dormetro.utility;

import com.dormetro.clsApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * multipart/form-data POST. finish() returns the connection unread; the caller reads the reply.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    private final String _szBoundary;
    private final HttpURLConnection _conn;
    private final OutputStream _os;

    public MultipartUtility(String szRequestURL) throws IOException {
        _szBoundary = "----" + System.currentTimeMillis();
        _conn = (HttpURLConnection) new URL(szRequestURL).openConnection();
        _conn.setConnectTimeout(clsApp.getConnTimeout());
        _conn.setReadTimeout(clsApp.getConnTimeout());
        _conn.setUseCaches(false);
        _conn.setDoOutput(true);
        _conn.setDoInput(true);
        _conn.setRequestMethod("POST");
        _conn.setChunkedStreamingMode(0);
        _conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + _szBoundary);
        _os = _conn.getOutputStream();
    }

    private void write(String sz) throws IOException {
        _os.write(sz.getBytes("UTF-8"));
    }

    public void addFormField(String szName, String szValue) throws IOException {
        write("--" + _szBoundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + szName + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=UTF-8" + LINE_FEED + LINE_FEED
                + szValue + LINE_FEED);
    }

    public void addFilePart(String szFieldName, File file) throws IOException {
        // Opened first, so a missing file throws before anything of this part is written.
        InputStream is = new FileInputStream(file);
        try {
            String szType = URLConnection.guessContentTypeFromName(file.getName());
            write("--" + _szBoundary + LINE_FEED
                    + "Content-Disposition: form-data; name=\"" + szFieldName + "\"; filename=\"" + file.getName() + "\"" + LINE_FEED
                    + "Content-Type: " + (szType == null ? "application/octet-stream" : szType) + LINE_FEED
                    + "Content-Transfer-Encoding: binary" + LINE_FEED + LINE_FEED);
            Comm.copyStream(is, _os);
            write(LINE_FEED);
        } finally {
            is.close();
        }
    }

    public HttpURLConnection finish() throws IOException {
        write("--" + _szBoundary + "--" + LINE_FEED);
        _os.flush();
        _os.close();
        return _conn;
    }
}
