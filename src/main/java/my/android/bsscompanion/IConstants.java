/*
 * Shared Bluetooth constants: one UUID per sensor, a list of them, and one-byte command codes plus
 * short reply payloads; classes implement the interface to use them unqualified.
 */
package my.android.bsscompanion;

import java.util.ArrayList;
import java.util.UUID;

public interface IConstants {

    //***********Bluetooth***************
    //UUIDs der Sensoren
    String BASE_UUID = "0000%s-0000-1000-8000-00805f9b34fb";

    /**
     * The %s takes four hex digits, so "1001" yields 00001001-0000-1000-8000-00805f9b34fb; the
     * seven sensors use 1001 through 1007.
     */
    UUID UUID_ACCELERATION =        UUID.fromString(String.format(BASE_UUID, "1001"));
    UUID UUID_ORIENTATION =         UUID.fromString(String.format(BASE_UUID, "1002"));
    UUID UUID_GYROSCOPE =           UUID.fromString(String.format(BASE_UUID, "1003"));
    UUID UUID_MAGNETIC_FIELD =      UUID.fromString(String.format(BASE_UUID, "1004"));
    UUID UUID_PROXIMITY =           UUID.fromString(String.format(BASE_UUID, "1005"));
    UUID UUID_PRESSURE =            UUID.fromString(String.format(BASE_UUID, "1006"));
    UUID UUID_LIGHT =               UUID.fromString(String.format(BASE_UUID, "1007"));

    //Array mit UUIDs
    ArrayList<UUID> Bluetooth_Companion_UUID_List = new ArrayList<UUID>(){{
        // Same order as the sensors MainActivity adds to its list.
        add(UUID_ACCELERATION);
        add(UUID_ORIENTATION);
        add(UUID_GYROSCOPE);
        add(UUID_MAGNETIC_FIELD);
        add(UUID_PROXIMITY);
        add(UUID_PRESSURE);
        add(UUID_LIGHT);
    }};

    //Kommandos
    byte BLUETOOTH_TYPE_REQUEST = 0x01;
    byte BLUETOOTH_DATA_REQUEST = 0x02;
    byte BLUETOOTH_DATA_TRANSMIT = 0x03;
    byte BLUETOOTH_CONFIG_REQUEST = 0x04;
    byte BLUETOOTH_CONFIG_TRANSMIT = 0x05;
    /**
     * Each answer code is its request code plus 0x10, for example 0x01 to 0x11; BaseSensor reacts
     * only to 0x01 and 0x02.
     */
    byte BLUETOOTH_TYPE_REQUEST_ANSWER = 0x11;
    byte BLUETOOTH_DATA_REQUEST_ANSWER = 0x12;
    byte BLUETOOTH_DATA_TRANSMIT_ANSWER = 0x13;
    byte BLUETOOTH_CONFIG_REQUEST_ANSWER = 0x14;
    byte BLUETOOTH_CONFIG_TRANSMIT_ANSWER = 0x15;
    byte BLUETOOTH_REPEAT_REQUEST = 0x20;
    byte[] MESSAGE_OK = new byte[]{0x6f, 0x6b};
    byte[] MESSAGE_NOT_OK = new byte[]{0x6e, 0x6f, 0x74};
}
