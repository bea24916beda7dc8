/*
 * Sends the app's HTTP requests and returns a two-element array of status code and body. The
 * httpConnection overloads and httpUpLoadConnection open a fresh connection for each attempt
 * through getHttpURLConnection, which adds the API and client-version headers. They retry with a 3
 * s pause between attempts until the code is "200". The read methods set timeouts and the method,
 * optionally sign the request through the user bean, send the body and read the reply line by
 * line. A non-200 code comes back with an empty body, and any exception in the public entry points
 * becomes a null result.
 */
package com.lanvolia.android.zhiku.net;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.GzUtils;
import com.lanvolia.android.zhiku.utils.URLDecoderUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class AndroidHttpUtil {

	/**
	 * Used both to URL-encode request bodies and to rebuild response strings.
	 */
	private final String URLCODE = "UTF-8";
	private final String API = "11";
	/**
	 * Stays "online" unless the constructor replaces it with the package's version code; the value
	 * "debug" skips that lookup.
	 */
	private String CLIENT_VERSION_CODE = "online";
	private AndroidHttpsUitl mAndroidsHttpUitl = null;
	private final String OPENGZIP = "no";

	public AndroidHttpUtil() {
		if (!CLIENT_VERSION_CODE.equals("debug")) {
			try {
				PackageInfo packageInfo = AppContextData
						.getInstance()
						.getContext()
						.getPackageManager()
						.getPackageInfo(
								AppContextData.getInstance().getContext()
										.getPackageName(), 0);
				if (packageInfo != null) {
					// For example, versionCode 12 becomes "12"; if the lookup fails the value
					// stays "online".
					CLIENT_VERSION_CODE = packageInfo.versionCode + "";
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 与服务器交互网络通信。
	 * 
	 * @param method
	 *            网络连接方式：PUT、POST、GET、DELETE。
	 * @param urlStr
	 *            URL地址。
	 * @param jsonStr
	 *            向服务器发的解析:<KEY,VALUE>值。
	 * @return 返回String[]两个值，第一个为code(取得服务器返回的响应码)，第二个为result(取得Jason格式响应结果)。
	 */
	public String[] httpConnection(String method, String urlStr, String jsonStr,
			boolean bl) {
		// Stays null when the method is not PUT, POST, GET or DELETE, so callers see the same
		// result as for an error.
		String[] countTaskStr = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection httpURLConnection;
			getHttpURLConnection(url);
			// 获得Request请求类型然后在进行接口调用
			if (method.equals("PUT") || method.equals("POST")) {
				// 读取情况
				for (int i = 0; i < 3; i++) {
					httpURLConnection = getHttpURLConnection(url);
					countTaskStr = readContentFromPostOrPut(httpURLConnection,
							method, url, jsonStr, bl);
					// Each non-200 reply sleeps 3 s and retries, and the last pair is returned.
					// For example, codes 500, 500, 200 return the third reply, while three 500s
					// return {"500", ""} after about 9 s of sleeping.
					if (countTaskStr[0].equals("200")) {
						break;
					}
					Thread.sleep(3000);
					httpURLConnection.disconnect();
				}
			} else if (method.equals("GET") || method.equals("DELETE")) {
				// 读取情况
				for (int i = 0; i < 3; i++) {
					httpURLConnection = getHttpURLConnection(url);
					countTaskStr = readContentFromGetOrDelete(httpURLConnection,
							method, url, bl);
					if (countTaskStr[0].equals("200")) {
						break;
					}
					Thread.sleep(3000);
					httpURLConnection.disconnect();
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			CommonUtils.log("e", "AndroidHttpUitl-->httpConnection-->MalformedURLException", "URL协议、格式或者路径错误");
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			CommonUtils.log("e", "AndroidHttpUitl-->httpConnection-->IOException", "IO异常");
			return null;
		} catch(Exception ex){
			CommonUtils.log("e", "AndroidHttpUitl-->httpConnection-->Exception", "异常");
			ex.printStackTrace();
			return null;
		}
		return countTaskStr;
	}

	/**
	 * 与服务器交互网络通信。
	 * 
	 * @param method
	 *            网络连接方式：PUT、POST、GET、DELETE。
	 * @param urlStr
	 *            URL地址。
	 * @param jsonStr
	 *            向服务器发的解析:<KEY,VALUE>值。
	 * @return 返回String[]两个值，第一个为code(取得服务器返回的响应码)，第二个为result(取得Jason格式响应结果)。
	 */
	public String[] httpConnection(String method, String urlStr, String jsonStr) {
		// Same retry flow as the overload above, but every request is signed.
		String[] countTaskStr = null;
		CommonUtils.log("i", "url", urlStr);
		try {
			URL url = new URL(urlStr);
			HttpURLConnection httpURLConnection;
			// 获得Request请求类型然后在进行接口调用
			if (method.equals("PUT") || method.equals("POST")) {
				// 读取情况
				for (int i = 0; i < 3; i++) {
					httpURLConnection = getHttpURLConnection(url);
					countTaskStr = readContentFromPostOrPut(httpURLConnection,
							method, url, jsonStr, true);
					if (countTaskStr[0].equals("200")) {
						break;
					}
					Thread.sleep(3000);
				}
			} else if (method.equals("GET") || method.equals("DELETE")) {
				// 读取情况
				for (int i = 0; i < 3; i++) {
					httpURLConnection = getHttpURLConnection(url);
					countTaskStr = readContentFromGetOrDelete(httpURLConnection,
							method, url, true);
					if (countTaskStr[0].equals("200")) {
						break;
					}
					Thread.sleep(3000);
				}
			}
			// Logs the body of the final attempt, whether it succeeded or not.
			if (countTaskStr != null) {
				CommonUtils.log("i", "countTaskStr", countTaskStr[1] + "");
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			CommonUtils.log("e", "AndroidHttpUitl-->httpConnection-->MalformedURLException", "URL协议、格式或者路径错误");
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			CommonUtils.log("e", "AndroidHttpUitl-->httpConnection-->IOException", "IO异常");
			return null;
		} catch(Exception ex){
			CommonUtils.log("e", "AndroidHttpUitl-->httpConnection-->Exception", "异常");
			ex.printStackTrace();
			return null;
		}
		return countTaskStr;
	}
	
	/**
	 * 断点续传
	 * @param urlStr URL协议、格式或者路径
	 * @param fileSize 要上传的文件大小
	 */
	public String[] httpUpLoadConnection(String urlStr, long fileSize) {
		String[] countTaskStr = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection httpURLConnection;
			// 获得Request请求类型然后在进行接口调用
			// 读取情况
			for (int i = 0; i < 5; i++) {
				httpURLConnection = getHttpURLConnection(url);
				countTaskStr = readUpLoadPut(httpURLConnection,
						"POST", url, fileSize);
				if (countTaskStr[0].equals("200")) {
					break;
				}
				Thread.sleep(3000);
			}
			if (countTaskStr != null) {
				CommonUtils.log("i", "countTaskStr", countTaskStr[1] + "");
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			CommonUtils.log("e", "AndroidHttpUitl-->httpConnection-->MalformedURLException", "URL协议、格式或者路径错误");
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			CommonUtils.log("e", "AndroidHttpUitl-->httpConnection-->IOException", "IO异常");
			return null;
		} catch(Exception ex){
			CommonUtils.log("e", "AndroidHttpUitl-->httpConnection-->Exception", "异常");
			ex.printStackTrace();
			return null;
		}
		return countTaskStr;
	}

	/**
	 * 建立Https连接返回连接对象。
	 */
	public HttpsURLConnection getHttpsURLConnection(URL url)
			throws IOException {
		// The HTTPS helper is created on first use and reused by later calls.
		if (mAndroidsHttpUitl == null){
			mAndroidsHttpUitl = new AndroidHttpsUitl();
		}
		HttpsURLConnection httpsConn = mAndroidsHttpUitl.getHttpsURLConnection(url);
		httpsConn.setRequestProperty("API", API);
		httpsConn.setRequestProperty("CLIENT_VERSION_CODE",
				CLIENT_VERSION_CODE + "");
		return httpsConn;
	}

	/**
	 * 建立Http连接返回连接对象。
	 */
	public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
		// openConnection picks the connection class from the URL's scheme, so callers get whatever
		// type matches the URL.
		HttpURLConnection httpsConn = (HttpURLConnection) url.openConnection();
		httpsConn.setRequestProperty("API", API);
		httpsConn.setRequestProperty("CLIENT_VERSION_CODE",
				CLIENT_VERSION_CODE + "");
		return httpsConn;
	}

	/**
	 * http GET请求
	 */
	public String[] readContentFromGetOrDelete(
			HttpURLConnection httpURLConnection, String method, URL url,
			boolean bl) throws Exception {
		HttpURLConnection urlConn = httpURLConnection;
		// Signing happens before connect because request headers cannot be changed once the
		// connection is open.
		if (bl) {
			UserBean mUserBean = AppContextData.getInstance()
					.getUserBeanInstance();
			mUserBean.setSign(urlConn);
		}
		// 设置连接超时为30秒
		urlConn.setConnectTimeout(30 * 1000);
		urlConn.setReadTimeout(30 * 1000);
		urlConn.setRequestMethod(method);
		// Tells the server whether to compress. If the reply carries an OPENGZIP header equal to
		// "true", the body is decoded below.
		urlConn.setRequestProperty("OPENGZIP", OPENGZIP + "");
		urlConn.connect();
		try {
		// 取得返回的数据
		int code = urlConn.getResponseCode();

		StringBuffer countTaskStr = new StringBuffer();

		String line = "";
		String content = "";
		if (code != HttpURLConnection.HTTP_OK) {
			urlConn.disconnect();
			// For non-200 codes the body is never read and an empty string is returned with the
			// code.
			return new String[] { code + "", "" };
		} else {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			if (in != null) {
				// readLine strips line breaks, so the lines of a multi-line body are joined with
				// no separator.
				while ((line = in.readLine()) != null) {
					countTaskStr = countTaskStr.append(line);
				}
				in.close();
				// getBytes uses the platform default charset, which is UTF-8 on Android, so
				// decoding as UTF-8 gives back the same text.
				content = new String(countTaskStr.toString().getBytes(),
						URLCODE);
				if (urlConn.getHeaderField("OPENGZIP") != null
						&& urlConn.getHeaderField("OPENGZIP").equals("true")) {
					Log.i("进来看一下", "经过了压缩"+content.length());
					// A compressed body is URL-decoded first and then passed to
					// GzUtils.deCompress.
					content = GzUtils.deCompress(URLDecoderUtil.decode(content));
					Log.i("进来看一下", "2经过了压缩"+content.length()+content);
				}
			}
			urlConn.disconnect();
			// Build.VERSION.SDK holds the API level as a string. Below 7 it turns off keep-alive
			// for every later connection in the process.
			if (Integer.parseInt(Build.VERSION.SDK) < 7) {
				System.setProperty("http.keepAlive", "false");
			}
			return new String[] { code + "", content };
		}
		} finally {
			// Runs on every exit, including exceptions, so each attempt's connection is released.
			urlConn.disconnect();
		}
	}

	/**
	 * HTTP POST,PUT请求。
	 */
	public String[] readContentFromPostOrPut(
			HttpURLConnection httpURLConnection, String method, URL url,
			String jsonStr, boolean bl) throws Exception {
		HttpURLConnection urlConn = httpURLConnection;

		urlConn.setConnectTimeout(30 * 1000);
		urlConn.setReadTimeout(30 * 1000);
		// Output 参数设为true，表示使用URLConnection输出数据。
		// Input参数设为true，表示使用URLConnection输入数据。
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);

		urlConn.setRequestMethod(method);

		if (bl) {
			UserBean mUserBean = AppContextData.getInstance()
					.getUserBeanInstance();
			mUserBean.setSign(urlConn);
		}

		urlConn.setUseCaches(false);
		urlConn.setInstanceFollowRedirects(true);
		urlConn.connect();
		try {

		// 设置请求参数
		DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());

		// The whole jsonStr is URL-encoded, so "a b" is sent as "a+b". A null or empty jsonStr
		// sends no body.
		if (jsonStr != null && !jsonStr.equals("")) {
			String content = URLEncoder.encode(jsonStr, URLCODE);
			CommonUtils.log("i", "jsonStr", content);
			out.writeBytes(content);
		}

		// 取得返回的数据
		int code = urlConn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			urlConn.disconnect();
			return new String[] { code + "", "" };
		} else {
			out.flush();
			out.close();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			StringBuffer countTaskStr = new StringBuffer();
			String line = "";
			String content = "";
			if (in != null) {
				while ((line = in.readLine()) != null) {
					countTaskStr = countTaskStr.append(line);
				}
				in.close();
				content = new String(countTaskStr.toString().getBytes(),
						URLCODE);
			}
			urlConn.disconnect();
			if (Integer.parseInt(Build.VERSION.SDK) < 7) {
				System.setProperty("http.keepAlive", "false");
			}
			return new String[] { code + "", content };
		}
		} finally {
			urlConn.disconnect();
		}
	}

	// 断点续传
	public String[] readUpLoadPut(HttpURLConnection urlConn, String method,
			URL url, long fileSize) throws Exception {
		urlConn.setConnectTimeout(30 * 1000);
		urlConn.setReadTimeout(30 * 1000);
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);
		urlConn.setRequestMethod(method);
		String contentType = "application/json";
		UserBean mUserBean = AppContextData.getInstance()
				.getUserBeanInstance();
		// Upload requests are always signed, unlike the other read methods, where signing depends
		// on a flag.
		mUserBean.setSign(urlConn);
		urlConn.setUseCaches(false);
		urlConn.setInstanceFollowRedirects(true);
		// 断点续传设置类容
		urlConn.setRequestProperty("Content-Ranges", "bytes " + 0 + "-" + 0
				+ "/" + (fileSize));
		urlConn.setRequestProperty("Proxy-Connection", "Keep-Alive");
		urlConn.setRequestProperty("Content-Type", contentType + "");
		urlConn.connect();
		try {
		// 设置请求参数
		DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
		// 取得返回的数据
		int code = urlConn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			urlConn.disconnect();
			return new String[] { code + "", "" };
		} else {

			out.flush();
			out.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			StringBuffer countTaskStr = new StringBuffer();
			String line = "";
			String content = "";
			if (in != null) {
				while ((line = in.readLine()) != null) {
					countTaskStr = countTaskStr.append(line);
				}
				in.close();
				content = new String(countTaskStr.toString().getBytes(),
						URLCODE);
			}
			// Same reading path as the other read methods: lines are joined, the body is rebuilt
			// as UTF-8 and paired with code 200.
			urlConn.disconnect();
			if (Integer.parseInt(Build.VERSION.SDK) < 7) {
				System.setProperty("http.keepAlive", "false");
			}
			return new String[] { code + "", content };
		}
		} finally {
			urlConn.disconnect();
		}
	}

}
