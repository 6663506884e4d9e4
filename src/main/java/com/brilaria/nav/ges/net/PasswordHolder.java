/*
 * Static credentials read by the request builders; if any of the three is missing or empty, all
 * are cleared and the stored preferences file is wiped.
 */
package com.brilaria.nav.ges.net;

import android.content.Context;

public class PasswordHolder
{
	static volatile String email;
	static volatile String password;
	public static volatile String user;

	public static void ensureContentIsComplete(Context c)
	{
		if ((email == null) || (password == null) || (user == null) || email.isEmpty() || password.isEmpty() || user.isEmpty())
		{
			user = null;
			password = null;
			email = null;
			c.getSharedPreferences("vb_13-10-08_16-46-45.438_00", Context.MODE_PRIVATE).edit().clear().commit();
		}
	}
}
