/*
 * Runs MainActivity through its lifecycle under Robolectric and checks the proxy it starts. After
 * setup it checks the title and reads the port from the shown text. It sends a plain GET there and
 * expects a 403. It then destroys the activity and waits until that port refuses connections.
 */
package com.pelvivex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsProxyThatRefusesPlainRequestsUntilDestroyed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame's first child is the TextView passed to setContentView.
        String shown = ((TextView) content.getChildAt(0)).getText().toString();
        assertTrue(shown, shown.startsWith("127.0.0.1:"));
        int port = Integer.parseInt(shown.substring("127.0.0.1:".length()));
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // readLine stops at CRLF, so only the status line is read.
            String status = new BufferedReader(new InputStreamReader(s.getInputStream(),
                    StandardCharsets.ISO_8859_1)).readLine();
            assertTrue(status, status.startsWith("HTTP/1.1 403"));
        }

        // Runs onDestroy, which stops the proxy.
        controller.destroy();
        LocalProxyTest.assertRefused(port);
    }
}
