package me.twig.twigme.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import me.twig.twigme.activities.ScanWifiIdentityActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.util.TwigMeChecker;

/**
 * Wi-Fi scans of ScanWifiIdentityActivity: the tag SSIDs of a scan's results are listed in the
 * activity as the cards of those tags, for the user to pick one; later results are left alone. A scan without a tag is repeated
 * until Constants.WIFI_BROADCAST_IDENTITY_DURATION has passed since this receiver was made; then
 * the activity shows that nothing was found.
 */
public class WifiScanIdentityBroadcastReceiver extends BroadcastReceiver
{
    private final WifiManager wifiManager;
    private final ScanWifiIdentityActivity activity;
    private final long startedAt;
    /**
     * Set once the cards are listed or nothing was found; later results are left alone.
     */
    private boolean finished = false;

    public WifiScanIdentityBroadcastReceiver(WifiManager wifiManager, ScanWifiIdentityActivity activity)
    {
        this.wifiManager = wifiManager;
        this.activity = activity;
        this.startedAt = System.currentTimeMillis();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
        {
            // When Wi-Fi was already on at registration, scanWifi has started the scan itself.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_ENABLED && !isInitialStickyBroadcast())
            {
                // ends the progress that scanWifi showed while switching Wi-Fi on
                activity.showScanProgress(false);
                activity.startDeviceScan(2);
            }
        }
        else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action) && !finished)
        {
            activity.showScanProgress(false);
            int tagsFound = 0;
            List<ScanResult> results = wifiManager != null ? wifiManager.getScanResults() : null;
            if (results != null)
            {
                for (ScanResult wifiNetwork : results)
                {
                    String tagId = TwigMeChecker.getTwigMeTagFromWiFiSsid(wifiNetwork.SSID);
                    if (tagId != null)
                    {
                        activity.addTag(tagId);
                        tagsFound++;
                    }
                }
            }
            if (tagsFound > 0)
            {
                finished = true;
                activity.refresh(Constants.BASECARD_URL, "POST");
            }
            else if (System.currentTimeMillis() - startedAt < Constants.WIFI_BROADCAST_IDENTITY_DURATION)
            {
                activity.startDeviceScan(2);
            }
            else
            {
                finished = true;
                activity.showNoResultsFound();
            }
        }
    }
}
