/*
 * Sends signed HTTP requests for the package. Each request carries Appkey, Nonce, Timestamp and
 * Signature headers, built by getHeaders from the key and secret given to init, so init must run
 * before the first call. Asynchronous posts go through one lazily created shared AsyncHttpClient.
 * post and postFile instead open a blocking HttpURLConnection from getHttpUrlCon, write a
 * multipart body with a random boundary, and read the whole response as text.
 */
package com.rd.auth;

import android.text.TextUtils;
import android.util.Base64;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class RdHttpClient {
	/**
	 * Used for both the connect and the read timeout: 20 000 ms.
	 */
	private final static int DEFAULT_SOCKET_TIMEOUT = 20 * 1000;
	private static final String CHARSET = "UTF-8";
    protected static AsyncHttpClient mHttpClient;
    private static String appKey;
	private static String AppSecret;
	private RdHttpClient(){}
	
	public static void init(String _appKey,String _AppSecret){
		appKey = _appKey;
		AppSecret = _AppSecret;
	}
	private static String SHA1(String decript) {
		try {
			MessageDigest digest = java.security.MessageDigest
					.getInstance("SHA-1");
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
	
	private static HashMap<String, String> getHeaders() {
		String timestamp = Long.toString(System.currentTimeMillis());
		String nonce = "1234566";
		// Unlike the RdAuth header, the full secret is used here without truncation. The signature
		// is the hex SHA-1 of secret, fixed nonce and millisecond timestamp, concatenated.
		String value = AppSecret + nonce + timestamp;
		String sig = SHA1(value);
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Appkey", appKey);
		header.put("Nonce", nonce);
		header.put("Timestamp", timestamp);
		header.put("Signature", sig);
		return header;
	}
	
    /**
     * synchronized so that concurrent first calls share a single client instance.
     */
    private static synchronized AsyncHttpClient getHttpClient(){
        if(mHttpClient == null){
        	mHttpClient = new AsyncHttpClient();
        }
        return mHttpClient;
    }
    
    public static void asyncPost(String url,AsyncHttpResponseHandler handler,HashMap<String,String> formParams){
    	getHttpClient().AsyncPost(null, url, handler,formParams,null,getHeaders());
    }
    
    public static void asyncPostParam(String url,AsyncHttpResponseHandler handler,String strParams){
        getHttpClient().AsyncPost(null, url, handler,null,strParams,getHeaders());
    }
    
    public static String post(String url,String strParams,HashMap<String,String> formParams){
    	HttpURLConnection httpUrl = getHttpUrlCon(url);
    	if (httpUrl != null) {
			try {
				Random random = new Random();
				final byte[] randomBytes = new byte[16];
				random.nextBytes(randomBytes);
				// Sixteen random bytes Base64-encode without line breaks into a 24-character
				// boundary.
				final String BOUNDARY = Base64.encodeToString(randomBytes,
						Base64.NO_WRAP);
				httpUrl.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + BOUNDARY);
				httpUrl.connect();
				DataOutputStream ds = new DataOutputStream(
						httpUrl.getOutputStream());
				// Closing delimiter: CRLF, two dashes, the boundary, two dashes, CRLF.
				final String endBoundary = "\r\n--" + BOUNDARY + "--\r\n";
				if (formParams != null) {
					StringBuffer sb = new StringBuffer();
					Set<Map.Entry<String, String>> sets = formParams.entrySet();
					for (Map.Entry<String, String> nv : sets) {
						// Each field becomes CRLF--boundary CRLF, then a Content-Disposition line
						// with the bare key as name, a blank line, and the value.
						sb.append("\r\n").append("--").append(BOUNDARY).append("\r\n");
						sb.append("Content-Disposition: form-data; name=");
						sb.append(nv.getKey()).append("\r\n\r\n");
						sb.append(nv.getValue());
					}
					ds.write(sb.toString().getBytes(CHARSET));
					ds.write(endBoundary.getBytes(CHARSET));
				}
				// The raw string is written after the form section and its closing boundary, if
				// there is one.
				if (!TextUtils.isEmpty(strParams)) {
					ds.write(strParams.getBytes(CHARSET));
				}
				// Any status other than 200 falls through to return null, and a 200 with an empty
				// body also yields null.
				if (httpUrl.getResponseCode() == HttpURLConnection.HTTP_OK) {
					String result = null;
					InputStreamReader is = new InputStreamReader(httpUrl.getInputStream(), CHARSET);
					StringBuffer b = new StringBuffer();
					int ch;
					while ((ch = is.read()) != -1)
						b.append((char) ch);
					if (b.length() > 0) {
						result = b.toString().trim();
					}
					if (ds != null) {
						ds.flush();
						ds.close();
					}
					return result;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early return above.
				httpUrl.disconnect();
			}
    	}
		return null;
    }
    
	/**
	 * Returns a POST connection with output enabled, no caching, 20-second timeouts and fresh
	 * signature headers, or null if the URL is malformed or opening fails. It is not yet
	 * connected, so callers can still set Content-Type.
	 */
	private static HttpURLConnection getHttpUrlCon(String upUrl ){
		try {
			URL url = new URL(upUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			/* 允许Input、Output，不使用Cache */
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setConnectTimeout(DEFAULT_SOCKET_TIMEOUT);
			con.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", CHARSET);
			HashMap<String, String> headers = getHeaders();
			if (headers != null) {
				Set<Map.Entry<String, String>> sets = headers.entrySet();
				for (Map.Entry<String, String> item : sets) {
					con.addRequestProperty(item.getKey(), item.getValue());
				}
				return con;
			}
			return con;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
    
	public interface IUploadProgress{
		void onProgress(int progress);
	}
	
	/**
	 * Returns the trimmed response text. It returns an empty string when the connection cannot be
	 * opened, the body is empty or any exception occurs.
	 */
	public static String postFile(IUploadProgress iUpload,String upUrl, HashMap<String, String> files,
			HashMap<String, String> params) {
		String result = "";
		try {
			HttpURLConnection con = getHttpUrlCon(upUrl);
			if (con == null) {
				return result;
			}
			Random random = new Random();
			final byte[] randomBytes = new byte[16];
			random.nextBytes(randomBytes);
			final String BOUNDARY = Base64.encodeToString(randomBytes,
					Base64.NO_WRAP);
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + BOUNDARY);
			con.connect();
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			final String endBoundary = "\r\n--" + BOUNDARY + "--\r\n";
			if (params != null) {
				StringBuffer sb = new StringBuffer();
				Set<Map.Entry<String, String>> sets = params.entrySet();
				for (Map.Entry<String, String> nv : sets) {
					sb.append("\r\n").append("--").append(BOUNDARY).append("\r\n");
					sb.append("Content-Disposition: form-data; name=");
					sb.append(nv.getKey()).append("\r\n\r\n");
					sb.append(nv.getValue());
				}
				ds.write(sb.toString().getBytes(CHARSET));
			}
			int j = 0;
			// The first pass sums all file sizes so that progress can be a share of the total;
			// File.length gives 0 for a missing file.
			int lenth = files.size();
			File fs[] = new File[lenth];
			int filesLength = 0;
			Set<Map.Entry<String, String>> fileset = files.entrySet();
			for (Map.Entry<String, String> nv : fileset) {
				fs[j] = new File(nv.getValue());
				filesLength += fs[j].length();
				j++;
			}
			j = 0;
			// The second pass relies on the HashMap iterating in the same order as the first, so
			// that fs[j] matches the entry.
			for (Map.Entry<String, String> nv : fileset) {
				File f = fs[j];
				StringBuffer sbt = new StringBuffer();
				sbt.append("\r\n").append("--").append(BOUNDARY).append("\r\n");
				sbt.append("Content-Disposition: form-data; name=" + nv.getKey()
						+ "; filename=" + f.getName() + "\r\n");
				sbt.append("Content-Type:" + getContentType(f) + "\r\n\r\n");
				ds.write(sbt.toString().getBytes(CHARSET));
				// 取得文件的FileInputStream
				FileInputStream fStream = new FileInputStream(nv.getValue());
				// 设置每次写入1024bytes
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];
				int length = -1;
				// 从文件读取数据至缓冲区
				int uploaded = 0;
				int temp = 0;
				int progress = 0;
				// Streams the file 1024 bytes at a time.
				while ((length = fStream.read(buffer)) != -1) {
					// 将资料写入DataOutputStream中
					ds.write(buffer, 0, length);
					uploaded += length;
					if (iUpload != null) {
						// Percent of the total size; for example, 512 of 2048 bytes gives 25. The
						// 100L makes the product a long, so it cannot overflow int for large
						// files.
						temp = (int) (uploaded * 100L / filesLength);
						// A report is sent when the percent is positive and at most one point
						// below the last value reported.
						if (temp > 0 && temp > progress - 2) {
							progress = temp;
							iUpload.onProgress(progress);
						}
					}
				}
				fStream.close();
				j++;
			}
			// The closing boundary follows the last file; the parameter parts were written before
			// the files.
			ds.write(endBoundary.getBytes(CHARSET));
			// Reading the input stream completes the request and waits for the reply. An error
			// status makes HttpURLConnection throw here, so result stays empty.
			InputStreamReader is = new InputStreamReader(con.getInputStream(), CHARSET);
			StringBuffer b = new StringBuffer();
			int ch;
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			if (b.length() > 0) {
				result = b.toString().trim();
			}
			ds.flush();
			ds.close();
			con.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取文件Content-Type图片格式，如果不是图片，使用默认字节流格式
	 */
	private static String getContentType(File f) {
		// The suffix match is case-sensitive, so photo.JPG or a .jpeg file falls back to
		// application/octet-stream.
		String type = "application/octet-stream";
		if (f.getName().endsWith(".jpg")) {
			type = "image/jpg";
		} else if (f.getName().endsWith(".png")) {
			type = "image/png";
		}
		return type;
	}
}
