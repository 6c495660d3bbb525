package com.pelvivex.play;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Launcher activity: starts the local proxy with the system resolver and shows where it listens.
 */
public final class MainActivity extends Activity {

    private static final String TAG = "VelaProxy";

    private LocalProxy proxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        try {
            proxy = LocalProxy.start(host -> Arrays.asList(InetAddress.getAllByName(host)));
            text.setText("127.0.0.1:" + proxy.port());
        } catch (IOException e) {
            Log.w(TAG, "start fail: " + e);
            text.setText(e.toString());
        }
        setContentView(text);
    }

    @Override
    protected void onDestroy() {
        // proxy stays null when start threw, so only a started proxy is stopped.
        if (proxy != null) proxy.stop();
        super.onDestroy();
    }
}
