/*
 * Handles library authorization and the push-address flow. init checks its inputs, keeps the
 * context in a static field, signs a header with the key and a secret cut to 32 characters, and
 * hands everything to native checkAppkey. The SharedPreferences readers here need that static
 * context, so init must succeed first. Feature flags come from the native enable() string, which
 * is split on "-" and cached. getUidRtmp ends any previously stored live id before asking native
 * code for a push address, and getJniRtmp records the returned live id and broadcasts the raw
 * result.
 */
package com.rd.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class RdAuth {
	private static Context context;
	private static final String SP_NAME = "data";
	private static final String APPSECRET = "appSecret";
	private static final String LIVEID = "lastLiveId";
	/**
	 * Cached split of enable(). It is filled on the first flag query and never refreshed
	 * afterwards.
	 */
	private static String[] sps;
	/**
	 * Broadcast action and extra key that getJniRtmp uses to publish the push result.
	 */
	private static final String JNI_ACTION = "thisrdjnirtmp推流地址";
	private static final String JNI_DATA = "pushrtmpdata";
	public  static void init(Context _context, String appKey, String AppSecret) {
		if (_context == null) {
			Log.e("RdAuth", "init failed _context is null");
			return;
		}
		if (TextUtils.isEmpty(appKey)|| TextUtils.isEmpty(AppSecret)) {
			Log.e("RdAuth", "init failed appKey or AppSecret is null");
			return;
		}
		context = _context;
		// A secret already stored in preferences takes priority over the one passed in. The passed
		// secret is only the fallback when nothing is stored.
		String newAppSecret = getAppSecret();
		if (TextUtils.isEmpty(newAppSecret)) {
			newAppSecret = AppSecret;
		}
		String mAppSecrect;
		// Signing uses at most the first 32 characters; for example, a 40-character secret is cut
		// to its first 32.
		if (AppSecret.length()>32) {
			mAppSecrect = AppSecret.substring(0, 32);
		}else{
			mAppSecrect = AppSecret;
		}
		checkAppkey(appKey, mAppSecrect, context.getPackageName(), getRdHeader(appKey, mAppSecrect), newAppSecret);
	}
	
	/**
	 * Returns Appkey:K_Nonce:1234566_Timestamp:T_Signature:S, where S is the hex SHA-1 of the
	 * truncated secret, the fixed nonce and the current millisecond time joined in that order. The
	 * fresh timestamp makes each call's signature differ.
	 */
	private static String getRdHeader(String appKey,String mAppSecrect){
		String timestamp = Long.toString(System.currentTimeMillis());
		String nonce = "1234566";
		String value = mAppSecrect + nonce + timestamp;
		String sig = SHA1(value);
		StringBuilder sb = new StringBuilder();
		sb.append("Appkey:" + appKey + "_");
		sb.append("Nonce:" + nonce + "_");
		sb.append("Timestamp:" + timestamp +"_");
		sb.append("Signature:" + sig);
		return sb.toString();
	}
    private static void saveData(String newSecret){
    	SharedPreferences sp =  context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(APPSECRET, newSecret);
		editor.commit();
		editor = null;
		sp = null;
    }
    
    /**
     * Returns an empty string when nothing is stored. Like getLastLiveId, it needs init to have
     * set context first.
     */
    private static String getAppSecret(){
    	SharedPreferences sp =  context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		String secret = sp.getString(APPSECRET, "");
		sp = null;
		return secret;
    }
    
    private static String getLastLiveId(){
    	SharedPreferences sp =  context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		String secret = sp.getString(LIVEID, "");
		sp = null;
		return secret;
    }
    
    /**
     * Unlike the readers, this does nothing before init has set context. commit writes
     * synchronously.
     */
    private static void saveLastLiveId(String mLiveId){
		if (context != null) {
	    	SharedPreferences sp =  context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(LIVEID, mLiveId);
			editor.commit();
			editor = null;
			sp = null;
		}
    }
    
    private native static void checkAppkey(String appKey,String appSecret,String packageName,String header,String secret);
    
    /**
     * 判断库是否授权完成
     * @return true 授权成功
     */
    public native static boolean inited();
    
    /**
     * 返回库授权信息, 以"-"分隔的各功能开关
     */
    public native static String enable();
    
    /**
     * The flag string must split into exactly seven parts, or every flag reads false. The index
     * follows the accessor order below (e.g. enableEditorBase reads part 3), and only the exact
     * text 1 counts as enabled.
     */
    private static boolean checkEnable(int index){
    	if (sps == null) {
			sps = enable().split("-");
    	}
    	if (sps == null || sps.length != 7) {
			return false;
		}
    	return sps[index].equals("1");
    }
    
    public static boolean enableLiveBase(){
    	return checkEnable(0);
    }
    
    public static boolean enableLiveYun(){
    	return checkEnable(1);
    }
    
    public static boolean enableYunYun(){
    	return checkEnable(2);
    }
    
    public static boolean enableEditorBase(){
    	return checkEnable(3);
    }
    
    public static boolean enableEditorAdv(){
    	return checkEnable(4);
    }
    
    public static boolean enableScreenBase(){
    	return checkEnable(5);
    }
    
    public static boolean enableScreenAdv(){
    	return checkEnable(6);
    }
    
    /**
     * Hex-encodes the 20-byte digest into 40 lowercase characters. A byte such as 0x0a gives "a"
     * from toHexString, so a leading 0 is added to keep two digits per byte. Returns an empty
     * string if SHA-1 is unavailable.
     */
    private static String SHA1(String decript) {
		try {
			MessageDigest digest = java.security.MessageDigest
					.getInstance("SHA-1");
			// getBytes uses the platform default charset, so non-ASCII input is hashed in that
			// encoding.
			digest.update(decript.getBytes());
			byte messageDigest[] = digest.digest();
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			// 字节数组转换为 十六进制 数
			for (int i = 0; i < messageDigest.length; i++) {
				String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
				if (shaHex.length() < 2) {
					hexString.append(0);
				}
				hexString.append(shaHex);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
    
    public native static void check(String key,String secret,String packageName,String header);
    
    /**
     * If a previous live id is stored, that room is first marked ended and the native request
     * follows 500 ms later on this thread's Looper, so the caller needs a Looper thread. Otherwise
     * the request starts at once.
     */
    public static void getUidRtmp(final String jsonParams){
    	final String liveId = getLastLiveId();
    	if (!TextUtils.isEmpty(liveId)) {
			LiveUtils.setLiveEnd(liveId);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getLiveRtmp(jsonParams);
				}
			}, 500);
		}else{
			getLiveRtmp(jsonParams);
		}
    }
    private native static void getLiveRtmp(String jsonParams);
    /**
     * Code 200 stores data.liveid (empty if missing) as the last live id; any other code ends the
     * previously stored room and clears it. The broadcast goes out in every case, including for an
     * empty or unparsable string, and it needs the context set by init.
     */
    private static void getJniRtmp(String jniRtmpInfo) {
		if (!TextUtils.isEmpty(jniRtmpInfo)) {
			try {
				JSONObject jobj = new JSONObject(jniRtmpInfo);
				int code = jobj.getInt("code");
				if (code == 200) {
					JSONObject json = jobj.getJSONObject("data");
					saveLastLiveId(json.optString("liveid",""));
				}else{
					String liveId = getLastLiveId();
					if (!TextUtils.isEmpty(liveId)) {
						LiveUtils.setLiveEnd(liveId);
						saveLastLiveId("");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent(JNI_ACTION);
		intent.putExtra(JNI_DATA, jniRtmpInfo);
		context.sendBroadcast(intent);
	}
    
    /**
     * Forgets the stored live id, so the next getUidRtmp starts its request without ending a room
     * first.
     */
    public static void clear(){
    	saveLastLiveId("");
    }
}
