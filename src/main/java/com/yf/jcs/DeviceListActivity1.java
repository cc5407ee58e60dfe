/*
 * Builds a list of the bonded Bluetooth devices, one row per device showing name and address, and
 * finishes with the chosen address as its result. With none bonded it finishes at once with "0"
 * and shows no list.
 */
package com.yf.jcs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.yf.GoUrlActivity;
import com.yf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bonded Bluetooth devices and returns the address of the one picked under
 * GoUrlActivity.EXTRA_DEVICE_ADDRESS, or "0" when no device is bonded.
 */
public class DeviceListActivity1 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<String> addresses = new ArrayList<String>();
		// Row labels are kept at the same index as the addresses, so a clicked position picks the
		// matching address.
		List<String> names = new ArrayList<String>();
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			addresses.add(device.getAddress());
			names.add(device.getName() + "\n" + device.getAddress());
		}
		if (addresses.isEmpty()) {
			finishWith("0");
			return;
		}
		ListView list = new ListView(this);
		// ArrayAdapter with a layout id needs that layout to be a single TextView.
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.it_dialog_view, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				finishWith(addresses.get(position));
			}
		});
		setContentView(list);
	}

	/**
	 * Both paths report RESULT_OK, so a caller tells "no device" apart only by the "0" address;
	 * backing out of the list instead leaves RESULT_CANCELED with no data.
	 */
	private void finishWith(String address) {
		setResult(RESULT_OK, new Intent().putExtra(GoUrlActivity.EXTRA_DEVICE_ADDRESS, address));
		finish();
	}
}
