/*
 * Starts the app's launcher activity under Robolectric and checks its WebView setup, its
 * location-permission handling, the back key and the JavaScript bridge calls, which answer the
 * page by loading "javascript:cb(...)" URLs. Tests reach the bridge through the object registered
 * as the WebView's JavaScript interface and read answers with page(), which first runs what the
 * bridge posted to the main looper. Wi-Fi is simulated by a ShadowWifiManager shared with the app,
 * and helpers fake an association once the bridge enables a network. The modem tests run
 * ModemStandIn as a separate JVM on a UDP port and compare the commands it prints with the
 * expected setup sequence.
 */
package com.brinovel.h5wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.brinovel.kaidengmon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DefaultMainActivityTest {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = app.getSystemService(WifiManager.class);
    /**
     * The shadow of the same WifiManager the app fetches, so scan results, saved networks and
     * connection info set here are what the code under test reads.
     */
    private final ShadowWifiManager wifi = shadowOf(wifiManager);
    /**
     * Both are set by start(); the test asserts they are the same object, named apart by role.
     */
    private AbstractWebViewMainActivity activity;
    private AbstractWebViewMainActivity bridge;

    /** The app as Android starts it: the launcher entry of the manifest. */
    private ActivityController<? extends Activity> launch() throws Exception {
        // Resolving the class from the launcher intent tests whichever activity the manifest
        // launches, not one named here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    private void start() throws Exception {
        // Granted before setup so that onCreate already finds the permission and shows neither the
        // dialog nor a request.
        shadowOf(app).grantPermissions(LOCATION);
        activity = (AbstractWebViewMainActivity) launch().setup().get();
        // The object the page sees as JIU$SPEED.
        bridge = (AbstractWebViewMainActivity) shadowOf(activity.webView).getJavascriptInterface("JIU$SPEED");
    }

    /** The last URL that the WebView loaded, once the main looper ran what was posted to it. */
    private String page() {
        // Bridge answers are posted to the main looper, so without idling the last loaded URL
        // would still be the earlier one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void startLoadsHomePageWithBridge() throws Exception {
        start();
        assertTrue(app instanceof H5Application);
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView1));
        assertEquals("file:///android_asset/index.html", webView.getLastLoadedUrl());
        // The back key calls go$Back, so the bundled page must define it.
        assertTrue(new String(activity.getAssets().open("index.html").readAllBytes()).contains("function go$Back()"));
        assertSame(activity, bridge);
        assertTrue(webView.getWebViewClient() instanceof JSWebViewClient);
        assertTrue(webView.getWebChromeClient() instanceof JSWebChromeClient);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        // with the permission granted, neither the dialog nor the request
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        System.out.println("Started " + activity.getComponentName().getClassName() + "; its WebView loaded " + page());
    }

    @Test
    public void missingLocationShowsDialogThatOpensAppSettings() throws Exception {
        // No permission is granted here, and without a rationale flag the app shows its dialog
        // rather than requesting.
        Activity started = launch().setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("重要提示", shadowOf(dialog).getTitle());
        // The negative button is the one that leads to the system's app details screen for the
        // app's own package.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(started).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.brinovel.kaidengmon", settings.getDataString());
        assertNull(shadowOf(started).getLastRequestedPermission());
    }

    @Test
    public void missingLocationAfterRationaleIsRequested() throws Exception {
        // Once a rationale is due, the app requests the permission directly and shows no dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        Activity started = launch().setup().get();
        assertArrayEquals(new String[]{LOCATION}, shadowOf(started).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backKeyAsksPageAndTopBackLeaves() throws Exception {
        start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The call is guarded by typeof, so a page without go$Back ignores the key and the
        // activity stays open.
        assertEquals("javascript:if(typeof go$Back!=='undefined'){go$Back();}", page());
        assertFalse(activity.isFinishing());
        // Only topBack from the page closes the activity.
        bridge.topBack();
        page();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitAppClosesApp() throws Exception {
        start();
        bridge.exitApp("cb");
        page();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localeQueriesAnswerCallback() throws Exception {
        start();
        // Expected values come from the same JVM defaults the bridge reads.
        String lang = Locale.getDefault().getLanguage(), country = Locale.getDefault().getCountry();
        String zone = TimeZone.getDefault().getID();
        bridge.getLang("cb");
        assertEquals("javascript:cb('" + lang + "')", page());
        bridge.getCountry("cb");
        assertEquals("javascript:cb('" + country + "')", page());
        bridge.getTimeZone("cb");
        assertEquals("javascript:cb('" + zone + "')", page());
        bridge.getTermType("cb");
        assertEquals("javascript:cb('ANDROID')", page());
        bridge.getLCT("cb");
        // getLCT joins the three with commas, e.g. en,US,UTC.
        assertEquals("javascript:cb('" + lang + "," + country + "," + zone + "')", page());
    }

    private static ScanResult scanResult(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    @Test
    public void wifiListAnswersScanResultsEscaped() throws Exception {
        start();
        wifi.setScanResults(Arrays.asList(scanResult("home", "[WPA2-PSK-CCMP][ESS]"), scanResult("Bob's", "[ESS]")));
        bridge.getWifiList("cb");
        // The apostrophe in Bob's becomes \' so it cannot end the single-quoted JavaScript string,
        // while JSON double quotes pass unchanged.
        assertEquals("javascript:cb('[{\"SSID\":\"home\",\"capabilities\":\"[WPA2-PSK-CCMP][ESS]\"},"
                + "{\"SSID\":\"Bob\\'s\",\"capabilities\":\"[ESS]\"}]')", page());
    }

    private void associate(String ssid, int networkId) {
        // Sets what getConnectionInfo reports, as if the phone had associated with this SSID and
        // network id.
        wifi.setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).setNetworkId(networkId).build());
    }

    /** The phone on its network "home", before the page joins another. */
    private int joinHome() {
        WifiConfiguration home = new WifiConfiguration();
        // Quoted the way WifiAdmin stores SSIDs.
        home.SSID = "\"home\"";
        int homeId = wifiManager.addNetwork(home);
        associate("home", homeId);
        return homeId;
    }

    /** connectWifi on the bridge's own thread; the Wi-Fi joins the network that it enables when {@code joins}. */
    private String connectWifi(String ssid, boolean joins) throws Exception {
        // Any later enableNetwork leaves a different Pair here, so a reference change shows that
        // the bridge enabled a network.
        Pair<Integer, Boolean> before = wifi.getLastEnabledNetwork();
        // The bridge call waits for an association, so it runs on its own thread while this loop
        // keeps faking the association.
        Thread call = new Thread(() -> {
            try {
                bridge.connectWifi(ssid, "cb");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        call.start();
        while (call.isAlive()) {
            if (joins && wifi.getLastEnabledNetwork() != before) {
                // Associates with the network the bridge has just enabled, letting its wait end
                // with success.
                associate(ssid, wifi.getLastEnabledNetwork().first);
            }
            // Polls every 50 ms until the bridge call returns.
            call.join(50);
        }
        return page();
    }

    @Test
    public void connectWifiJoinsOpenNetworkOrGivesUp() throws Exception {
        start();
        int homeId = joinHome();
        assertEquals("javascript:cb('true')", connectWifi("HF-LPB100", true));
        // Enabling the new network with connect=true disabled the home network.
        assertFalse(wifi.isNetworkEnabled(homeId));
        // Index 1 is the network the bridge added, after home at index 0.
        WifiConfiguration joined = wifiManager.getConfiguredNetworks().get(1);
        assertEquals("\"HF-LPB100\"", joined.SSID);
        // An open network is set up with key management NONE.
        assertTrue(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // With no association faked for "nowhere", the bridge gives up and answers false.
        assertEquals("javascript:cb('false')", connectWifi("nowhere", false));
    }

    @Test
    public void permissionUtilFragmentForms() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment before its permission calls are made.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        // With the permission missing and no rationale due, the fragment counts as fully denied.
        assertTrue(PermissionUtil.hasDeniedAllPermissionsFromFrag(fragment, LOCATION));
        PermissionUtil.requestPermissionsFromFrag(fragment, LOCATION);
        assertArrayEquals(new String[]{LOCATION}, shadowOf(host).getLastRequestedPermission().requestedPermissions);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        // Once a rationale is due, the same check no longer reports a full denial.
        assertFalse(PermissionUtil.hasDeniedAllPermissionsFromFrag(fragment, LOCATION));
    }

    /**
     * modemInit against the modem stand-in, then the main looper 3 s on (which must not wait for the rejoin),
     * till the client let its port go.
     * Answers the callback's URL and the commands that the stand-in received.
     */
    private List<String> modemInit(String wanSSID) throws Exception {
        // Runs ModemStandIn.java with this JVM's own java as a single-file program, on the port
        // given by the modem.port system property; stderr is merged into the stream read below.
        Process modem = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/modem/ModemStandIn.java", System.getProperty("modem.port")).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(modem.getInputStream()))) {
            // Waiting for this line makes sure the socket is bound before modemInit sends
            // anything.
            assertTrue(out.readLine().startsWith("listening"));
            bridge.modemInit(wanSSID, "WPA2PSK", "AES", "secret", "127.0.0.1", "8899", "modem");
            String answer;
            // The answer is posted from the setup work, so poll until the modem callback URL
            // appears.
            while (!(answer = page()).startsWith("javascript:modem(")) {
                Thread.sleep(100);
            }
            long idleStart = System.nanoTime();
            // Advances the looper clock by 3 s without real waiting; under 1 s of wall time shows
            // nothing on the main thread blocked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue("the main thread slept", System.nanoTime() - idleStart < 1_000_000_000L);
            for (int tries = 0; ; tries++) {
                // Binding succeeds only after the client has closed its socket on this port; 100
                // tries of 100 ms allow about 10 s.
                try (DatagramSocket port = new DatagramSocket(ModemClient.PORT)) {
                    break;
                } catch (Exception e) {
                    assertTrue("the modem client was not stopped", tries < 100);
                    Thread.sleep(100);
                }
            }
            List<String> received = new ArrayList<>(Arrays.asList(answer));
            while (out.ready()) {
                received.add(out.readLine());
            }
            return received;
        } finally {
            modem.destroy();
        }
    }

    @Test
    public void modemInitSetsUpModemAndRejoinsWifi() throws Exception {
        start();
        int homeId = joinHome();
        connectWifi("HF-LPB100", true);
        assertEquals(Arrays.asList("javascript:modem('00')", "HF-A11ASSISTHREAD", "+ok",
                "AT+UART=57600,8,1,NONE,NFC", "AT+WSSSID=office", "AT+WSKEY=WPA2PSK,AES,secret", "AT+WANN=DHCP,,,",
                "AT+NETP=TCP,CLIENT,8899,127.0.0.1", "AT+WMODE=STA", "AT+Z"), modemInit("office"));
        // After setup, the bridge re-enables the home network with connect=true.
        assertEquals(Pair.create(homeId, true), wifi.getLastEnabledNetwork());
    }

    @Test
    public void modemInitAnswersFailedStep() throws Exception {
        start();
        List<String> received = modemInit("");
        assertEquals("javascript:modem('alert.init.wsssid')", received.get(0));
        // That failing command is the last one received, so setup stops at the first error.
        assertEquals("AT+WSSSID=", received.get(received.size() - 1));
    }
}
