package me.twig.twigme.helpers;

import me.twig.twigme.interfaces.InterfaceNFCScanDataSendToServer;
import me.twig.zxing.client.android.CaptureActivity;

/**
 * Links the scanner screen and the screen that sends its NFC reads to the server: the sending
 * screen registers as InterfaceNFCScanPerformed, the scanner as InterfaceNFCScanDataSendToServer
 * to hear how the send went.
 */
public class NFCInterfaceSingleton
{
    private static NFCInterfaceSingleton instance;

    private CaptureActivity.InterfaceNFCScanPerformed interfaceNFCScanPerformed;
    private InterfaceNFCScanDataSendToServer interfaceNFCScanDataSendToServer;

    private NFCInterfaceSingleton()
    {
    }

    public static synchronized NFCInterfaceSingleton getInstance()
    {
        if (instance == null)
        {
            instance = new NFCInterfaceSingleton();
        }
        return instance;
    }

    public CaptureActivity.InterfaceNFCScanPerformed getInterfaceNFCScanPerformed()
    {
        return interfaceNFCScanPerformed;
    }

    public void setInterfaceNFCScanPerformed(CaptureActivity.InterfaceNFCScanPerformed interfaceNFCScanPerformed)
    {
        this.interfaceNFCScanPerformed = interfaceNFCScanPerformed;
    }

    public InterfaceNFCScanDataSendToServer getInterfaceNFCScanDataSendToServer()
    {
        return interfaceNFCScanDataSendToServer;
    }

    public void setInterfaceNFCScanDataSendToServer(InterfaceNFCScanDataSendToServer interfaceNFCScanDataSendToServer)
    {
        this.interfaceNFCScanDataSendToServer = interfaceNFCScanDataSendToServer;
    }
}
