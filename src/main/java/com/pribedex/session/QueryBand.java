package com.pribedex.session;

import java.io.IOException;
import java.util.Map;

/**
 * Reads query band entries as a map, as a count, or by index and field name, where the last may
 * throw IOException.
 */
public interface QueryBand {
	public Map<String, String> getAll();

	public int size();

	public String get(int i, String field) throws IOException;
}
