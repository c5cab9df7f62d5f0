package com.TordaVik;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches /7.html of a live stream's Shoutcast server; execute(streamUrl). The page is one line of
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle wrapped in
 * HTML tags. An unreachable server, an answer other than 200 or a body of another form gives
 * TrackResult.empty().
 */
public class HtmlFetchTask extends TrackInfoTask {
    private static final int TIMEOUT_MS = 10000;
    /** 7.html is one short line; a server that answers with something longer is not sending it. */
    private static final int MAX_BODY_CHARS = 4096;

    public HtmlFetchTask(Listener listener) { super(listener); }

    @Override
    protected Object doInBackground(Object... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(String.valueOf(params[0]));
            URLConnection opened = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                return TrackResult.empty();
            }
            connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A Shoutcast v1 server sends the stream instead of the page to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackResult.empty();
            }
            return parse(readBody(connection));
        } catch (IOException e) {
            return TrackResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        StringBuilder body = new StringBuilder();
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            int n;
            while (body.length() < MAX_BODY_CHARS && (n = reader.read(buffer)) != -1) {
                body.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return body.toString();
    }

    /** The song title may hold commas, so it is the rest of the line after the sixth comma. */
    private static TrackResult parse(String body) {
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return TrackResult.empty();
        }
        try {
            TrackResult result = new TrackResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6];
            return result;
        } catch (NumberFormatException e) {
            return TrackResult.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfo((TrackResult) result);
    }
}
