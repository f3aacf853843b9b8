/*
 * Robolectric tests that drive MainActivity the way a user would: they launch it from the launcher
 * intent, type a URL and click the button, then check the WebView, toasts, dialogs and delayed
 * tasks on the main looper. The helpers chain in a fixed order. launch comes first, then open,
 * then calls made by hand on the WebView's client, then idleSeconds to run scheduled work. State
 * is shared through the "MyPrefs"/"urlKey" preference, the paused main-looper clock and
 * ShadowToast's latest toast. The server test needs python3 and stubs/tpv_server.py under the
 * working directory.
 */
package es.selsabex.serviciosconectados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both the saved preference and the error toast are compared against this exact string, so
     * changing it changes several expected values.
     */
    private static final String NO_SERVER = "http://127.0.0.1:1";

    /**
     * Uses the same application context as the activity, so preferences written here are the ones
     * the activity reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts MainActivity as the launcher does, from the manifest's MAIN/LAUNCHER entry. */
    private ActivityController<MainActivity> launch() {
        // The intent comes from the package manager, so the assertion below checks that the
        // manifest's launcher entry points at MainActivity. A missing entry gives a null intent
        // and fails with an exception.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Types the URL and clicks the button, on a device whose network has a site-local address. */
    private WebView open(MainActivity activity, String url) throws Exception {
        type(activity, url);
        // The static mock is live only inside the try block, so only the button click sees this
        // single interface with 192.168.1.20. That address reappears as mylocalip in the loaded
        // URL.
        NetworkInterface wifi = mock(NetworkInterface.class);
        when(wifi.getInetAddresses()).thenReturn(Collections.enumeration(
                Collections.singletonList(InetAddress.getByName("192.168.1.20"))));
        try (MockedStatic<NetworkInterface> interfaces = mockStatic(NetworkInterface.class)) {
            interfaces.when(NetworkInterface::getNetworkInterfaces)
                    .thenReturn(Collections.enumeration(Collections.singletonList(wifi)));
            clickValidar(activity);
        }
        // Returns null if the click left the activity on the first screen.
        return activity.findViewById(R.id.webView);
    }

    private static void type(MainActivity activity, String url) {
        ((EditText) activity.findViewById(R.id.urlEditText)).setText(url);
    }

    private static void clickValidar(MainActivity activity) {
        // The button is found as the second child of the URL field's parent, so reordering that
        // layout breaks every test that clicks.
        ViewGroup form = (ViewGroup) activity.findViewById(R.id.urlEditText).getParent();
        form.getChildAt(1).performClick();
    }

    private static void idleSeconds(long seconds) {
        // Advances the paused looper's clock and runs the tasks that fall due. With 0, only tasks
        // that are already due run.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /**
     * The first screen is recognised by the URL field being present and the WebView absent, not by
     * visibility.
     */
    private static void assertFirstScreen(MainActivity activity) {
        assertNotNull(activity.findViewById(R.id.urlEditText));
        assertNull(activity.findViewById(R.id.webView));
    }

    @Test
    public void launchShowsFirstScreenWithSavedUrl() {
        // commit writes synchronously, so the value is stored before onCreate reads it.
        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("urlKey", "http://tpv.local").commit();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertFirstScreen(activity);
        assertEquals("http://tpv.local",
                ((EditText) activity.findViewById(R.id.urlEditText)).getText().toString());

        // The check loop is scheduled while the activity lives and ends with it.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // The loop is gone once the activity is destroyed and a second has passed: a next task
        // time of zero means the looper queue is empty.
        controller.pause().stop().destroy();
        idleSeconds(1);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void validarSavesTypedUrlAndOpensItInWebView() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = open(activity, NO_SERVER);
        assertEquals(NO_SERVER, context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .getString("urlKey", null));
        String loaded = shadowOf(webView).getLastLoadedUrl();
        assertTrue(loaded, loaded.matches(
                "http://127\\.0\\.0\\.1:1/\\?apkversion=1&mylocalip=192\\.168\\.1\\.20&time=\\d{12}"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void validarWithoutNetworkAsksToConnect() {
        MainActivity activity = launch().get();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // A null active network makes the click show the toast without calling open's interface
        // mock, and the screen stays unchanged.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        type(activity, NO_SERVER);
        clickValidar(activity);
        assertEquals("Conecta tu móvil a datos o wifi para acceder al servicio.",
                ShadowToast.getTextOfLatestToast());
        assertFirstScreen(activity);
    }

    @Test
    public void pageErrorReturnsToFirstScreenAndStartsNoChecks() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = open(activity, NO_SERVER);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The four-argument error callback also drops the page.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", NO_SERVER);
        assertEquals("Imposible contactar con TPV en IP " + NO_SERVER, ShadowToast.getTextOfLatestToast());
        assertFirstScreen(activity);

        // A new WebView is created, so its client must be fetched again.
        webView = open(activity, NO_SERVER);
        client = shadowOf(webView).getWebViewClient();
        ShadowToast.reset();
        // A failed image or icon leaves the page up; only the page's own failure counts.
        client.onReceivedError(webView, mock(WebResourceRequest.class), null);
        assertNull(ShadowToast.getLatestToast());
        assertNotNull(activity.findViewById(R.id.webView));
        WebResourceRequest page = mock(WebResourceRequest.class);
        when(page.isForMainFrame()).thenReturn(true);
        client.onReceivedError(webView, page, null);
        assertEquals("Imposible contactar con TPV en IP " + NO_SERVER, ShadowToast.getTextOfLatestToast());
        // onPageFinished after a main-frame error must not start checks: ten seconds of idling
        // produce no toast.
        client.onPageFinished(webView, NO_SERVER);
        ShadowToast.reset();
        idleSeconds(10);
        assertNull(ShadowToast.getLatestToast());
        assertFirstScreen(activity);
    }

    @Test
    public void serverCheckKeepsPageWhileServerAnswersAndDropsItWhenStopped() throws Exception {
        int port;
        // Reserves a free port and releases it so the Python server can bind to it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // stderr is discarded so the child cannot block on a full error pipe.
        Process server = new ProcessBuilder("python3", "stubs/tpv_server.py", String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // The stand-in prints its first line once it listens.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            MainActivity activity = launch().get();
            WebView webView = open(activity, "http://127.0.0.1:" + port);
            // Robolectric's WebView loads nothing, so onPageFinished is called by hand; this is
            // what starts the periodic check.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
            // Ten seconds of virtual time let the check run while the server answers, so no toast
            // appears and the page stays.
            idleSeconds(10);
            assertNull(ShadowToast.getLatestToast());
            assertNotNull(activity.findViewById(R.id.webView));

            server.destroy();
            // Waiting makes sure the port is closed before the next checks run.
            server.waitFor();
            idleSeconds(10);
            assertEquals("El Servidor no esta disponible, revisa tu conexión.",
                    ShadowToast.getTextOfLatestToast());
            assertFirstScreen(activity);
        } finally {
            // Runs even when an assertion fails, so no python3 process outlives the test.
            server.destroy();
        }
    }

    @Test
    public void serverThatDoesNotAnswerOnlyWarnsThatTheNetworkIsUnstable() throws Exception {
        // Backlog 1 on loopback with accept never called, so a client connects but never gets a
        // reply.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MainActivity activity = launch().get();
            WebView webView = open(activity, "http://127.0.0.1:" + silent.getLocalPort());
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
            // The connection is taken but never answered; it is dropped after 15 s.
            new Thread(() -> {
                try {
                    Thread.sleep(15000);
                    silent.close();
                } catch (Exception ignored) {
                }
            }).start();
            idleSeconds(10);
            assertEquals("La conexión de red no es estable.", ShadowToast.getTextOfLatestToast());
            // Unlike a stopped server, a silent one gives only a warning and the page stays.
            assertNotNull(activity.findViewById(R.id.webView));
        }
    }

    @Test
    public void returnAfterMoreThan45MinutesGoesBackToFirstScreen() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        open(activity, NO_SERVER);

        // The 10-minute and 46-minute gaps sit on either side of the limit at which resume returns
        // to the first screen.
        controller.pause().stop();
        idleSeconds(10 * 60);
        controller.restart().resume();
        // No check was started (onPageFinished is never called), so idling through these minutes
        // shows only the effect of the time away.
        assertNotNull(activity.findViewById(R.id.webView));

        controller.pause().stop();
        idleSeconds(46 * 60);
        controller.restart().resume();
        assertFirstScreen(activity);
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity activity = launch().get();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Desea salir de la Aplicación?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Not cancelable, so only the two buttons can close the dialog.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dismiss posted by the click before isShowing is checked.
        idleSeconds(0);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleSeconds(0);
        assertTrue(activity.isFinishing());
    }
}
