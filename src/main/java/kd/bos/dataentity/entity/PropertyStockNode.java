/*
 * Linked path node: each node points back to the one before, so a walk can rebuild the dotted path
 * to the place it has reached. The root holds only a type. Later nodes come from a complex
 * property with an explicit type, or from a collection property whose item type becomes the node's
 * type.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * One step of the path the entity walker has taken: the type reached, the property that led to
 * it, and the step before.
 */
public final class PropertyStockNode {
	public IDataEntityType DataEntityType;
	public IDataEntityProperty Property;
	public PropertyStockNode Previous;

	public PropertyStockNode(IDataEntityType dt) {
		this.DataEntityType = dt;
	}

	private PropertyStockNode(PropertyStockNode previous, IDataEntityProperty property, IDataEntityType dt) {
		this(dt);
		this.Previous = previous;
		this.Property = property;
	}

	public PropertyStockNode CreateNextNode(IComplexProperty property, IDataEntityType dt) {
		return new PropertyStockNode(this, property, dt);
	}

	public PropertyStockNode CreateNextNode(ICollectionProperty property) {
		return new PropertyStockNode(this, property, property.getItemType());
	}

	/** The root type's name, then the property names, joined with dots. */
	public String getPropertyPath() {
		String here = Property != null ? Property.getName() : DataEntityType != null ? DataEntityType.getName() : "";
		// Example: a root of type bill, then property entry, then property material gives
		// bill.entry.material, with one recursive call per step back to the root.
		return Previous == null ? here : Previous.getPropertyPath() + "." + here;
	}
}
