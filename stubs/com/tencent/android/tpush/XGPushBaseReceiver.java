/*
 * Stand-in for Tencent XG push's XGPushBaseReceiver: the BroadcastReceiver an app subclasses (and
 * declares in its manifest) to get push callbacks. onReceive turns the stand-in's broadcasts into
 * the callbacks: ACTION_PUSH_MESSAGE -> onTextMessage, ACTION_FEEDBACK (registration) ->
 * onRegisterResult. The stand-in shows no notifications and has no tags or unregistering, so it
 * never raises the other callbacks.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	/** A pass-through push; extra EXTRA_CONTENT holds its content. */
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	/** A result of a call to the push service; extra EXTRA_FEEDBACK_TYPE says which. */
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

	static final String EXTRA_CONTENT = "content";
	static final String EXTRA_FEEDBACK_TYPE = "feedbackType";
	static final String EXTRA_ERROR_CODE = "errorCode";
	static final String EXTRA_TOKEN = "token";
	static final int FEEDBACK_REGISTER = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PUSH_MESSAGE.equals(action)) {
			onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_CONTENT)));
		} else if (ACTION_FEEDBACK.equals(action)
				&& intent.getIntExtra(EXTRA_FEEDBACK_TYPE, 0) == FEEDBACK_REGISTER) {
			onRegisterResult(context, intent.getIntExtra(EXTRA_ERROR_CODE, -1),
					new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
		}
	}

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tag);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tag);
}
