/*
 * Test support that starts the shop server as a separate Java process once per JVM, points the app
 * at it through the shop.server property, and creates the manifest's content providers. AsyncTask
 * work is routed through one single-thread executor that counts unfinished tasks, so await and
 * settle can run the main looper until background work is done. Server output lines are collected,
 * and SMS codes are kept by mobile for signIn. The other helpers open activities, read the last
 * started intent, and read texts from views and toasts.
 */
package com.elvovo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import dalvik.system.CloseGuard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host around the app: the stand-in shop server, started once, with the app pointed at it,
 * and the part of Android's start that Robolectric leaves out (the manifest's content providers).
 */
class Host {
    /**
     * Set once by startServer; a non-null value means the server is running.
     */
    static String server;
    /**
     * Every server line after the first, readable while the reader thread adds to it.
     */
    static final List<String> output = new CopyOnWriteArrayList<>();
    /**
     * The latest code sent to each mobile, keyed by the mobile.
     */
    static final Map<String, String> sms = new ConcurrentHashMap<>();

    // AsyncTask's own serial executor, with a count of the tasks not yet done
    private static final ExecutorService serial = Executors.newSingleThreadExecutor();
    /**
     * Raised before a task is handed over and lowered only after it runs. Zero therefore means
     * nothing is queued or running.
     */
    private static final AtomicInteger pending = new AtomicInteger();
    private static final Executor queue = task -> {
        pending.incrementAndGet();
        serial.execute(() -> {
            try {
                task.run();
            } finally {
                pending.decrementAndGet();
            }
        });
    };

    static void start() throws Exception {
        // CloseGuard is turned off so Android's unclosed-resource warnings do not report during
        // tests.
        CloseGuard.setEnabled(false);
        // Both AsyncTask's shadow and the default executor go through queue, so await sees their
        // tasks.
        ShadowPausedAsyncTask.overrideExecutor(queue);
        AsyncTask.setDefaultExecutor(queue);
        startServer();
        // Func.address reads this property, so every request the app makes goes to this server.
        System.setProperty("shop.server", server);
        startProviders();
    }

    private static synchronized void startServer() throws IOException {
        // Starts once per JVM and later calls return at once; synchronized keeps two tests from
        // starting two servers.
        if (server != null) return;
        // Runs the server source with this JDK's launcher and the single argument 0. Errors are
        // merged into the same output.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShopServer.java", "0")
                .redirectErrorStream(true).start();
        // Ends the server process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // String.valueOf turns a null line, from a server that ended without output, into the text
        // null. The check then fails with that text as its message.
        String first = String.valueOf(reader.readLine());
        assertTrue(first, first.startsWith("shop server on "));
        server = first.substring("shop server on ".length());
        Thread thread = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    output.add(line);
                    // Characters 7 to 17 are taken as the mobile, eleven of them as in
                    // 09120000001, and everything from index 20 as the code. A later code for the
                    // same mobile replaces the earlier one.
                    if (line.startsWith("SMS to ")) sms.put(line.substring(7, 18), line.substring(20));
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so the blocked read does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @SuppressWarnings("unchecked")
    private static void startProviders() throws Exception {
        // a new process has no FileProvider paths yet; Robolectric's tests share one process
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        for (ProviderInfo provider : providers) {
            // Creates and attaches each provider the manifest lists.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** Runs the main looper until the background tasks are done and the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails after twenty seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Returns once background tasks are finished and the condition holds. A second idle
            // runs what those tasks posted back, such as onPostExecute.
            if (pending.get() == 0 && condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeps 20 ms between polls so the background thread can make progress.
            Thread.sleep(20);
        }
    }

    static void settle() throws InterruptedException {
        await(() -> true);
    }

    static <A extends Activity> A open(Class<A> type, Intent intent) throws InterruptedException {
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        // Settled so that views filled by background loads are ready when the activity is
        // returned.
        settle();
        return activity;
    }

    static <A extends Activity> A open(Class<A> type) throws InterruptedException {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Signs in through the Signin screen with the SMS code the server sent. */
    static Signin signIn(String mobile) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Signin.class).putExtra("action", "set_mobile");
        Signin signin = open(Signin.class, intent);
        ((EditText) signin.findViewById(R.id.edittext_mobile)).setText(mobile);
        // Any earlier code for this mobile is dropped, so await waits for the new one.
        sms.remove(mobile);
        signin.findViewById(R.id.btn_set_mobile).performClick();
        // The code arrives through the server output that the reader thread reads.
        await(() -> sms.containsKey(mobile));
        ((EditText) signin.findViewById(R.id.edittext_sms_code)).setText(sms.get(mobile));
        signin.findViewById(R.id.btn_check_received_sms).performClick();
        settle();
        return signin;
    }

    /** The activity started last, the older ones dropped; Robolectric keeps one list for the whole app. */
    static Intent next(Activity activity) {
        // The first call gives the newest start. The loop drains the older ones so that the next
        // call sees only later starts.
        Intent last = shadowOf(activity).getNextStartedActivity();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return last;
    }

    static String toast() {
        // Reads the app's own toast layout, and fails when no toast has been shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts a person sees under the view, one a line. */
    static String texts(View view) {
        // GONE and INVISIBLE both hide a view and its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field falls back to its hint, as a person would see it.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Children come after their parent, in child order, depth first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
