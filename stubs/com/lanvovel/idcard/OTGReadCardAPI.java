package com.lanvovel.idcard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

/**
 * Stand-in for the ID-card reader SDK and its reader devices, which can't be had here. A try
 * places a card on the stand-in with placeCard. BtReadCard reads from the bonded Bluetooth device
 * at the address given to setmac, NfcReadCard from an NFC tag intent; either returns 90 with the
 * card's fields and photo, 2 when no reader answers (no such bonded device, no tag) and 41 when
 * the reader holds no card.
 */
public class OTGReadCardAPI {

	public static final int READ_OK = 90;
	public static final int NO_DATA = 2;
	public static final int READ_FAILED = 41;

	private static String[] placedFields;
	private static byte[] placedPhoto;

	private String mac;
	private String[] fields;
	private byte[] photo;

	/**
	 * Places a card on the reader: name, sex, nation, birth date, address, number, issuing office,
	 * validity, and its photo. Null takes the card away.
	 */
	public static void placeCard(String[] cardFields, byte[] cardPhoto) {
		placedFields = cardFields;
		placedPhoto = cardPhoto;
	}

	public OTGReadCardAPI(Context context) {
	}

	public void setmac(String address) {
		mac = address;
	}

	public int BtReadCard(BluetoothAdapter adapter) {
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (device.getAddress().equals(mac)) {
				return read();
			}
		}
		return NO_DATA;
	}

	public int NfcReadCard(Intent intent) {
		if (intent == null || intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) == null) {
			return NO_DATA;
		}
		return read();
	}

	private int read() {
		if (placedFields == null) {
			return READ_FAILED;
		}
		fields = placedFields.clone();
		photo = placedPhoto;
		return READ_OK;
	}

	private String field(int i) {
		return fields == null ? null : fields[i];
	}

	public String Name() {
		return field(0);
	}

	public String SexL() {
		return field(1);
	}

	public String NationL() {
		return field(2);
	}

	public String Born() {
		return field(3);
	}

	public String Address() {
		return field(4);
	}

	public String CardNo() {
		return field(5);
	}

	public String Police() {
		return field(6);
	}

	public String Activity() {
		return field(7);
	}

	public byte[] GetImage() {
		return photo;
	}

	public void release() {
		fields = null;
		photo = null;
	}
}
