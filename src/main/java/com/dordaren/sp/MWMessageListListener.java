/*
 * Callback that receives the parsed message list from MWSmartPushUtil's list requests.
 */
package com.dordaren.sp;

import java.util.ArrayList;

public interface MWMessageListListener {
	public void setMessageList(ArrayList<MWMessage> messagelist);
}
