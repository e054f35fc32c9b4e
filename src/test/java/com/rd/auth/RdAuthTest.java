/*
 * Checks RdAuth when licensing is refused, so inited stays false, no feature is enabled and
 * push-address replies carry a non-200 code. The tests read RdAuth's log lines and its
 * push-address broadcast. lastBroadcast takes the newest intent and parses its pushrtmpdata extra.
 * The tests also read the lastLiveId entry that RdAuth keeps in the "data" SharedPreferences.
 */
package com.rd.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.LiveServer;

@RunWith(RobolectricTestRunner.class)
public class RdAuthTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences data = app.getSharedPreferences("data", Context.MODE_PRIVATE);

	private JSONObject lastBroadcast() throws Exception {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent intent = sent.get(sent.size() - 1);
		assertEquals("thisrdjnirtmp推流地址", intent.getAction());
		return new JSONObject(intent.getStringExtra("pushrtmpdata"));
	}

	@Test
	public void initLogsAndStopsOnANullContextOrAnEmptyKey() {
		// Logs are read in call order: the null-context message comes first and the empty-key
		// message second.
		RdAuth.init(null, LiveUtilsTest.KEY, LiveUtilsTest.SECRET);
		RdAuth.init(app, "", LiveUtilsTest.SECRET);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RdAuth");
		assertEquals("init failed _context is null", logs.get(0).msg);
		assertEquals("init failed appKey or AppSecret is null", logs.get(1).msg);
	}

	@Test
	public void initAndCheckAreRefusedByTheLicenceServer() {
		RdAuth.init(app, LiveUtilsTest.KEY, LiveUtilsTest.SECRET);
		RdAuth.check(LiveUtilsTest.KEY, LiveUtilsTest.SECRET, app.getPackageName(), "");
		assertFalse(RdAuth.inited());
		assertFalse(RdAuth.enableLiveBase() || RdAuth.enableLiveYun() || RdAuth.enableYunYun()
				|| RdAuth.enableEditorBase() || RdAuth.enableEditorAdv()
				|| RdAuth.enableScreenBase() || RdAuth.enableScreenAdv());
	}

	@Test
	public void getUidRtmpEndsTheLastLiveThenBroadcastsTheRefusal() throws Exception {
		LiveServer server = LiveUtilsTest.startServer();
		try {
			LiveUtils.initApp(app, LiveUtilsTest.KEY, LiveUtilsTest.SECRET);
			RdAuth.init(app, LiveUtilsTest.KEY, LiveUtilsTest.SECRET);
			data.edit().putString("lastLiveId", "live1").commit();
			// With a lastLiveId stored, getUidRtmp first ends that live on the server, which is
			// the status 4 that status(server, 1) reads back. It holds the broadcast back until
			// the main looper's clock advances, here by 500 ms.
			RdAuth.getUidRtmp("{\"uid\":\"u1\"}");
			assertEquals(4, LiveUtilsTest.status(server, 1));
			assertEquals(0, shadowOf(app).getBroadcastIntents().size());

			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertNotEquals(200, lastBroadcast().getInt("code"));
			// The stored id ends up as an empty string rather than being removed.
			assertEquals("", data.getString("lastLiveId", null));
		} finally {
			server.stop();
		}
	}

	@Test
	public void clearForgetsTheLastLiveSoGetUidRtmpAsksAtOnce() throws Exception {
		RdAuth.init(app, LiveUtilsTest.KEY, LiveUtilsTest.SECRET);
		data.edit().putString("lastLiveId", "live1").commit();
		// clear blanks lastLiveId, so getUidRtmp skips the end-live step and the broadcast is
		// recorded without idling the looper.
		RdAuth.clear();
		assertEquals("", data.getString("lastLiveId", null));
		RdAuth.getUidRtmp("{\"uid\":\"u1\"}");
		assertNotEquals(200, lastBroadcast().getInt("code"));
	}
}
