// Stand-in for the Segment.io analytics library's EventProperties (no registry here serves it): key, value pairs.
package io.segment.android.models;

public class EventProperties extends ValueMap {

	public EventProperties(Object... keysAndValues) {
		super(keysAndValues);
	}
}
