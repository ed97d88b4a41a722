package me.twig.twigme.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;

/**
 * The Bluetooth scan that the user starts from MainActivity ("Scan Bluetooth"). A device whose
 * name carries a tag id (the rule of tag SSIDs, TwigMeChecker) is a tag; when the discovery ends,
 * the tags found go to MainActivity, which loads their cards (BASECARD_URL). The scan then ends,
 * and Bluetooth goes off again if MainActivity switched it on.
 */
public class BluetoothScanBroadcastReceiver extends BroadcastReceiver
{
    private final MainActivity activity;
    private final ArrayList<String> foundTagIDs = new ArrayList<>();
    /**
     * Set by the discovery this receiver saw start, so the end of an earlier discovery (cancelled
     * when a new one starts) is not taken for the end of the scan.
     */
    private boolean discoveryStarted = false;

    public BluetoothScanBroadcastReceiver(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
        {
            // Bluetooth switched on for the scan
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON)
            {
                activity.startDeviceScan(1);
            }
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
        {
            discoveryStarted = true;
            foundTagIDs.clear();
        }
        else if (BluetoothDevice.ACTION_FOUND.equals(action))
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
            if (name == null && device != null)
            {
                name = device.getName();
            }
            String tagId = TwigMeChecker.getTwigMeTagFromWiFiSsid(name);
            if (tagId != null && !foundTagIDs.contains(tagId))
            {
                foundTagIDs.add(tagId);
                activity.addTag(tagId);
            }
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && discoveryStarted)
        {
            discoveryStarted = false;
            activity.stopDeviceScan(1);
            activity.turnBluetoothOff();
            if (!foundTagIDs.isEmpty())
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
