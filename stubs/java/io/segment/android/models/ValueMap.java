// Stand-in for the Segment.io analytics library's value maps (no registry here serves it):
// key, value pairs in the order given.
package io.segment.android.models;

import java.util.LinkedHashMap;

public class ValueMap extends LinkedHashMap<String, Object> {

	public ValueMap(Object... keysAndValues) {
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
	}
}
