/*
 * Stand-in for Tencent XG push's XGPushTextMessage: a pass-through ("message" type) push. The app
 * reads only its content, a JSON object string sent by the backend.
 */
package com.tencent.android.tpush;

/**
 * XG's class also gives the title and custom content; here only the content is kept.
 */
public class XGPushTextMessage {

	private final String content;

	public XGPushTextMessage(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
