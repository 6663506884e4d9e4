/*
 * Single callback for starting an activity whose result returns under a request code.
 */
package com.brilaria.nav.ges.util;

import android.content.Intent;

public interface ActivityStarter {
	public void startActivityForResult(final Intent intent, final int requestCode);
}
