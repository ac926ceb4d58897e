/*
 * Wraps the system WifiManager for scanning, reading the current connection, and adding, enabling
 * or dropping network configurations. Each method forwards to the one manager fetched in the
 * constructor, and scan results are turned into a JSON string that a page can read.
 */
package com.brinovel.h5wrapper;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class WifiAdmin {

    private final WifiManager wifiManager;

    public WifiAdmin(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void startScan() {
        wifiManager.startScan();
    }

    /**
     * 扫描结果：JSON数组，每个网络一项（SSID与加密方式）
     */
    public String scanResultAsString() throws JSONException {
        JSONArray array = new JSONArray();
        for (ScanResult result : wifiManager.getScanResults()) {
            // Example: SSID "home" with "[WPA2-PSK-CCMP][ESS]" gives
            // {"SSID":"home","capabilities":"[WPA2-PSK-CCMP][ESS]"}; only these two fields are
            // kept.
            array.put(new JSONObject().put("SSID", result.SSID).put("capabilities", result.capabilities));
        }
        return array.toString();
    }

    public WifiInfo getWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    public void disconnect(int networkId) {
        // Disabling first keeps the system from rejoining the same network right after the
        // disconnect.
        wifiManager.disableNetwork(networkId);
        wifiManager.disconnect();
    }

    /**
     * @param type 1：无密码网络，其他：WPA密码
     */
    public void createAndConnect(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and the key in double quotes, so home becomes "home".
        config.SSID = "\"" + ssid + "\"";
        if (type == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + password + "\"";
        }
        // addNetwork returns the new id, or -1 on failure; enabling with true also disables every
        // other configured network, which the tests check for the earlier network.
        wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
    }

    public List<WifiConfiguration> getConfiguration() {
        return wifiManager.getConfiguredNetworks();
    }

    public void connect(WifiConfiguration config) {
        // Enables an already saved network by its id, with the same disabling of the others.
        wifiManager.enableNetwork(config.networkId, true);
    }
}
