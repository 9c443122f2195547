package kd.bos.dataentity.entity;

/**
 * A level of an entity tree by the names of the collection properties leading to it, joined with
 * dots: "" for the root, "entryentity", "entryentity.subentryentity".
 */
public class PropertyStockNode {
	private final String propertyPath;

	public PropertyStockNode(String propertyPath) {
		// The path is stored as given, with no dots added or checked here.
		this.propertyPath = propertyPath;
	}

	public String getPropertyPath() {
		return propertyPath;
	}
}
