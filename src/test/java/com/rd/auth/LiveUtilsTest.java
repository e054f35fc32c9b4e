/*
 * Checks LiveUtils against a LiveServer started fresh for each test, holding user u1 in room
 * live1. The tests cover request signing with the key pair, device info, user and upload-path
 * lookups, file upload and the room status setters. Reply captures an async answer by idling the
 * main looper until a callback lands. The setters give no callback, so status first waits on the
 * server's request count and then reads the room's status through getinfo.
 */
package com.rd.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LiveServer;

@RunWith(RobolectricTestRunner.class)
public class LiveUtilsTest {
	static final String KEY = "appkey1";
	static final String SECRET = "0123456789abcdef0123456789abcdef-secret";
	static final String UPLOAD = "http://live-api.example/api/live/upload";
	private final Context context = RuntimeEnvironment.getApplication();
	private LiveServer server;

	/** keeps the reply that reaches the main looper */
	static class Reply extends AsyncHttpResponseHandler {
		private String content;

		@Override
		public void onSuccess(String content) {
			this.content = content;
		}

		@Override
		public void onFailure() {
			content = "failure";
		}

		JSONObject get() throws Exception {
			// Gives up after about 1000 polls of 10 ms. If nothing came, content stays null and
			// the parse below throws, so the test fails instead of hanging.
			for (int i = 0; i < 1000 && content == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			return new JSONObject(content);
		}
	}

	static LiveServer startServer() throws Exception {
		LiveServer server = new LiveServer(Integer.getInteger("live.port"), KEY, SECRET);
		server.addUser("u1", "alice", "live1");
		return server;
	}

	static int status(LiveServer server, int requests) throws Exception {
		// Waits up to about 10 s until the server has seen at least the given number of requests,
		// so the fire-and-forget setter has landed before getinfo reads the status. The getinfo
		// call itself adds one more request.
		for (int i = 0; i < 1000 && server.requests() < requests; i++) {
			Thread.sleep(10);
		}
		Reply reply = new Reply();
		LiveUtils.getinfo(reply, "live1");
		return reply.get().getJSONObject("data").getInt("status");
	}

	@Before
	public void setUp() throws Exception {
		server = startServer();
		LiveUtils.initApp(context, KEY, SECRET);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void initAppKeepsTheKeysForSigningAndFillsTheDeviceInfo() throws Exception {
		assertTrue(LiveUtils.getDeviceInfo(), LiveUtils.getDeviceInfo().matches("Model=.+&VN=.+&VC=\\d+&OS=15&PRODUCT=.+"));
		LiveUtils.initDeviceinfo(null);
		assertEquals("Model=" + Build.MODEL, LiveUtils.getDeviceInfo());

		// With a different secret the request signature no longer matches, so the server's JSON
		// carries code 401 inside a delivered reply rather than an onFailure.
		LiveUtils.initApp(context, KEY, "another secret");
		Reply reply = new Reply();
		LiveUtils.getUserinfo(reply, "u1");
		assertEquals(401, reply.get().getInt("code"));
	}

	@Test
	public void getUserinfoAnswersWithTheUser() throws Exception {
		Reply reply = new Reply();
		LiveUtils.getUserinfo(reply, "u1");
		JSONObject data = reply.get().getJSONObject("data");
		assertEquals("alice", data.getString("name"));
		assertEquals("live1", data.getString("liveid"));
	}

	@Test
	public void getuploadpathAnswersAsyncAndSync() throws Exception {
		Reply reply = new Reply();
		LiveUtils.getuploadpath(reply, "live1");
		assertEquals(UPLOAD, reply.get().getJSONObject("data").getString("url"));
		assertEquals(UPLOAD, new JSONObject(LiveUtils.getuploadpath("live1")).getJSONObject("data").getString("url"));
	}

	@Test
	public void postFileUploadsAndGetinfoShowsTheFile() throws Exception {
		File file = File.createTempFile("clip", ".mp4");
		FileOutputStream out = new FileOutputStream(file);
		out.write("twelve bytes".getBytes("UTF-8"));
		out.close();
		// postFile is synchronous and returns the server's JSON text; the 12 bytes written show up
		// as the file size in getinfo.
		assertEquals(200, new JSONObject(LiveUtils.postFile(UPLOAD, file.getPath(), "live1")).getInt("code"));

		Reply reply = new Reply();
		LiveUtils.getinfo(reply, "live1");
		JSONObject data = reply.get().getJSONObject("data");
		assertEquals("u1", data.getString("uid"));
		JSONObject sent = data.getJSONArray("files").getJSONObject(0);
		assertEquals(file.getName(), sent.getString("name"));
		assertEquals(12, sent.getInt("size"));
	}

	@Test
	public void statusSettersAndGetliveuser() throws Exception {
		LiveUtils.setReconnection("live1");
		// Request count trace: setReconnection is 1, this getinfo 2, getliveuser 3, setLivePausing
		// 4, its getinfo 5, setLiveEnd 6, its getinfo 7. Status 2 still counts as live, so u1 is
		// listed.
		assertEquals(2, status(server, 1));
		Reply reply = new Reply();
		LiveUtils.getliveuser(reply);
		JSONArray live = reply.get().getJSONArray("data");
		assertEquals(1, live.length());
		assertEquals("u1", live.getJSONObject(0).getString("uid"));

		LiveUtils.setLivePausing("live1");
		assertEquals(3, status(server, 4));
		LiveUtils.setLiveEnd("live1");
		assertEquals(4, status(server, 6));

		// The test expects an empty or a null liveid to send no request: status waits for 7, which
		// is already reached, and its getinfo makes 8 in all.
		LiveUtils.setLiveEnd("");
		LiveUtils.setReconnection(null);
		Thread.sleep(200);
		assertEquals(4, status(server, 7));
		assertEquals(8, server.requests());
	}
}
