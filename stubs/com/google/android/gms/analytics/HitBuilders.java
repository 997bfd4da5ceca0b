// Stand-in for the analytics service's hit builders: an event is the map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> mHit = new HashMap<String, String>();

		public EventBuilder setCategory(String category) {
			mHit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mHit.put("action", action);
			return this;
		}

		public EventBuilder setValue(long value) {
			mHit.put("value", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return mHit;
		}
	}
}
