/*
 * Hosts the app's HTML5 page in a WebView and exposes a JavaScript bridge, registered as
 * JIU$SPEED, through which the page reads locale data, scans and joins Wi-Fi networks and
 * configures a modem. Each bridge method takes the name of a page function and answers
 * asynchronously by posting a javascript: URL that calls it with a string. connectWifi and
 * afterModemInit share wifiSSID: joining another network remembers the phone's previous one, and
 * afterModemInit later rejoins it and stops the modem client. Subclasses choose the start page
 * through openHome, which onCreate calls once the WebView is configured.
 */
package com.brinovel.h5wrapper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brinovel.kaidengmon.R;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses must supply openHome, and the activity_main layout must contain a WebView with id
 * webView1.
 */
public abstract class AbstractWebViewMainActivity extends Activity {
    
    private static final String TAG = "WebViewMainActivity";
    private static final int EXTERNAL_STORAGE_REQ_CODE = 100;
    protected WebView webView;
    /**
     * Only fine location is checked; per the dialog in onCreate, the Wi-Fi list cannot be read
     * without it.
     */
    private String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    private String mIP = ModemClient.HOST;
    private int mUdpPort = ModemClient.PORT;
    private static final int MODE_NONE=0;
    private static final int MODE_CMD = 1;
    private static final int MODE_TTS = 2;
    private static final int RESULT_ENTER_CMD_OK = 1;
    private static final int RESULT_ENTER_CMD_NOK = 2;
    private static final int RESULT_EXIT_CMD_OK = 3;
    private static final int RESULT_EXIT_CMD_NOK = 4;
    private static final int RESULT_TTS_OK = 5;
    private static final int RESULT_TTS_NOK = 6;
    public static final int REQ_CODE_QRCODE = 1001;

    @Override
    public void onBackPressed() {
        // Back is handed to the page: go$Back runs if the page defines it, and otherwise the press
        // does nothing; the page calls topBack to get the default Activity back behaviour.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:if(typeof go$Back!=='undefined'){go$Back();}");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onReStart");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView1);
        webView.setWebViewClient(new JSWebViewClient(this));
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDatabaseEnabled(true);//设置允许js使用数据库
        // One private app directory holds both the WebView database and the geolocation database.
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE)
                .getPath();
        ws.setDatabasePath(dir);  //设置数据库的绝对路径
        ws.setDomStorageEnabled(true);

        ws.setGeolocationEnabled(true);//启用地理定位
        ws.setGeolocationDatabasePath(dir);
        // Only methods marked @JavascriptInterface become callable from the page, and they run on
        // a background thread rather than the UI thread.
        webView.addJavascriptInterface(this, "JIU$SPEED");
        webView.setWebChromeClient(new JSWebChromeClient(this));
        // setWebContentsDebuggingEnabled exists only from API 19 (KitKat) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // openHome runs after the clients, settings and bridge are set, so the first page load
        // already sees them.
        openHome(savedInstanceState);
        //加载定位动态权限
        if (PermissionUtil.lacksPermissions(this, permissions)) {
            // When every listed permission is denied with no rationale to show, the user is sent
            // to the app's system settings page; otherwise the system permission prompt is shown.
            if (PermissionUtil.hasDeniedAllPermissionsFromAct(this, permissions)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("重要提示");
                builder.setMessage("系统必须拥有定位权限才能获取Wifi列表！请点击‘设置’->'权限管理'->‘定位’权限。最后点击后退按钮，即可返回。返回后请重启应用。");
                builder.setNegativeButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            }
                        });
                builder.show();
            } else {
                PermissionUtil.requestPermissionsFromAct(this, permissions);
            }
        }
    }

    @JavascriptInterface
    public void getLang(String callbackFun) {
        String lang = Locale.getDefault().getLanguage();
        returnString(callbackFun, lang);
    }

    /**
     * Lets the Runnable in topBack reach Activity.onBackPressed, which this class overrides to
     * defer to the page.
     */
    private void superBackPressed() {
        super.onBackPressed();
    }

    @JavascriptInterface
    public void topBack() {
        // Bridge calls arrive off the UI thread, so the activity work is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                superBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void exitApp(String callbackFun) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @JavascriptInterface
    public void getCountry(String callbackFun) {
        String country = Locale.getDefault().getCountry();
        returnString(callbackFun, country);
    }

    @JavascriptInterface
    public void getTimeZone(String callbackFun) {
        String timezone = TimeZone.getDefault().getID();
        returnString(callbackFun, timezone);
    }

    @JavascriptInterface
    public void getTermType(String callbackFun){
        returnString(callbackFun,"ANDROID");
    }

    /**
     * Joins language, country and time zone with commas, e.g. "en,US,America/New_York"; an empty
     * country gives "en,,America/New_York".
     */
    @JavascriptInterface
    public void getLCT(String callbackFun){
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        String timezone = TimeZone.getDefault().getID();
        returnString(callbackFun, lang+","+country+","+timezone);
    }

    /**
     * Calls page function callbackFun with res as one single-quoted string argument, posted to the
     * WebView's thread. Backslashes are doubled first so the backslashes added for quotes and line
     * breaks are not doubled again: it's becomes it\'s. A null res reaches the page as the string
     * 'null'.
     */
    private void returnString(final String callbackFun,final String res){
        // 转义结果，避免结果内容（如Wifi名称）被当作脚本执行
        final String safeRes = res == null ? null : res.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:"+callbackFun+"('" + safeRes + "')");
            }
        });
    }

    /**
     * Returns whatever WifiAdmin formats from its scan results, read straight after startScan.
     */
    @JavascriptInterface
    public void getWifiList(String callbackFun) throws Exception {
        WifiAdmin wa = new WifiAdmin(this);
        wa.startScan();
        Log.i(TAG,wa.scanResultAsString());
        returnString(callbackFun,wa.scanResultAsString());
    }

    /**
     * SSID, in the quoted form WifiInfo reports, of the network connectWifi left; afterModemInit
     * rejoins it. Null until connectWifi finds a current connection.
     */
    private String wifiSSID;
    @JavascriptInterface
    public void connectWifi(String ssid,String callbackFun) throws Exception {
        WifiAdmin wa = new WifiAdmin(this);
        wa.startScan();
        WifiInfo wifiInfo = wa.getWifiInfo();
        if(wifiInfo!=null) {
            wa.disconnect(wifiInfo.getNetworkId());
            wifiSSID = wifiInfo.getSSID();
        }
        wa.createAndConnect(ssid, "", 1);
        // 循环判断
        int retryCount = 0;
        int maxRetryCount = 10;
        while (retryCount < maxRetryCount) {
            wifiInfo = wa.getWifiInfo();
            // WifiInfo reports the SSID wrapped in double quotes, so ssid MyNet must match
            // "MyNet".
            if (("\""+ssid+"\"").equals(wifiInfo.getSSID())) {
                break;
            }
            retryCount++;
            Thread.sleep(1000);
        }

        // retryCount reaches 10 only when no poll matched; a match on the third poll leaves it at
        // 2 and reports "true".
        if (retryCount < maxRetryCount) {
            returnString(callbackFun, "true");
        } else {
            returnString(callbackFun, "false");
        }
    }

    /**
     * Runs on a Timer thread after 3000 ms: rejoins the saved configuration whose SSID equals
     * wifiSSID, waits 3 s for it, then stops mc, which ends ModemClient.run and shuts its event
     * loop. If wifiSSID is null or no saved network matches, only the stop happens.
     */
    private void afterModemInit(final  ModemClient mc){
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                WifiAdmin wa = new WifiAdmin(AbstractWebViewMainActivity.this);
                List<WifiConfiguration> confList = wa.getConfiguration();
                if(confList!=null&&confList.size()>0){
                    for (WifiConfiguration conf : confList) {
                        if(conf.SSID.equals(wifiSSID)) {
                            wa.connect(conf);
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
                mc.stop();
            }
        },3000);
    }
    /**
     * Returns at once; the AT exchange runs on a new thread that binds the UDP channel in
     * ModemClient.run and then calls initModem. The page receives "00" on success or an alert.init
     * key naming the step that failed, and every outcome ends in afterModemInit.
     */
    @JavascriptInterface
    public void modemInit(final String wanSSID, final String auth, final String encry, final String wanKey,
                          final String srvIp, final String srvPort ,final String callbackFun) throws Exception {
        final ModemClient mc = new ModemClient();
        mc.setCommander(new ModemCommander() {
            @Override
            public void initModem() {
                String res = null;
                int retryCount = 0;
                int maxRetryCount = 5;
                // Each sendATCmd waits up to 5 s, so five silent attempts take about 25 s before
                // no_modem_found is reported.
                while (retryCount < maxRetryCount && (res == null || res.length() <= 0)) {
                    res = mc.sendATCmd("HF-A11ASSISTHREAD");
                    if (res == null || res.length() <= 0) {
                        Log.d(TAG, "retry HF-A11ASSISTHREAD");
                        retryCount++;
                        if (retryCount == maxRetryCount) {
                            returnString(callbackFun, "alert.init.no_modem_found");
                            afterModemInit(mc);
                            return;
                        }
                    }
                }
                Log.d(TAG, "modem found ---> " + res);
                // The +ok and UART replies are not checked; from WSSSID on, each step runs only if
                // the previous reply starts with +ok.
                res = mc.sendATCmd("+ok");
                res = mc.sendATCmd("AT+UART=57600,8,1,NONE,NFC\r");
                Log.d(TAG, "UART ---> " + res);
                res = mc.sendATCmd("AT+WSSSID="+wanSSID+"\r");
                Log.d(TAG, "WSSSID ---> " + res);
                if(res!=null&&res.startsWith("+ok")) {
                    res = mc.sendATCmd("AT+WSKEY="+auth+","+encry+","+wanKey+"\r");
                    Log.d(TAG, "WSKEY ---> " + res);
                    if(res!=null&&res.startsWith("+ok")) {
                        res = mc.sendATCmd("AT+WANN=DHCP,,,\r");
                        Log.d(TAG, "WANN ---> " + res);
                        if(res!=null&&res.startsWith("+ok")) {
                            res = mc.sendATCmd("AT+NETP=TCP,CLIENT,"+srvPort+","+srvIp+"\r");
                            Log.d(TAG, "NETP ---> " + res);
                            if(res!=null&&res.startsWith("+ok")) {
                                res = mc.sendATCmd("AT+WMODE=STA\r");
                                Log.d(TAG, "WMODE ---> " + res);
                                if(res!=null&&res.startsWith("+ok")) {
                                    // The AT+Z reply is not checked; success is reported after a
                                    // fixed 3 s pause.
                                    res = mc.sendATCmd("AT+Z\r");
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    Log.d(TAG, "Modem重新启动中");
                                    returnString(callbackFun, "00");
                                    afterModemInit(mc);

                                } else {
                                    returnString(callbackFun, "alert.init.wmode");
                                    afterModemInit(mc);
                                }
                            } else {
                                returnString(callbackFun, "alert.init.netp");
                                afterModemInit(mc);
                            }
                        } else {
                            returnString(callbackFun, "alert.init.wann");
                            afterModemInit(mc);
                        }
                    } else {
                        returnString(callbackFun, "alert.init.wskey");
                        afterModemInit(mc);
                    }
                } else {
                    returnString(callbackFun, "alert.init.wsssid");
                    afterModemInit(mc);
                }
            }
        });
        // mc needs its own thread because run blocks until stop closes the channel.
        new Thread(mc).start();
    }

    /**
     * Loads the first page into webView; called from onCreate after setup, with the saved state.
     */
    protected abstract void openHome(Bundle savedInstanceState);

}
