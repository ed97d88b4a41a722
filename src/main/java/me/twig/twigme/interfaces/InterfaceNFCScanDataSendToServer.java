package me.twig.twigme.interfaces;

/**
 * Told how the request sent for an NFC read ended: success, and a message to show (may be null).
 */
public interface InterfaceNFCScanDataSendToServer
{
    void dataSentToServer(boolean success, String message);
}
