/*
 * Robolectric tests of the app's entry screens. With no saved login, the splash screen hands over
 * to the login screen. The login screen's submit button checks the account and password fields,
 * and its clear button empties them.
 */
package com.lanvolia.android.zhiku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppRunner;
import com.lanvolia.android.zhiku.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/** With no saved login, the splash shows its copyright line and then opens the login screen. */
	@Test
	public void startShowsTheSplashThenTheLoginScreen() {
		Activity splash = Robolectric.buildActivity(LoadAppActivity.class).setup().get();
		assertTrue(((TextView) splash.findViewById(R.id.copyright_tv)).getText().toString().startsWith("Copyright"));

		// Up to 6000 ms are allowed for the splash to start the screen that follows it.
		Activity next = AppRunner.next(6000);

		assertTrue(next instanceof LoginActivity);
		// The splash must finish itself after starting the login screen rather than stay on the
		// back stack.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void emptyAccountOrPasswordIsRefused() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With both fields blank the account is checked first, so only the account toast is
		// expected.
		login.findViewById(R.id.act_logon_submit_btn).performClick();
		assertEquals("帐号不能为空，请重新输入", ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.act_logon_username_et)).setText("13800000002");
		// Once the account is filled in, the same click moves on to the password check, which
		// shows the two checks run in account-then-password order.
		login.findViewById(R.id.act_logon_submit_btn).performClick();
		assertEquals("密码不能为空，请重新输入", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearEmptiesBothFields() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText account = login.findViewById(R.id.act_logon_username_et);
		EditText password = login.findViewById(R.id.act_logon_password_et);
		account.setText("13800000002");
		password.setText("abc123");

		login.findViewById(R.id.act_logon_clear_btn).performClick();

		assertEquals("", account.getText().toString());
		assertEquals("", password.getText().toString());
	}
}
