/*
 * Drives the SDK synchronously from a test. It starts the core service inside Robolectric, then
 * wraps register, login and logout so that each call blocks until the SDK's callback fires. Every
 * wait goes through await, which fails the test after sixty wall-clock seconds, and next pulls
 * matching items from a queue within the same limit. A test calls startRequestedService first,
 * then registers and logs in, and logs out at the end, because the SDK's singletons outlive each
 * test's application.
 */
package com.quavenia.im.example;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.chat.JXCoreService;
import com.quavenia.im.chat.manager.JXImManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The host's part around the SDK for the example and the tests: it starts the service the SDK
 * asked for, and waits for the SDK's callbacks.
 */
public final class Host {

    /**
     * Every account these helpers register and log into uses this one password.
     */
    public static final String PASSWORD = "secret1";

    private Host() {
    }

    /**
     * Starts the service the SDK asked the app to start and tells it that the network is up, as the
     * system does when a receiver for connectivity is registered. Robolectric makes a new
     * application, without the old one's receivers, for each test while the SDK lives on, so the
     * service is started anew on it each time.
     */
    public static void startRequestedService() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the intent the SDK passed to startService, if any. When the SDK was set up in an
        // earlier test there may be none, so a plain intent for JXCoreService is used instead.
        Intent intent = shadowOf(app).getNextStartedService();
        // Resets the service's static started flag and clears the network service's receiver, so
        // the service starts up again on this application rather than keeping the previous one's
        // state.
        ReflectionHelpers.setStaticField(JXCoreService.class, "started", false);
        ReflectionHelpers.setField(JXCoreService.getNetworkService(), "receiver", null);
        Robolectric.buildService(JXCoreService.class,
                intent != null ? intent : new Intent(app, JXCoreService.class)).create().startCommand(0, 1);
        // The connectivity broadcast goes to the receiver the service has just registered on the
        // new application.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the work queued on the main looper, so the broadcast and any posted tasks are
        // handled before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user name no earlier run has used. */
    public static String newUser(String name) {
        // Appends System.nanoTime in base 36, so a nanoTime of 1000 turns "ada" into "adars".
        // Names differ between runs as long as the clock value does.
        return name + Long.toString(System.nanoTime(), 36);
    }

    public static void register(String username) throws Exception {
        // Any false result from the server call fails the test.
        assertTrue(JXImManager.Login.getInstance().createAccountFromServer(username, PASSWORD));
    }

    public static void login(String username) throws Exception {
        String error = login(username, PASSWORD);
        // A null result means success; otherwise the test fails with the code and text.
        if (error != null) {
            fail("login " + username + ": " + error);
        }
    }

    /** Logs in and waits; the error code and text, or null when the login succeeded. */
    public static String login(String username, String password) throws Exception {
        LoginResult result = new LoginResult();
        JXImManager.Login.getInstance().login(username, password, result);
        return result.await();
    }

    /** A login callback to wait on. */
    public static class LoginResult extends JXLoginCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the SDK's callback thread before the countdown and read only after the latch
         * opens, which orders the write before the read.
         */
        private String error;

        @Override
        public void onSuccess() {
            done.countDown();
        }

        @Override
        public void onError(int code, String message) {
            // The error is stored before the countdown so the waiting thread sees it.
            error = code + " " + message;
            done.countDown();
        }

        /** The error code and text, or null when the login succeeded. */
        public String await() throws InterruptedException {
            Host.await(done);
            return error;
        }
    }

    public static void logout() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        JXImManager.Login.getInstance().logout(new JXLogoutCallback() {
            @Override
            public void onSuccess() {
                done.countDown();
            }

            @Override
            public void onError(int code, String message) {
                // Logout waits for either outcome and ignores errors; only the timeout fails the
                // test.
                done.countDown();
            }
        });
        await(done);
    }

    /** The next event starting with prefix, passing over the others; null when none comes in time. */
    public static String next(BlockingQueue<String> events, String prefix) throws InterruptedException {
        // With the prefix "msg:", an item "presence" is dropped and the next item "msg:hi" is
        // returned.
        return next(events, event -> event.startsWith(prefix));
    }

    /** The next item that passes the test, passing over the others; null when none comes within a minute. */
    public static <T> T next(BlockingQueue<T> queue, Predicate<T> test) throws InterruptedException {
        // The wall clock: Robolectric's clock stands still.
        Instant end = Instant.now().plusSeconds(60);
        // Each poll waits only for the time left until end, so the search stays within the minute
        // however many items are skipped. Skipped items are taken off the queue for good. Once the
        // deadline has passed the timeout is zero or negative, and poll returns at once.
        for (T item; (item = queue.poll(Duration.between(Instant.now(), end).toMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (test.test(item)) {
                return item;
            }
        }
        return null;
    }

    public static void await(CountDownLatch latch) throws InterruptedException {
        // Sixty seconds of real time; a latch still open then fails the test with "timed out".
        assertTrue("timed out", latch.await(60, TimeUnit.SECONDS));
    }
}
