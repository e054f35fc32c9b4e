/*
 * Wraps the live-room HTTP API. Each public method builds a small parameter set, either a form map
 * or a JSON string, and passes it to RdHttpClient, which signs it and sends it to an endpoint
 * under the LIVE base path. initApp must run first, because it stores the key and secret that
 * RdHttpClient uses to sign every request and it fills the shared deviceInfo string. Most calls
 * are asynchronous and report through the given handler, while getuploadpath(String) and postFile
 * block and return the server text. The three status setters share one private call that posts a
 * numeric status for a live id.
 */
package com.rd.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveUtils {
	/**
	 * Base path: each endpoint name is appended directly, e.g. LIVE + "getinfo".
	 */
	private static final String LIVE = "http://live-api.example/api/live/";
	
	/**
	 * 设置本地的AppKey和AppSecret, 并初始化设备信息
	 * @param context 上下文
	 * @param appKey 开发者的AppKey
	 * @param AppSecret 开发者appsecret
	 */
	public static void initApp(Context context,String appKey,String AppSecret){
		// Credentials must be set before any request, since RdHttpClient reads them whenever it
		// builds the signature headers.
		RdHttpClient.init(appKey, AppSecret);
		initDeviceinfo(context);
	}
	
	/**
	 * 获取用户信息, 只需要使用uid
	 * @param resHandler 回调
	 * @param uid 用户id
	 */
	public static void getUserinfo(AsyncHttpResponseHandler resHandler, String uid) {
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("uid", uid);
		// Sent as form fields rather than as a JSON body.
		RdHttpClient.asyncPost(LIVE+"getuserinfo", resHandler,maps);
	}

	/**
	 * 获取上传地址
	 * @param resHandler 回调
	 * @param liveid 直播id
	 */
	public static void getuploadpath(AsyncHttpResponseHandler resHandler,String liveid) {
		JSONObject json = new JSONObject();
		try {
			json.put("liveid", liveid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RdHttpClient.asyncPostParam(LIVE+"getuploadpath", resHandler,json.toString());
	}
	
	/**
	 * 获取上传地址, 同步请求, 需要放在线程中调用,直接返回json
	 * @param liveid 直播id
	 * @return 服务器返回的json, 失败时为null
	 */
	public static String getuploadpath(String liveid) {
		JSONObject json = new JSONObject();
		try {
			json.put("liveid", liveid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With a null form map, only the JSON text is written into the multipart request. A null
		// result means the connection could not be opened or the server did not answer with HTTP
		// 200 and a body.
		return RdHttpClient.post(LIVE+"getuploadpath",json.toString(), null);
			
	}

	/**
	 * 上传文件
	 * @param postUrl 上传的网址
	 * @param filePath 上传的文件
	 * @param liveId 直播id
	 * @return 服务器返回的结果
	 */
	public static String postFile(String postUrl, String filePath,String liveId){
		 HashMap<String, String> files = new HashMap<String, String>();
	     HashMap<String, String> params = new HashMap<String, String>();
	     files.put("upfile", filePath);
	     params.put("liveid", liveId);
         // The file goes under the form name upfile, with liveid as a plain field. No progress
         // listener is passed, and an empty string comes back on failure.
         return RdHttpClient.postFile(null,postUrl, files, params);  
	}
	
	/**
	 * 获取直播间信息
	 * @param handler 返回结果
	 * @param liveId 需要查询直播id
	 */
	public static void getinfo(AsyncHttpResponseHandler handler,String liveId){
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("liveid", liveId);
		RdHttpClient.asyncPost(LIVE+"getinfo", handler,maps);
	}
	
	/**
	 * The status travels as a string inside the JSON body. The null handler makes this
	 * fire-and-forget, so the caller never learns whether it succeeded.
	 */
	private static void setliveid(String liveId,int status){
		JSONObject json = new JSONObject();
		try {
			json.put("liveid", liveId);
			json.put("status",Integer.toString(status));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RdHttpClient.asyncPostParam(LIVE+"setliveid", null,json.toString());
	}
	
	/**
	 *  设置直播间重连
	 * @param liveId 重连的直播间id
	 */
	public static void setReconnection(String liveId) {
		// Null or empty ids are ignored; reconnection posts status 2, pausing posts 3 and ending
		// posts 4.
		if (!TextUtils.isEmpty(liveId)) {
			setliveid(liveId, 2);
		}
	}
	
	/**
	 *  设置直播结束
	 * @param liveId 需要结束的直播间id
	 */
	public static void setLiveEnd(String liveId) {
		if (!TextUtils.isEmpty(liveId)) {
			setliveid(liveId, 4);
		}
	}
	
	/**
	 * 设置直播暂停
	 * @param liveId 暂停的直播间id
	 */
	public static void setLivePausing(String liveId) {
		if (!TextUtils.isEmpty(liveId)) {
			setliveid(liveId, 3);
		}
	}
	
	/**
	 * Keeps its initial text until initDeviceinfo runs.
	 */
	private static String deviceInfo = "未知";
	
	public static  String getDeviceInfo(){
		return deviceInfo;
	}
	
	/**
	 * Builds a query-style string such as Model=X&VN=1.0&VC=3&OS=…&PRODUCT=Y. If context is null
	 * or the package lookup fails, only the Model part is kept, because the other fields are
	 * appended inside the try block.
	 */
	public static void initDeviceinfo(Context context) {
		StringBuilder sb = new StringBuilder(100);
		sb.append("Model=" + Build.MODEL);
		if (context != null) {
			PackageManager packageManager = context.getPackageManager();
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(
						context.getPackageName(), 0);
				sb.append("&VN=" + packageInfo.versionName);
				sb.append("&VC=" + packageInfo.versionCode);
				sb.append("&OS=" + Build.VERSION.RELEASE);
				sb.append("&PRODUCT=" + Build.PRODUCT);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		deviceInfo = sb.toString();
	}
	
	public static void getliveuser(AsyncHttpResponseHandler handler){
		// A null body means the request carries only the signed headers.
		RdHttpClient.asyncPostParam(LIVE+"getliveuser", handler,null);
	}
	
}
