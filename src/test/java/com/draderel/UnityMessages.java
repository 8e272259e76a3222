package com.draderel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * What the plug-ins sent to Unity: the Unity stand-in logs each message as gameObject.method(message).
 */
public final class UnityMessages {

	private UnityMessages() {
	}

	public static List<String> sent() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
