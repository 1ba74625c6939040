/*
 * Builds and parses frames laid out as command, length, payload, checksum, where the checksum is
 * 0xF0 plus every earlier byte, kept to 8 bits. The sending constructors fill mOutPackage, ready
 * to write. The empty constructor makes a receiver fed by AssembleMessage.
 */
package my.android.bsscompanion.bluetooth;

import android.util.Log;

import java.util.Arrays;

public class Message {

	private String TAG = getClass().getSimpleName();
	public byte[] mData = new byte[512];
	public byte[] mOutPackage = new byte[512];
	public String mString = "";

	public byte mByteCount;
	public byte mCommand;
	public byte mLength;
	public byte mChecksum;

	public static final byte ASSEMBLE_WAITING = 1;
	public static final byte ASSEMBLE_FINISH = 2;
	public static final byte ASSEMBLE_ERROR = 3;
	public static final byte ASSEMBLE_EXCEPTION = 4;

	public Message() {
		mByteCount = 0;
		mCommand = 0;
		mLength = 0;
		mChecksum = 0;
	}

	/**
	 * For command 0x01 the package is {0x01, 0x00, 0xF1}; mData and mString keep their defaults.
	 */
	public Message(byte command) {
		mByteCount = 0;
		mOutPackage = new byte[3];
		mChecksum = (byte) 0xF0;
		mCommand = command;
		mOutPackage[0] = command;
		mChecksum += mOutPackage[0];
		mLength = 0;
		mOutPackage[1] = 0;
		mChecksum += mOutPackage[1];
		mOutPackage[2] = mChecksum;
	}

	/**
	 * Command 0x02 with payload {0x41} gives {0x02, 0x01, 0x41, 0x34}, since 0xF0+0x02+0x01+0x41 =
	 * 0x134.
	 */
	public Message(byte command, byte[] out) {
		mData = Arrays.copyOf(out, out.length);
		mByteCount = 0;
		mOutPackage = new byte[out.length + 3];
		mChecksum = (byte) 0xF0;
		mCommand = command;
		mOutPackage[0] = command;
		mLength = (byte) out.length;
		mOutPackage[1] = (byte) out.length;

		for (int counter = 0; counter < out.length && counter < 512; counter++) {
			mOutPackage[counter + 2] = out[counter];
		}

		mString = new String(mData);

		for (int counter = 0; counter < out.length + 2; counter++) {
			mChecksum += mOutPackage[counter];
		}
		mOutPackage[out.length + 2] = mChecksum;
	}

	/**
	 * Feeding 0x02, 0x01, 0x41, 0x34 returns WAITING three times, then FINISH; every byte before
	 * the checksum is added at the end.
	 */
	public byte AssembleMessage(byte data) {
		try {
			mByteCount++;
			if (mByteCount == 1) {
				mCommand = data;
				mChecksum = (byte) 0xF0;

			}
			if (mByteCount == 2) {
				mLength = data;
				// A length byte above 127 is negative, so this allocation throws and the call
				// returns ASSEMBLE_EXCEPTION.
				mData = new byte[mLength];
			}
			if (mByteCount >= 3 && mByteCount < (mLength + 3)) {
				mData[mByteCount - 3] = data;
			}
			if (mByteCount == (mLength + 3)) {
				Log.e(TAG, "Calced-CRC: " + mChecksum);
				Log.e(TAG, "Data-CRC: " + data);
				if (mChecksum == data) {
					mString = new String(mData, 0, mLength);
					createOutPackage();
					return ASSEMBLE_FINISH;
				}
				return ASSEMBLE_ERROR;
			}
			mChecksum += data;
			return ASSEMBLE_WAITING;
		} catch (Exception e) {
			Log.e(TAG, "error" + e.toString());
		}
		return ASSEMBLE_EXCEPTION;
	}

	private void createOutPackage() {
		// Rebuilds the frame as received; mChecksum here equals the checksum byte just matched.
		mOutPackage = new byte[mLength + 3];
		mOutPackage[0] = mCommand;
		mOutPackage[1] = mLength;

		for (int counter = 0; counter < mLength && counter < 512; counter++) {
			mOutPackage[counter + 2] = mData[counter];
		}
		mOutPackage[mLength + 2] = mChecksum;
	}
}
