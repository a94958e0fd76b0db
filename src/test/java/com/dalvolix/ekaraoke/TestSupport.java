package com.dalvolix.ekaraoke;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers: waiting on the app's background work, and a network that fails. */
public final class TestSupport {
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, while AsyncTasks and the server work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** How many live threads run code of the class's inner classes, such as its polling threads. */
    public static long threads(Class<?> owner) {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(owner.getName() + "$"))).count();
    }

    /** Sends every HTTP request through a proxy that isn't there, or back to the server. */
    public static void failNetwork(boolean fail) {
        ProxySelector.setDefault(!fail ? DIRECT : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }
}
