/*
 * doInBackground builds the 7.html address on the stream's protocol, host and port, reads the
 * whole page into memory and decodes it as UTF-8. parse then splits the page's text into a
 * ShoutcastStatus. Any IOException, short line or non-numeric figure gives null. onPostExecute
 * hands the status or that null to the listener.
 */
package com.mivorio.dev230101.app214458;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the 7.html page of the server of a stream URL and hands its status to the listener, or
 * null when the page cannot be read or parsed.
 */
public class ShoutcastStatsTask extends PendingLoadTask<String, ShoutcastStatus> {

    public interface Listener {
        void onStatsLoaded(ShoutcastStatus status);
    }

    private final Listener listener;

    public ShoutcastStatsTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls) {
        try {
            final URL streamUrl = new URL(urls[0]);
            final URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                in.close();
                return parse(page.toString("UTF-8"));
            } finally {
                // disconnect runs whether the read, the decode or the parse returns or throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        listener.onStatsLoaded(status);
    }

    /**
     * The body holds "current,status,peak,max,unique,bitrate,song title"; the song title may
     * itself contain commas. Null when the line has fewer fields or a figure is not a number.
     */
    private static ShoutcastStatus parse(String page) {
        // fromHtml drops the page's tags, and the limit of 7 keeps later commas in the title; for
        // example, 5,1,9,100,7,128,A, B gives the title "A, B", untrimmed.
        final String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastStatus(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
