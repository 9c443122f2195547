package kd.bos.dataentity.entity;

import java.util.List;

/**
 * One level of a walked entity tree: its property path and all its entities.
 */
public class DataEntityWalkerEventArgs {
	private final PropertyStockNode propertyStock;
	private final List<Object> dataEntities;

	public DataEntityWalkerEventArgs(PropertyStockNode propertyStock, List<Object> dataEntities) {
		this.propertyStock = propertyStock;
		// The list is kept as passed, not copied, so listeners see and may change the same list.
		this.dataEntities = dataEntities;
	}

	public PropertyStockNode getPropertyStock() {
		return propertyStock;
	}

	public List<Object> getDataEntities() {
		return dataEntities;
	}
}
