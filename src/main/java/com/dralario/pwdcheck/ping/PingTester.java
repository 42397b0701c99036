/*
 * Each ping call starts a new thread that opens and closes one socket. The listener is called from
 * that thread, so listener code must move any UI work to the main thread itself.
 */
package com.dralario.pwdcheck.ping;

import android.content.Context;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Measures the delay to a host as the time a TCP connection to its port 80 takes, off the main
 * thread. A failed connection reports delay -1 with error code 1.
 */
public class PingTester {

    public interface PingListener {
        void onPingResult(long delay, int errorCode);

        void onComplete();
    }

    private String host;
    private PingListener listener;

    public PingTester(Context context, String host, PingListener listener) {
        this.host = host;
        this.listener = listener;
    }

    public void ping() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                Socket socket = new Socket();
                try {
                    // The 3000 ms connect timeout bounds a failed attempt, which then reports -1.
                    socket.connect(new InetSocketAddress(host, 80), 3000);
                    listener.onPingResult(System.currentTimeMillis() - start, 0);
                } catch (Exception e) {
                    listener.onPingResult(-1, 1);
                } finally {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        // nothing
                    }
                    // onComplete runs after onPingResult on every path, including failure.
                    listener.onComplete();
                }
            }
        }).start();
    }
}
