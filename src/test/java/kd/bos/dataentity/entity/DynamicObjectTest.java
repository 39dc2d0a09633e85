/*
 * Checks how a dynamic object type registers properties and converts their defaults, and how
 * objects built from it hold values. billType builds a fresh three-property type on every call, so
 * no test sees another test's registrations and separate calls give distinct types. The tests go
 * from type setup and default conversion, through local values, dirty flags and reset on one
 * object, to collections, complex children and read-only views that wrap a whole object tree.
 */
package kd.bos.dataentity.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

class DynamicObjectTest {

	/**
	 * Builds a "bill" type with a long primary key "id" with no default, an int "qty" whose
	 * default is given as the string "5", and a BigDecimal "price" whose default is the int 1; the
	 * tests rely on these being converted to 5 and BigDecimal 1.
	 */
	private static DynamicObjectType billType() {
		DynamicObjectType dt = new DynamicObjectType("bill");
		DynamicSimpleProperty id = new DynamicSimpleProperty("id", long.class, null);
		id.setPrimaryKey(true);
		dt.registerProperty(id);
		dt.registerProperty(new DynamicSimpleProperty("qty", int.class, "5"));
		dt.registerProperty(new DynamicSimpleProperty("price", BigDecimal.class, 1));
		return dt;
	}

	@Test
	void typeRegistersPropertiesWithConvertedDefaults() {
		DynamicObjectType dt = billType();
		DynamicSimpleProperty flag = dt.registerProperty(new DynamicSimpleProperty("flag", boolean.class, null));
		DynamicSimpleProperty ch = dt.registerProperty(new DynamicSimpleProperty("ch", char.class, null));
		// Properties keep registration order, so the two added here come after the three from
		// billType and "flag" gets ordinal 3.
		assertEquals(List.of("id", "qty", "price", "flag", "ch"), dt.getProperties().stream().map(IDataEntityProperty::getName).toList());
		assertSame(dt.getProperty("id"), dt.getPrimaryKey());
		assertEquals(3, flag.getOrdinal());
		DynamicObject obj = (DynamicObject) dt.createInstance();
		// A null default on a primitive property yields that primitive's zero value: 0L for id,
		// false for boolean and a space for char.
		assertEquals(0L, obj.get("id"));
		assertEquals(5, obj.get("qty"));
		assertEquals(new BigDecimal("1"), obj.get("price"));
		assertEquals(false, obj.get(flag));
		assertEquals(' ', obj.get(ch));

		// obj was created before this property was registered; with enable-null on, its value
		// reads as null, not the default "x".
		DynamicSimpleProperty nullable = new DynamicSimpleProperty("memo", String.class, "x");
		nullable.setEnableNull(true);
		dt.registerProperty(nullable);
		assertNull(obj.get("memo"));

		// A default that can't be converted to the property type fails when the property is
		// constructed, and the message names the property.
		ORMArgInvalidException e = assertThrows(ORMArgInvalidException.class,
				() -> new DynamicSimpleProperty("bad", java.util.Date.class, "not a date"));
		assertTrue(e.getMessage().contains("bad"), e.getMessage());
	}

	@Test
	void objectKeepsLocalValuesAndDirtyState() {
		DynamicObjectType dt = billType();
		DynamicObject obj = new DynamicObject(dt);
		DynamicSimpleProperty qty = (DynamicSimpleProperty) dt.getProperty("qty");
		// A fresh object has no local value for qty, so nothing is to be serialized and the object
		// isn't dirty.
		assertFalse(qty.shouldSerializeValue(obj));
		assertFalse(obj.getDataEntityState().getDataEntityDirty());

		obj.set("qty", 7);
		assertEquals(7, obj.getDataStorage().getLocalValue(qty));
		assertTrue(qty.shouldSerializeValue(obj));
		// Setting qty stores a local value, marks it for serialization and makes it the only dirty
		// property; clearing qty's dirty flag leaves the whole object clean.
		assertEquals(List.of(qty), dt.getDirtyProperties(obj));
		qty.setDirty(obj, false);
		assertFalse(dt.isDirty(obj));

		// Resetting drops the local value, so reading falls back to the default 5 and
		// serialization is skipped again.
		qty.resetValue(obj);
		assertEquals(5, obj.get("qty"));
		assertFalse(qty.shouldSerializeValue(obj));

		// Values set between beginInit and endInit don't mark the object dirty.
		obj.beginInit();
		qty.setValue(obj, 9);
		obj.endInit();
		assertFalse(dt.isDirty(obj));
		qty.setValueFast(obj, 3);
		assertEquals(3, qty.getValueFast(obj));
		// toString lists every property in ordinal order as name=value.
		assertEquals("bill{id=0, qty=3, price=1}", obj.toString());

		// a property of another type of the same name reaches this object's own property
		DynamicObjectType other = billType();
		assertEquals(3, other.getProperty("qty").getValue(obj));
		assertSame(qty, ((DynamicSimpleProperty) other.getProperty("qty")).findTrueProperty(obj));
		// Unknown and null property names both throw, not return null.
		assertThrows(ORMArgInvalidException.class, () -> obj.get("none"));
		assertThrows(ORMArgInvalidException.class, () -> obj.get((String) null));
	}

	@Test
	void resetValueRefusesWhatIsNotADynamicObject() {
		DynamicSimpleProperty qty = (DynamicSimpleProperty) billType().getProperty("qty");
		// resetValue needs a DynamicObject: null and any other object both throw, and the message
		// includes the text of the value passed.
		assertThrows(ORMArgInvalidException.class, () -> qty.resetValue(null));
		ORMArgInvalidException e = assertThrows(ORMArgInvalidException.class, () -> qty.resetValue("text"));
		assertTrue(e.getMessage().contains("text"), e.getMessage());
	}

	@Test
	void collectionsAndReadonlyView() {
		DynamicObjectType dt = billType();
		DynamicObjectType rowType = billType();
		DynamicObjectType custType = billType();
		// rowType and custType are separate instances, so the identity checks below can tell them
		// apart from dt.
		dt.registerProperty(new DynamicCollectionProperty("rows", rowType));
		dt.registerProperty(new DynamicComplexProperty("customer", custType));
		DynamicObject obj = new DynamicObject(dt);
		DynamicObjectCollection rows = obj.getDynamicObjectCollection("rows");
		assertSame(rowType, rows.getDynamicObjectType());
		DynamicObject row = rows.addNew();
		row.set("qty", 2);
		// addNew makes the owning object the row's parent; addAll and set do the same for inserted
		// objects, and replacing first with set doesn't clear first's parent.
		assertSame(obj, row.getParent());
		DynamicObject first = new DynamicObject(rowType);
		rows.addAll(0, List.of(first));
		DynamicObject second = new DynamicObject(rowType);
		rows.set(0, second);
		assertSame(obj, first.getParent());
		assertSame(obj, second.getParent());
		// Rows are now second then row; removing index 0 leaves row first, which the read-only
		// view of obj reads back below.
		rows.remove(0);
		DynamicObject customer = new DynamicObject(custType);
		obj.set("customer", customer);
		assertSame(obj, customer.getParent());

		// The read-only view reads through to the wrapped row, and its parent comes back wrapped
		// as a read-only view of obj.
		ReadonlyDynamicObject view = new ReadonlyDynamicObject(row);
		assertEquals(2, view.get("qty"));
		assertSame(dt, ((ReadonlyDynamicObject) view.getParent()).getDataEntityType());
		ReadonlyDynamicObject whole = new ReadonlyDynamicObject(obj);
		// Collection values come back as a list of read-only views, and complex values as a
		// read-only view.
		List<?> viewRows = (List<?>) whole.get("rows");
		assertEquals(2, ((ReadonlyDynamicObject) viewRows.get(0)).get("qty"));
		assertTrue(whole.get("customer") instanceof ReadonlyDynamicObject);
	}
}
