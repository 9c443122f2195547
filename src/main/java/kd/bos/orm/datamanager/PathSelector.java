package kd.bos.orm.datamanager;

import kd.bos.dataentity.RefObject;

/**
 * One step of a dotted path over a mapping: what the step stands for and the step of a child name.
 */
public abstract class PathSelector<TSource, TTarget> {
	protected final TSource source;

	protected PathSelector(TSource source) {
		this.source = source;
	}

	/** The mapping this step stands for. */
	protected abstract TTarget getTarget();

	/** The step of the named child, or null when there is none. */
	protected abstract PathSelector<?, ?> select(String name);

	/** Walks the path from start; gives the mapping at its end, or false and an error message. */
	public static boolean TryGetMaping(PathSelector<?, ?> start, String path, RefObject<Object> mapping, RefObject<String> errorMessage) {
		PathSelector<?, ?> node = start;
		// A null or empty path gives the start's own mapping.
		if (path != null && !path.isEmpty()) {
			for (String name : path.split("\\.")) {
				// For example, "entry.qty" selects entry, then qty. The first name with no step
				// ends the walk, and the message names it.
				node = node.select(name);
				if (node == null) {
					mapping.argvalue = null;
					errorMessage.argvalue = "no mapping for '" + name + "' in path " + path;
					return false;
				}
			}
		}
		mapping.argvalue = node.getTarget();
		return true;
	}
}
