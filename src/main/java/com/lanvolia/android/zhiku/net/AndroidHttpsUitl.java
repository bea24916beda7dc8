/*
 * Opens a URL connection with the platform's default TLS handling and returns it typed as an
 * HttpsURLConnection.
 */
package com.lanvolia.android.zhiku.net;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 建立Https连接，使用系统默认的证书校验
 */
public class AndroidHttpsUitl {

	public HttpsURLConnection getHttpsURLConnection(URL url) throws IOException {
		// A URL that is not https makes this cast throw ClassCastException.
		return (HttpsURLConnection) url.openConnection();
	}
}
