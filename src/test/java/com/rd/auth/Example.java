/*
 * Walks one app session under Robolectric against a LiveServer on the live.port system property.
 * It initialises LiveUtils and RdAuth with the same key pair, then looks up a user, fetches an
 * upload URL, uploads a file, reads the room, ends the live, lists live users, and prints the
 * push-address broadcast. Each print handler bumps the shared reply counter, and await(n) blocks
 * until n replies in total have arrived.
 */
package com.rd.auth;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LiveServer;

/**
 * What an app does with the library, here against the stand-ins in stubs/.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Counts replies of both kinds. It changes only inside callbacks, which run when the main
	 * looper is idled on the test thread.
	 */
	private static int replies;

	private static AsyncHttpResponseHandler print(final String call) {
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				System.out.println(call + ": " + content);
				replies++;
			}

			@Override
			public void onFailure() {
				System.out.println(call + ": failed");
				replies++;
			}
		};
	}

	/**
	 * Polls every 10 ms and idles the main looper each time so that queued callbacks run. There is
	 * no timeout, so a reply that never comes hangs the test.
	 */
	private static void await(int count) throws InterruptedException {
		while (replies < count) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LiveServer server = new LiveServer(Integer.getInteger("live.port"), "myappkey", "myappsecret");
		server.addUser("u1", "alice", "live1");

		LiveUtils.initApp(context, "myappkey", "myappsecret");
		RdAuth.init(context, "myappkey", "myappsecret");
		System.out.println("inited: " + RdAuth.inited());

		LiveUtils.getUserinfo(print("getUserinfo"), "u1");
		await(1);
		LiveUtils.getuploadpath(print("getuploadpath"), "live1");
		await(2);
		String uploadPath = LiveUtils.getuploadpath("live1");
		System.out.println("getuploadpath (sync): " + uploadPath);

		File file = new File(context.getCacheDir(), "cover.txt");
		FileWriter writer = new FileWriter(file);
		writer.write("hello live");
		writer.close();
		String url = new JSONObject(uploadPath).getJSONObject("data").getString("url");
		System.out.println("postFile: " + LiveUtils.postFile(url, file.getPath(), "live1"));
		LiveUtils.getinfo(print("getinfo"), "live1");
		await(3);

		LiveUtils.setLiveEnd("live1");
		LiveUtils.getliveuser(print("getliveuser"));
		await(4);

		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("push address: " + intent.getStringExtra("pushrtmpdata"));
			}
		}, new IntentFilter("thisrdjnirtmp推流地址"), Context.RECEIVER_NOT_EXPORTED);
		// The broadcast is queued on the main looper, so the idle below lets the receiver print
		// before the server stops.
		RdAuth.getUidRtmp("{\"uid\":\"u1\"}");
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}
}
