/*
 * A Date whose toString uses AppUtils.formatDateTime, with factories that wrap
 * AppUtils.parseDateTime results.
 */
package com.talratia.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ServerDate extends Date {

	public ServerDate(long time) {
		super(time);
	}

	public static ServerDate parseServerDate(String dateString) {
		Date d = AppUtils.parseDateTime(dateString);
		return d != null ? new ServerDate(d.getTime()) : null;
	}

	public static List<ServerDate> parseAll(List<String> dateStrings) {
		// Null or empty input gives an immutable empty list. Strings that fail to parse are
		// skipped, so the result can be shorter than the input.
		if(dateStrings == null || dateStrings.isEmpty())
			return Collections.emptyList();
		
		List<ServerDate> result = new ArrayList<>(dateStrings.size());
		for (String s : dateStrings) {
			ServerDate d = parseServerDate(s);
			if(d != null)
				result.add(d);
		}

		return result;
	}

	@Override
	public String toString() {
		return AppUtils.formatDateTime(this);
	}
}
