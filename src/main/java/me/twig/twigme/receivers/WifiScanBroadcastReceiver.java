package me.twig.twigme.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;

/**
 * The Wi-Fi scan that the user starts from MainActivity ("Scan Wi-Fi"): once Wi-Fi is on the scan
 * starts, and the first results of that scan hand their tag SSIDs to MainActivity, which loads the
 * tags' cards (BASECARD_URL). The scan then ends and this receiver is unregistered.
 */
public class WifiScanBroadcastReceiver extends BroadcastReceiver
{
    private final WifiManager wifiManager;
    private final MainActivity activity;

    public WifiScanBroadcastReceiver(WifiManager wifiManager, MainActivity activity)
    {
        this.wifiManager = wifiManager;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
        {
            // Wi-Fi switched on for the scan (or already on when this receiver was registered).
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_ENABLED && activity.isManualScan())
            {
                activity.startDeviceScan(2);
            }
        }
        else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
        {
            // Results of scans the user did not ask for are left alone.
            if (!activity.isManualScan())
            {
                return;
            }
            activity.setManualScan(false);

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
            activity.stopDeviceScan(2);
            if (tagsFound > 0)
            {
                activity.refresh(Constants.BASECARD_URL, "POST", false, false);
            }
            else
            {
                Utils.showToast(activity, activity.getString(R.string.nothingScan));
            }
        }
    }
}
