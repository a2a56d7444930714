/*
 * Fills the inherited settings first and only then calls super.onCreate(), so any use of them
 * there already sees this app's values.
 */
package com.zalvilix.cloudorders;

/**
 * 本 app 的消息服務: 填入 ProcessMessageService 所需的 Activity、服務名稱、圖示與提示文字。
 */
public class CoreService extends ProcessMessageService {
	@Override
	public void onCreate() {
		viewMessageActivityClassName = DefineData.mainActiveFullName;
		thisMsgServiceName = CoreService.class.getName();
		appIconId = R.drawable.ic_notification;
		tickerId = R.string.message_ticker;
		super.onCreate();
	}
}
