/*
 * Keeps one process-wide instance holding two callbacks, a
 * CaptureActivity.InterfaceNFCScanPerformed and an InterfaceNFCScanDataSendToServer, so separate
 * components can register and look them up through getInstance. The instance is created lazily on
 * the first call. Both fields start null and stay so until a setter or direct field access fills
 * them.
 */
package me.twig.twigme.helpers;

import me.twig.twigme.interfaces.InterfaceNFCScanDataSendToServer;
import me.twig.zxing.client.android.CaptureActivity;

/**
 * Singleton holding the NFC scan callbacks.
 */
public class NFCInterfaceSingleton {

    private static NFCInterfaceSingleton instance = null;
    public CaptureActivity.InterfaceNFCScanPerformed interfaceNFCScanPerformed;
    public InterfaceNFCScanDataSendToServer interfaceNFCScanDataSendToServer;

    /**
     * Synchronized so that concurrent first calls cannot create two instances; the private
     * constructor leaves this as the only way to obtain one.
     */
    public static synchronized NFCInterfaceSingleton getInstance() {
        if (instance == null) {
            instance = new NFCInterfaceSingleton();
        }
        return instance;
    }

    private NFCInterfaceSingleton() {}

    public CaptureActivity.InterfaceNFCScanPerformed getInterfaceNFCScanPerformed() {
        return interfaceNFCScanPerformed;
    }

    public void setInterfaceNFCScanPerformed(CaptureActivity.InterfaceNFCScanPerformed interfaceNFCScanPerformed) {
        this.interfaceNFCScanPerformed = interfaceNFCScanPerformed;
    }

    public InterfaceNFCScanDataSendToServer getInterfaceNFCScanDataSendToServer() {
        return interfaceNFCScanDataSendToServer;
    }

    public void setInterfaceNFCScanDataSendToServer(InterfaceNFCScanDataSendToServer interfaceNFCScanDataSendToServer) {
        this.interfaceNFCScanDataSendToServer = interfaceNFCScanDataSendToServer;
    }
}
