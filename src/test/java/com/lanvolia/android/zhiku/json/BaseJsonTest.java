/*
 * Checks how BaseJson.parseResultMessage turns a reply into a success flag, the server's message,
 * or a parse error.
 */
package com.lanvolia.android.zhiku.json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseJsonTest {

	@Test
	public void resultCodeDecidesSuccessOrMessage() {
		BaseJson json = new BaseJson();
		// Result 200 gives "success" rather than the server's "ok". Result 4001 gives the message
		// text, and non-JSON input gives PARSE_EXCEPTION.
		assertEquals("success", json.parseResultMessage("{\"result\":200,\"message\":\"ok\"}"));
		assertEquals("文件夹已存在", json.parseResultMessage("{\"result\":4001,\"message\":\"文件夹已存在\"}"));
		assertEquals(BaseJson.PARSE_EXCEPTION, json.parseResultMessage("<html>"));
	}
}
