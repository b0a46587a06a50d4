/*
 * Checks, against Robolectric's shadow Wi-Fi manager, how the WLanUtil singleton reports and
 * toggles the radio, reads the SSID and signal, and connects to a saved network by name. Setup
 * builds a ContainerHost before asking for the singleton, then takes the manager the util holds,
 * so every shadow change lands on the object the util reads. Teardown resets the shadow's signal
 * level because it is static and would carry into the next test.
 */
package com.cydara.cueme.platform.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cydara.cueme.launcher.ContainerHost;
import com.cydara.mmi.log.CuemeLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WLanUtilTest {

  private ContainerHost host;
  private WLanUtil wlan;
  private WifiManager wifi;

  @Before
  public void start() {

    // The launcher hands its activity to Application, where WLanUtil takes the Wi-Fi manager.
    host = new ContainerHost();
    wlan = WLanUtil.getInstance();
    wlan.setLogger(CuemeLogger.getLogger("test"));
    // Using the util's own WifiManager field is what lets shadowOf(wifi) change the state that
    // WLanUtil sees.
    wifi = wlan.mWifi_;
  }

  @After
  public void stop() {

    // The shadow keeps this level in a static field, so the 0.5 set below would otherwise leak
    // into later tests.
    ShadowWifiManager.setSignalLevelInPercent(1f);
    host.finish();
  }

  @Test
  public void stateEnableAndDisable() {

    shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
    assertTrue(wlan.isEnabled());
    // enable() answers whether it changed anything: false while already on, true after disable().
    assertFalse(wlan.enable());
    wlan.disable();
    assertFalse(wlan.isEnabled());
    assertTrue(wlan.enable());
    assertTrue(wifi.isWifiEnabled());
  }

  @Test
  public void signalSsidAndProfile() {

    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID("Office");
    shadowOf(info).setRssi(-50);
    shadowOf(wifi).setConnectionInfo(info);
    // The SSID comes back with the surrounding quotes Android stores, not trimmed.
    assertEquals("\"Office\"", wlan.getSSID());

    ShadowWifiManager.setSignalLevelInPercent(1f);
    assertEquals("EXCELLENT", wlan.getSignalQuality());
    assertEquals(100, wlan.getSignalStrength());
    // The shadow level drives both values: 1.0 gives EXCELLENT/100 and 0.5 gives FAIR/50.
    ShadowWifiManager.setSignalLevelInPercent(0.5f);
    assertEquals("FAIR", wlan.getSignalQuality());
    assertEquals(50, wlan.getSignalStrength());
    // An RSSI of 0 reads as NOSIGNAL/0 even though the shadow level is still 0.5.
    shadowOf(info).setRssi(0);
    assertEquals("NOSIGNAL", wlan.getSignalQuality());
    assertEquals(0, wlan.getSignalStrength());

    WifiConfiguration home = new WifiConfiguration();
    home.SSID = "\"Home\"";
    int homeId = wifi.addNetwork(home);
    // Lookup ignores the stored quotes and letter case, so "home" finds "\"Home\"" while "Cafe"
    // matches nothing and returns false.
    assertFalse(wlan.connectToProfile("Cafe"));
    assertTrue(wlan.connectToProfile("home"));
    assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    // The second half of the pair is the disable-others flag, so connecting asks Android to drop
    // the other saved networks.
    assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
  }
}
