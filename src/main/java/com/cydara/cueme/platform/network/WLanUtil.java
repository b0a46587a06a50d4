package com.cydara.cueme.platform.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import java.util.List;

/**
 * platform specific implementation for WLAN (Wi-Fi) connection handling.
 *
 */
public class WLanUtil {

	WifiManager mWifi_ = null;
	private static WLanUtil instance_ = null;
	private Logger mLogger_ = null;
	public boolean initialized_ = false;

	/**
	 * Lazily creates the single instance and calls initialize() whenever initialized_ is false, so
	 * mWifi_ is set before any caller gets the instance. Synchronized so two threads cannot each
	 * create an instance.
	 */
	public static synchronized WLanUtil getInstance() {
		if (instance_ == null) {
			instance_ = new WLanUtil();
		}
		
		if (!instance_.initialized_) {
			instance_.initialize();
		}
		return instance_;
	}

	/**
	 * mWifi_ is assigned only here. The other methods dereference it, and they also dereference
	 * mLogger_, which only setLogger() assigns.
	 */
	public void initialize() {
		mWifi_ = (WifiManager) Application.getContext().getSystemService(Context.WIFI_SERVICE);
		initialized_ = true;
	}

	/**
	 * Sets the Logger
	 * 
	 * @param aLogger
	 *            Logger
	 */
	public synchronized void setLogger(Logger aLogger) {
		mLogger_ = aLogger;
	}
	
	public boolean isEnabled() {
		return mWifi_.isWifiEnabled();
	}
	/**
	 * enables the WLAN connection
	 * @return : true if the connection is created successfully, false otherwise
	 */
	public boolean enable() {
		// False is returned both on failure and when Wi-Fi was already on, so false alone does not
		// mean Wi-Fi is off.
		boolean success = false;
		try {
			if (!initialized_) {
				mLogger_.debug("WLAN: Not initialized.");
			} else {
				if (!mWifi_.isWifiEnabled()) {
				if (mWifi_.setWifiEnabled(true)) {
					mLogger_.debug("WLAN: Enabled");
					success = true;
				}
				} else {
					mLogger_.debug("WLAN: Already connected.");
				}
			}

		} catch (Exception e) {
			mLogger_.error("WLAN: Exception: " , e);
		}
		return success;
	}

	/**
	 * disables the WLAN connection
	 */
	public void disable() {
		try {

			if (!initialized_) {
				mLogger_.debug("WLAN: Not initialized.");
			} else {
				
				mWifi_.setWifiEnabled(false);
				mLogger_.debug("WLAN: Disabled");
			}

		} catch (Exception e) {
			mLogger_.error("WLAN: Exception: " , e);
		}
	}

	/**
	 * 
	 * @return signal quality string - NOSIGNAL|POOR|FAIR|GOOD|VERYGOOD|EXCELLENT|NA
	 */
	public String getSignalQuality() {

		String signalQlty = null;
	
		WifiInfo mWifiInfo = mWifi_.getConnectionInfo();
		if (mWifiInfo == null) {
			signalQlty = interpretationSignalQlty(0);
		} else {
			// try to get strength..
			try {

				int rssi = mWifiInfo.getRssi();
				mLogger_.debug("WiFI RSSI : %d", rssi);
				// The number of calculated steps. Must be greater than 0 so
				// that there are at least two levels.
				if (rssi != 0) {
					// Numberof levels to calculate: 0 (NOSIGNAL) to 5 (EXCELLENT).
					int step1 = WifiManager.calculateSignalLevel(rssi, 6);
					signalQlty = interpretationSignalQlty(step1);
				} else {
					signalQlty = interpretationSignalQlty(0);
				}
			} catch (Exception e) {
				mLogger_.error(e);
				signalQlty = interpretationSignalQlty(0);
			}

		}

		return signalQlty;
	}
	
	/**
	 * 
	 * @return signal strength in percentage. 0 if network is disabled. If enabled the strength may be from 0 to 100.
	 */
	public int getSignalStrength() {
		int percent = 0;
		WifiInfo mWifiInfo = mWifi_.getConnectionInfo();
		if (mWifiInfo != null) {
			// try to get strength..
			try {

				int rssi = mWifiInfo.getRssi();
				mLogger_.debug("WiFI RSSI : %d", rssi);
				// The number of calculated steps. Must be greater than 0 so
				// that there are at least two levels.
				if (rssi != 0) {
					// Numberof levels to calculate: 0 to 20, in steps of 5 percent.
					int step1 = WifiManager.calculateSignalLevel(rssi, 21);
					
					percent = step1 * 5;
					if (percent >= 100) {
						percent = 100;
					}
				}
			} catch (Exception e) {
				mLogger_.error(e);
			}

		}
		return percent;
	}
	
	/**
	 * Lists the configured networks and connects to the one whose SSID matches the given one
	 * (ignoring case and surrounding quotes).
	 * 
	 * @param profileSSID SSID of the profile to connect to
	 * @return true if the connection to the profile was enabled, false otherwise
	 */
	@SuppressWarnings("deprecation")
	public boolean connectToProfile(String profileSSID) {
		boolean isConnected = false;
		List<WifiConfiguration> profiles = mWifi_.getConfiguredNetworks();
		if (profiles != null) {
	
			for (int i = 0; i < profiles.size(); i++) {
				WifiConfiguration conf = profiles.get(i);
				String ssidToMatch = conf.SSID;
	
				// Only one pair of surrounding quotes is removed: "\"Home\"" becomes "Home", while
				// an unquoted SSID is compared as stored.
				if (conf.SSID.startsWith("\"") && conf.SSID.endsWith("\"")) {
					mLogger_.debug("connectToProfile : Trim first and last quotes from profile ssid %s", ssidToMatch);
					ssidToMatch = conf.SSID.substring(1, conf.SSID.length()-1);
				}
	
				mLogger_.debug("connectToProfile : profile SSID=%s, requested SSID=%s, profile.networkId=%d", ssidToMatch, profileSSID, conf.networkId);
	
				// android matches on SSID but the SSID gets returned in quotes
				if (ssidToMatch.equalsIgnoreCase(profileSSID) ) {
					
					// Passing true asks Android to disable the other configured networks. If
					// enabling fails, the loop goes on, so a later profile with the same SSID can
					// still match.
					if (mWifi_.enableNetwork(conf.networkId, true)) {
						mLogger_.debug("WLAN : Connected successfully to profile : %s", profileSSID);
						return true;
					}
				}
			}
			
			// If we are here, means even after iterating through and not connecting, then profile does not exists 
			mLogger_.error("WLAN : Couldn't find profile : %s", profileSSID);
		}
		
		
		// Reached when no profile matched or none could be enabled, and also when the configured
		// list is null, where nothing is logged.
		return isConnected;
	}
	
	public String getSSID() {
		return mWifi_.getConnectionInfo() != null ? mWifi_.getConnectionInfo().getSSID() : null;
	}
	
	/**
	 * Returns signal string for the int value
	 * 
	 * @param level
	 *            - in int to be interpreted
	 * @return String interpreted Signal Quality
	 */
	private String interpretationSignalQlty(int level) {

		String interpretSignalQlty = "NA";

		switch (level) {

		case 0:
			interpretSignalQlty = "NOSIGNAL";
			break;
		case 1:
			interpretSignalQlty = "POOR";
			break;
		case 2:
			interpretSignalQlty = "FAIR";
			break;
		case 3:
			interpretSignalQlty = "GOOD";
			break;
		case 4:
			interpretSignalQlty = "VERYGOOD";
			break;
		case 5:
			interpretSignalQlty = "EXCELLENT";
			break;
		default:
			interpretSignalQlty = "NA";
			break;
		}
		return interpretSignalQlty;
	}

    
}
