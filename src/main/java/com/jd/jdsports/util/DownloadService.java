package com.jd.jdsports.util;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the "url" extra into the file named by the "fileUri" extra (a file:// URI) and reports
 * the progress in percent to the "receiver" extra, as result code UPDATE_PROGRESS with the int
 * "progress" in the bundle. 100 is sent once the file is complete.
 */
public class DownloadService extends IntentService {

    public static final int UPDATE_PROGRESS = 8344;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String urlToDownload = intent.getStringExtra("url");
        String path = Uri.parse(intent.getStringExtra("fileUri")).getPath();
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        HttpURLConnection connection = null;
        boolean complete = false;
        boolean fileOpened = false;
        try {
            connection = (HttpURLConnection) new URL(urlToDownload).openConnection();
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            // -1 when the server sends no length; progress is then only reported at the end.
            int fileLength = connection.getContentLength();

            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = new FileOutputStream(path);
            fileOpened = true;
            try {
                byte[] data = new byte[8192];
                long total = 0;
                int lastProgress = -1;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    if (fileLength > 0) {
                        int progress = (int) (total * 100 / fileLength);
                        if (progress != lastProgress && progress < 100) {
                            lastProgress = progress;
                            sendProgress(receiver, progress);
                        }
                    }
                }
                output.flush();
            } finally {
                output.close();
                input.close();
            }
            sendProgress(receiver, 100);
            complete = true;
        } catch (IOException e) {
            DeviceUtil.logException(e);
        } finally {
            // A download that did not complete leaves no partial file behind.
            if (!complete && fileOpened && path != null) {
                new File(path).delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(ResultReceiver receiver, int progress) {
        if (receiver != null) {
            Bundle resultData = new Bundle();
            resultData.putInt("progress", progress);
            receiver.send(UPDATE_PROGRESS, resultData);
        }
    }
}
