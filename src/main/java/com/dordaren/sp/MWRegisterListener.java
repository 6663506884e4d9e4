/*
 * Callback run after registration finishes and the returned registration id is kept.
 */
package com.dordaren.sp;

public interface MWRegisterListener{
	public void onFinish();
}
