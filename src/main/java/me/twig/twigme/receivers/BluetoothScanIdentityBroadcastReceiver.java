package me.twig.twigme.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import me.twig.twigme.activities.ScanBluetoothIdentityActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.util.TwigMeChecker;

/**
 * Bluetooth discovery of ScanBluetoothIdentityActivity. A device whose name carries a tag id (the
 * rule of tag SSIDs, TwigMeChecker) is a tag; when a discovery ends, the tags found are listed in
 * the activity as their cards, for the user to pick one, and Bluetooth goes back to how it was.
 * A discovery without a tag is repeated until Constants.BLUETOOTH_BROADCAST_IDENTITY_DURATION has
 * passed since this receiver was made; then the activity shows that nothing was found.
 */
public class BluetoothScanIdentityBroadcastReceiver extends BroadcastReceiver
{
    private final ScanBluetoothIdentityActivity activity;
    private final long startedAt;
    private final ArrayList<String> foundTagIDs = new ArrayList<>();
    /**
     * Set once the cards are listed or nothing was found; later discoveries are left alone.
     */
    private boolean finished = false;

    public BluetoothScanIdentityBroadcastReceiver(ScanBluetoothIdentityActivity activity)
    {
        this.activity = activity;
        this.startedAt = System.currentTimeMillis();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (finished)
        {
            return;
        }
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
        {
            // Bluetooth switched on by scanBluetooth
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON)
            {
                activity.startDeviceScan(1);
            }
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
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
        {
            // ends the progress that startBluetoothDiscovery showed
            activity.showScanProgress(false);
            if (!foundTagIDs.isEmpty())
            {
                finished = true;
                activity.turnBluetoothOff();
                activity.refresh(Constants.BASECARD_URL, "POST");
            }
            else if (System.currentTimeMillis() - startedAt < Constants.BLUETOOTH_BROADCAST_IDENTITY_DURATION)
            {
                activity.startDeviceScan(1);
            }
            else
            {
                finished = true;
                activity.showNoResultsFound();
                activity.turnBluetoothOff();
            }
        }
    }
}
