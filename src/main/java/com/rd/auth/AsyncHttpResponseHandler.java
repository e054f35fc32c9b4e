package com.rd.auth;

/**
 * 异步请求的回调, 在主线程中调用
 */
public class AsyncHttpResponseHandler {
	/**
	 * 服务器返回结果
	 * @param content 服务器返回的内容
	 */
	public void onSuccess(String content) {
	}

	/**
	 * 请求失败, 没有返回结果
	 */
	public void onFailure() {
	}
}
