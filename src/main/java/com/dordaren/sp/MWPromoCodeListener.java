/*
 * Callback that receives promo-code validity along with a server or default message.
 */
package com.dordaren.sp;

public interface MWPromoCodeListener {
	public void setPromoValidation(boolean b, String s);
}
