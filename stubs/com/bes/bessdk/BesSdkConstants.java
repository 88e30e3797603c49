/* Stand-in for the glasses' Bluetooth SDK: link UUIDs and the connection state. */
package com.bes.bessdk;

import java.util.UUID;

public class BesSdkConstants {

    /** SPP command (TOTA) link: the standard serial-port UUID. */
    public static final UUID BES_SPP_CONNECT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** SPP firmware update link. */
    public static final UUID BES_OTA_SERVICE_OTA_UUID = UUID.fromString("7c3f0a52-9e41-4d6b-8a17-3b2e5f60c001");
    /** BLE command (TOTA) link: service, characteristic (write + notify) and its notification descriptor. */
    public static final UUID BES_TOTA_SERVICE_OTA_UUID = UUID.fromString("7c3f0a52-9e41-4d6b-8a17-3b2e5f60c100");
    public static final UUID BES_TOTA_CHARACTERISTI_OTA_UUID = UUID.fromString("7c3f0a52-9e41-4d6b-8a17-3b2e5f60c101");
    public static final UUID BES_TOTA_DESCRIPTOR_OTA_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public enum BesConnectState {
        BES_CONNECT,
        BES_CONNECT_NOT
    }
}
