package me.twig.twigme.interfaces;

/**
 * Told by the fast scan screen how the server took an NFC tag that the scanner handed over.
 */
public interface InterfaceNFCScanDataSendToServer {

    void dataSentToServer(boolean success, String message);
}
