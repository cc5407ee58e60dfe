/*
 * Checks the server settings screen: it shows stored or default values, and saving returns result
 * code 100 with the port as an int extra, finishes, and stores both values so a new instance shows
 * them. An empty port or address shows a toast and keeps the screen open.
 */
package com.yf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import cn.com.ralvivan.helper.ShareReferenceSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting the card server's address and port. */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

	/**
	 * Current text of an EditText looked up by view id.
	 */
	private static String field(ActServerConfig screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheSettingAndSavesWhatIsTyped() {
		ActServerConfig screen = Robolectric.buildActivity(ActServerConfig.class).setup().get();
		// Fresh preferences give the screen's built-in defaults.
		assertEquals("senter-online.cn", field(screen, R.id.server_address1));
		assertEquals("60002", field(screen, R.id.server_port1));

		((EditText) screen.findViewById(R.id.server_address1)).setText("127.0.0.1");
		((EditText) screen.findViewById(R.id.server_port1)).setText("9100");
		screen.findViewById(R.id.buttonLogin).performClick();

		assertEquals(100, shadowOf(screen).getResultCode());
		assertEquals(9100, shadowOf(screen).getResultIntent().getIntExtra("port", 0));
		assertTrue(screen.isFinishing());
		// A second instance reads the values back, which proves they were stored, not only
		// returned in the result.
		ActServerConfig again = Robolectric.buildActivity(ActServerConfig.class).setup().get();
		assertEquals("127.0.0.1", field(again, R.id.server_address1));
		assertEquals("9100", field(again, R.id.server_port1));
	}

	@Test
	public void refusesAnEmptyPortOrAddress() {
		// A port is stored first, so the screen starts with a non-empty value and only the cleared
		// field makes the input invalid.
		ShareReferenceSaver.saveData(RuntimeEnvironment.getApplication(), "CN.COM.SENTER.PORT_KEY1", "9100");
		ActServerConfig screen = Robolectric.buildActivity(ActServerConfig.class).setup().get();
		((EditText) screen.findViewById(R.id.server_port1)).setText("");
		screen.findViewById(R.id.buttonLogin).performClick();

		assertEquals("请选择有效的服务器地址!", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		// The toast is reset so the second check sees a newly shown toast, not the earlier one.
		ShadowToast.reset();
		((EditText) screen.findViewById(R.id.server_port1)).setText("9100");
		((EditText) screen.findViewById(R.id.server_address1)).setText("");
		screen.findViewById(R.id.buttonLogin).performClick();
		assertEquals("请选择有效的服务器地址!", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}
}
