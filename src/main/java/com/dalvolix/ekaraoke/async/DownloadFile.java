/*
 * Downloads the resource at a URL into a file on a worker thread, sending the default credential
 * as the Authorization header. doInBackground streams the body in 1 KB chunks and publishes a
 * percentage as it goes. The UI-thread hooks pass the start, each progress value and the result to
 * an optional DownloadFileEvent. On failure it records a status code and clears the save path, so
 * the listener gets both in onCompleted.
 */
package com.dalvolix.ekaraoke.async;

import android.os.AsyncTask;

import com.dalvolix.ekaraoke.Utility;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadFile extends AsyncTask<Void, Integer, Boolean> {
    private String fileURL;
    private String savePath;
    /**
     * Stays 0 on success; -1 for a malformed URL, -2 for an I/O error, -3 for a non-200 response.
     */
    private int code;
    private DownloadFileEvent event;

    /**
     * Without an event every callback hook does nothing.
     */
    public DownloadFile(String fileURL, String savePath) {
        this.fileURL = fileURL;
        this.savePath = savePath;
    }

    public DownloadFile(String fileURL, String savePath, DownloadFileEvent event) {
        this.fileURL = fileURL;
        this.savePath = savePath;
        this.event = event;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String credential = Utility.getDefaultCredential();
        try {
            URL url = new URL(fileURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.addRequestProperty("Authorization", credential);

            // Any status other than 200 goes to the -3 branch without reading the body.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                long fileLength = connection.getContentLength();
                long total = 0;
                try (InputStream inputStream = connection.getInputStream();
                     OutputStream outputStream = new FileOutputStream(savePath)) {
                    byte buffer[] = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                        total += length;
                        // no progress is known when the server sends no length
                        if (fileLength > 0) {
                            // With a 2048-byte body, the first 1024-byte chunk gives 100 * 1024 /
                            // 2048 = 50 percent; total is a long, so the product does not overflow
                            // int.
                            int progress = (int) (100 * total / fileLength);
                            publishProgress(progress);
                        }
                    }
                    outputStream.flush();
                }

                // Try-with-resources has closed both streams by here, so the written file is
                // complete.
                return true;
            } else
                code = -3;
        } catch (MalformedURLException e) {
            code = -1;
            e.printStackTrace();
        } catch (IOException e) {
            code = -2;
            e.printStackTrace();
        }
        // A null path tells the listener that no file was produced; code says why.
        savePath = null;
        return false;
    }

    @Override
    protected void onPreExecute() {
        if (event != null)
            event.onStartDownload();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (event != null)
            event.onCompleted(success, code, savePath);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (event != null)
            event.onUpdate(values[0]);
    }

    public interface DownloadFileEvent {
        // On starting download
        void onStartDownload();

        // On download progress updating
        void onUpdate(int percent);

        // On download completed
        void onCompleted(boolean success, int code, String savePath);
    }
}
