/*
 * Checks MessageUtil's paging of stored messages for the user saved under username in the config
 * preferences. getLastMessages(count, before) walks back from the newest, newest first, and
 * getNewMessages(after) returns what follows an index, oldest first. Both answer JSON with data,
 * minIndex, maxIndex and isNew. Without a saved user, messages are not kept and pages come back
 * empty.
 */
package com.yf;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageUtilTest {

	private Context context;

	@Before
	public void login() {
		context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the user is stored before the first MessageUtil call.
		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("username", "u1").commit();
	}

	private static String ids(JSONObject page) throws Exception {
		// Joins the msg texts without separators, e.g. m4m3.
		JSONArray data = page.getJSONArray("data");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < data.length(); i++) {
			b.append(data.getJSONObject(i).getString("msg"));
		}
		return b.toString();
	}

	@Test
	public void pagesBackwardsAndFetchesNewOnes() throws Exception {
		for (int i = 0; i < 5; i++) {
			MessageUtil.setMessage(i, "m" + i, context);
		}
		// Indexes run 0 to 4. Trace: (2, -1) gives m4 m3 with max 4 and min 3; passing 3 gives the
		// two before it, min 1; passing 1 leaves only m0, min 0; getNewMessages(2) gives m3 m4
		// with isNew 1.
		JSONObject first = new JSONObject(MessageUtil.getLastMessages(2, -1, context));
		assertEquals("m4m3", ids(first));
		assertEquals(4, first.getInt("maxIndex"));
		assertEquals(3, first.getInt("minIndex"));

		JSONObject second = new JSONObject(MessageUtil.getLastMessages(2, 3, context));
		assertEquals("m2m1", ids(second));
		assertEquals(1, second.getInt("minIndex"));

		JSONObject last = new JSONObject(MessageUtil.getLastMessages(2, 1, context));
		assertEquals("m0", ids(last));
		assertEquals(0, last.getInt("minIndex"));

		JSONObject fresh = new JSONObject(MessageUtil.getNewMessages(2, context));
		assertEquals("m3m4", ids(fresh));
		assertEquals(1, fresh.getInt("isNew"));
	}

	@Test
	public void noUserOrNoMessagesGivesEmptyPage() throws Exception {
		// With no messages stored, maxIndex is -1 and the answer still counts as new.
		JSONObject none = new JSONObject(MessageUtil.getNewMessages(0, context));
		assertEquals(-1, none.getInt("maxIndex"));
		assertEquals(1, none.getInt("isNew"));

		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove("username").commit();
		// After the user is removed, the message is dropped, and getLastMessages gives empty data
		// with isNew 0.
		MessageUtil.setMessage(1, "dropped", context);
		JSONObject anonymous = new JSONObject(MessageUtil.getLastMessages(5, -1, context));
		assertEquals(0, anonymous.getJSONArray("data").length());
		assertEquals(0, anonymous.getInt("isNew"));
	}
}
