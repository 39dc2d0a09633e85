/*
 * ArrayList of rows that stamps its own parent onto every row entering through add, addAll or set,
 * so a row points at the owner of the collection rather than at the collection itself. addNew
 * builds each row from the collection's type.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 动态实体集合：同一类型的行，行的父对象为集合的父对象
 */
@KSObject
@SdkPublic
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;

	private final DynamicObjectType dt;
	private final Object parent;

	public DynamicObjectCollection(DynamicObjectType dt, Object parent) {
		this.dt = dt;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return dt;
	}

	public Object getParent() {
		return parent;
	}

	/** A new row of the collection's type, added at the end. */
	public DynamicObject addNew() {
		// createInstance returns Object; the cast assumes the type builds DynamicObject instances.
		DynamicObject row = (DynamicObject) dt.createInstance();
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		// The parent is set before insertion, so a null row throws NullPointerException here and
		// is never stored.
		row.setParent(parent);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		row.setParent(parent);
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		// Every row is stamped before any of them is added.
		for (DynamicObject row : rows) {
			row.setParent(parent);
		}
		return super.addAll(rows);
	}

	@Override
	public boolean addAll(int index, Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			row.setParent(parent);
		}
		return super.addAll(index, rows);
	}

	@Override
	public DynamicObject set(int index, DynamicObject row) {
		row.setParent(parent);
		// Only the incoming row is stamped; the replaced row, like a removed one, keeps the parent
		// it had.
		return super.set(index, row);
	}
}
