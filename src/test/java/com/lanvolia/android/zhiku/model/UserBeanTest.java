/*
 * Checks that UserBean.setSign puts DATE and AUTH request headers on a connection. The test
 * reverses the AUTH header to recover the account, the password, the company id and the signature.
 */
package com.lanvolia.android.zhiku.model;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.lanvolia.android.zhiku.utils.Sha1Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

@RunWith(RobolectricTestRunner.class)
public class UserBeanTest {

	/** AUTH decrypts, with the key SHA1(path + DATE), back to the account, password and company of the bean. */
	@Test
	public void signatureDecryptsToTheAccount() throws Exception {
		UserBean bean = new UserBean();
		bean.setAccount("13800000001");
		bean.setPassWord("密码abc");
		CompanyBean company = new CompanyBean();
		company.setRemoteId(201);
		bean.setCompanyBean(company);
		// openConnection does not contact the host, so the URL only supplies the path for the key.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://cloudapp.example/pda/42/notice?order_id=1")
				.openConnection();

		// The headers are set on the unopened connection and then read back with
		// getRequestProperty.
		bean.setSign(conn);

		String date = conn.getRequestProperty("DATE");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// The key is the SHA-1 text of the path without its query, "/pda/42/notice", followed by
		// DATE. DESKeySpec takes only its first 8 bytes.
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(Sha1Util.SHA1Encode("/pda/42/notice" + date).getBytes("UTF-8"))));
		// AUTH is undone in reverse order: URL-decode, then Base64-decode, then DES-decrypt, then
		// read the result as UTF-8 JSON.
		JSONObject auth = new JSONObject(new String(cipher.doFinal(Base64.decode(
				URLDecoder.decode(conn.getRequestProperty("AUTH"), "UTF-8"), Base64.DEFAULT)), "UTF-8"));
		assertEquals("13800000001", auth.getString("username"));
		assertEquals("密码abc", auth.getString("password"));
		assertEquals(201, auth.getInt("company_id"));
		// The inner signature is SHA-1 of account + password + DATE, for example
		// "13800000001密码abc" followed by the date.
		assertEquals(Sha1Util.SHA1Encode("13800000001密码abc" + date), auth.getString("signature"));
	}
}
