/*
 * Runs DownloadService once as an IntentService against a LocalServer on port 18080. It then
 * compares the written file byte for byte with a second fetch of the same URL and checks the last
 * progress value reported. Progress arrives through a ResultReceiver bound to the main looper, so
 * that looper is idled after the service call and before the list is read.
 */
package com.jd.jdsports.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.jd.jdsports.localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * DownloadService as MainActivity starts it for the splash video: the file is written and the
 * progress ends at 100.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private static final String URL = "http://127.0.0.1:18080/images/p/100001-1.png";

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void writesTheFileAndReportsProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the bytes are compared, so the served PNG does for the video file name.
        File destination = new File(app.getFilesDir(), "320x480splash_video.mp4");
        final List<Integer> progress = new ArrayList<>();
        Intent intent = new Intent(app, DownloadService.class);
        intent.putExtra("url", URL);
        // The receiver's handler runs on the main looper, so results queue there and reach
        // `progress` only when that looper is idled.
        intent.putExtra("receiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only results with code 8344 are added to the list; all other codes are ignored.
                if (resultCode == 8344) {
                    progress.add(resultData.getInt("progress"));
                }
            }
        });
        // The destination goes in as a URI string, not as a plain path.
        intent.putExtra("fileUri", Uri.fromFile(destination).toString());

        // handleIntent runs the service's work on the test thread, so the download has finished
        // when it returns.
        Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
        // Delivers the queued progress results; without this the list would stay empty and
        // progress.get below would throw.
        shadowOf(Looper.getMainLooper()).idle();

        byte[] served;
        // The expected bytes come from the server itself, so the test holds for whatever image it
        // serves.
        try (InputStream in = new URL(URL).openStream()) {
            served = readAll(in);
        }
        assertArrayEquals(served, Files.readAllBytes(destination.toPath()));
        // Only the final value is checked, so any number of steps may come before it.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
