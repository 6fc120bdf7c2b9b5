/*
 * Stores server-sent setting text in a map keyed by name. Utilities.getDacInfoFromServer fills a
 * fresh instance from name=value lines and swaps it in only after a complete read, while
 * Utilities.validate writes validFor and message into the live one. Reads go through get, so an
 * absent name comes back as the four letters "null" rather than a null reference; getMessage and
 * getValidForLong fall back to "" and 0 instead.
 */
package com.dorvalio.phoenixtalk.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings sent by the dealer's or the vendor's server, by name (the getter's name without
 * "get", first letter lower-case). A string the server did not send reads as "null".
 */
public class DefaultSettingsValues {
	/**
	 * ConcurrentHashMap throws on a null key or value, so every caller of set passes a trimmed
	 * substring or field, never null.
	 */
	private final Map<String, String> values = new ConcurrentHashMap<String, String>();

	/**
	 * A repeated name replaces the earlier value, so the last matching line of a defaults file
	 * wins.
	 */
	void set(String name, String value) {
		values.put(name, value);
	}

	private String get(String name) {
		String value = values.get(name);
		return value == null ? "null" : value;
	}

	public String getAsrQuality() { return get("asrQuality"); }
	public String getUseAltWavFormat() { return get("useAltWavFormat"); }
	public String getPromptOnSend() { return get("promptOnSend"); }
	public String getSendQuickLaunch() { return get("sendQuickLaunch"); }
	public String getRetainOnSend() { return get("retainOnSend"); }
	public String getAccount() { return get("account"); }
	public String getPin() { return get("pin"); }
	public String getQuickLaunchChoice() { return get("quickLaunchChoice"); }
	public String getRecordModeChoice() { return get("recordModeChoice"); }
	public String getUploadUrl() { return get("uploadUrl"); }
	public String getUploadAltUrl() { return get("uploadAltUrl"); }
	public String getUserID() { return get("userID"); }
	public String getUserName() { return get("userName"); }
	public String getDefaultDepartment() { return get("defaultDepartment"); }
	public String getDefaultsubject() { return get("defaultsubject"); }
	public String getDefaultworktype1() { return get("defaultworktype1"); }
	public String getDefaultworktype2() { return get("defaultworktype2"); }
	public String getDefaultworktype3() { return get("defaultworktype3"); }
	public String getDefaultworktype4() { return get("defaultworktype4"); }
	public String getDefaultworktype5() { return get("defaultworktype5"); }
	public String getDefaultworktype6() { return get("defaultworktype6"); }
	public String getDefaultTypist1() { return get("defaultTypist1"); }
	public String getDefaultTypist2() { return get("defaultTypist2"); }
	public String getDefaultTypist3() { return get("defaultTypist3"); }
	public String getDefaultTypist4() { return get("defaultTypist4"); }
	public String getDefaultTypist5() { return get("defaultTypist5"); }
	public String getDefaultTypist6() { return get("defaultTypist6"); }

	/** "" when no message came. */
	public String getMessage() {
		String value = values.get("message");
		return value == null ? "" : value;
	}

	/** Unix seconds the licence runs to; 0 when none came or it is not a number. */
	public long getValidForLong() {
		try {
			// A missing validFor makes trim throw on the null, and the catch turns that into 0
			// just as it does non-numeric text; spaces around the number are trimmed before
			// parsing.
			return Long.parseLong(values.get("validFor").trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
