/*
 * Runs the blocking RdHttpClient.post on a new background thread, then hands the outcome to the
 * handler on the main looper: a non-null result goes to onSuccess and null goes to onFailure.
 */
package com.rd.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

class AsyncHttpClient {
	/**
	 * 在线程中发送POST请求, 结果在主线程中回调
	 */
	public void AsyncPost(Context context, final String url, final AsyncHttpResponseHandler handler,
			final HashMap<String, String> formParams, final String strParams, HashMap<String, String> headers) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = RdHttpClient.post(url, strParams, formParams);
				// A null handler still sends the request; only the callback is dropped.
				if (handler == null) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							handler.onSuccess(result);
						} else {
							handler.onFailure();
						}
					}
				});
			}
		}).start();
	}
}
