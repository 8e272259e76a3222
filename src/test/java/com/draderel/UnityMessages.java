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
		return logged("Unity");
	}

	/** The messages logged under a tag, in order: the SDK stand-ins log each call they receive. */
	public static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}
}
