/*
 * Unit tests of Message: building frames of command, length, payload and a checksum of 0xF0 plus
 * every other byte, and assembling a received frame byte by byte.
 */
package my.android.bsscompanion.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * Feeds each byte in turn and returns the result code of the last one only.
     */
    private static byte feed(Message message, int... frame) {
        byte result = 0;
        for (int data : frame) {
            result = message.AssembleMessage((byte) data);
        }
        return result;
    }

    @Test
    public void buildsFramesWithTheirChecksum() {
        assertArrayEquals(new byte[]{1, 0, (byte) 0xF1}, new Message((byte) 1).mOutPackage);
        assertArrayEquals(new byte[]{0x12, 2, 0x10, 0x20, (byte) (0xF0 + 0x12 + 2 + 0x10 + 0x20)},
                new Message((byte) 0x12, new byte[]{0x10, 0x20}).mOutPackage);
        byte[] large = new Message((byte) 0x12, new byte[200]).mOutPackage;
        assertEquals(203, large.length);
        // The checksum keeps the low byte: 0xF0 + 0x12 + 200 = 458, cast to 0xCA; the zero payload
        // adds nothing.
        assertEquals((byte) (0xF0 + 0x12 + 200), large[202]);
    }

    @Test
    public void assemblesAFrameByteByByte() {
        Message message = new Message();
        byte[] frame = new Message((byte) 0x11, "OK".getBytes()).mOutPackage;

        // Four of the five bytes leave it waiting; the checksum byte completes the frame.
        assertEquals(Message.ASSEMBLE_WAITING, feed(message, 0x11, 2, 'O', 'K'));
        assertEquals(Message.ASSEMBLE_FINISH, message.AssembleMessage(frame[4]));
        assertEquals(0x11, message.mCommand);
        assertEquals("OK", message.mString);
        assertArrayEquals(frame, message.mOutPackage);
    }

    @Test
    public void rejectsABadChecksumAndALengthAbove127() {
        // 0xF2 is one above the correct 0xF1; a length byte 0x80, 128, is above 127 and fails at
        // once.
        assertEquals(Message.ASSEMBLE_ERROR, feed(new Message(), 1, 0, 0xF2));
        assertEquals(Message.ASSEMBLE_EXCEPTION, feed(new Message(), 1, 0x80));
    }
}
