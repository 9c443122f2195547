/*
 * Stand-in for the workflow event service: keeps the events it is sent (number and JSON text) in
 * memory, in order.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EventServiceHelper {
	private static final List<String[]> events = Collections.synchronizedList(new ArrayList<>());

	private EventServiceHelper() {
	}

	public static void triggerEventSubscribe(String eventNumber, String json) {
		events.add(new String[] { eventNumber, json });
	}

	/** The events received so far, each as {number, json}; clears the list. */
	public static List<String[]> take() {
		synchronized (events) {
			List<String[]> ret = new ArrayList<>(events);
			events.clear();
			return ret;
		}
	}
}
