// Stand-in for the Segment.io analytics library's Traits (no registry here serves it): key, value pairs.
package io.segment.android.models;

public class Traits extends ValueMap {

	public Traits(Object... keysAndValues) {
		super(keysAndValues);
	}
}
