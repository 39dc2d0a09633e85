/*
 * Checks data entity types read from annotated Java classes: names, aliases, route keys, ordinals,
 * primary key, complex and collection properties, and where dirty state is kept. Types are cached
 * per class, so both lookups give the same object; Order keeps its state in a DataEntityState
 * property, while ScriptI18nInstance has none and so keeps nothing. It also checks that a failed
 * build isn't cached, and that KeyedCollectionBase finds keys ignoring case, needs resetMap after
 * a key changes, and has a working index after Java deserialization.
 */
package kd.bos.dataentity.metadata;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.collections.KeyedCollectionBase;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.resource.kingscript.ScriptI18nInstance;
import kd.bos.dataentity.utils.OrmUtils;

class DataEntityTypeTest {

	/**
	 * The type's name, display name, table alias and route key come from this annotation; its four
	 * properties are Id, billno, Customer and Lines.
	 */
	@DataEntityTypeAttribute(name = "order", displayName = "Order", tableName = "t_order", dbRouteKey = "biz")
	public static class Order {
		private long id;
		private String number;
		private Customer customer;
		private List<Line> lines = new ArrayList<>();
		/**
		 * setFromDatabase writes into this object and the dirty checks read from it, so Order
		 * starts clean and keeps its pk snapshot.
		 */
		private final DataEntityState dataEntityState = new DataEntityState();

		/**
		 * isPrimaryKey makes Id the type's primary key, and alias gives it the column name FID.
		 */
		@SimplePropertyAttribute(isPrimaryKey = true, alias = "FID")
		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		/**
		 * The name "billno" replaces the getter-derived name, and property lookups use it.
		 */
		@SimplePropertyAttribute(name = "billno")
		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		@ComplexPropertyAttribute
		public Customer getCustomer() {
			return customer;
		}

		public void setCustomer(Customer customer) {
			this.customer = customer;
		}

		@CollectionPropertyAttribute(collectionItemPropertyType = Line.class)
		public List<Line> getLines() {
			return lines;
		}

		public DataEntityState getDataEntityState() {
			return dataEntityState;
		}
	}

	public static class Customer {
		private String name;

		@SimplePropertyAttribute
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * isDbIgnore marks this item type as not stored; with no route key given, Line's route key is
	 * the empty string.
	 */
	@DataEntityTypeAttribute(isDbIgnore = true)
	public static class Line {
		private long id;

		@SimplePropertyAttribute(isPrimaryKey = true)
		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}

	@Test
	void readsTypeOfProjectClass() throws Exception {
		// OrmUtils and DataEntityType return the same cached type.
		IDataEntityType dt = OrmUtils.getDataEntityType(ScriptI18nInstance.class);
		assertSame(dt, DataEntityType.getDataEntityType(ScriptI18nInstance.class));
		assertEquals("ScriptI18nInstance", dt.getName());
		assertEquals("t_meta_scripti18n_ori", dt.getAlias());
		assertEquals("sys.meta", dt.getDBRouteKey());
		assertEquals(6, dt.getProperties().size());
		// Ordinals run 0 to 5 in property order.
		for (int i = 0; i < 6; i++) {
			assertEquals(i, dt.getProperties().get(i).getOrdinal());
		}
		ISimpleProperty pk = dt.getPrimaryKey();
		assertEquals("Id", pk.getName());
		assertEquals("FID", pk.getAlias());
		assertEquals(java.sql.Types.BIGINT, pk.getDbType());

		ScriptI18nInstance row = (ScriptI18nInstance) dt.createInstance();
		assertTrue(dt.isEmpty(row));
		// Lookup by name ignores case: "classname" and "Classname" find the same property.
		dt.getProperties().get("classname").setValue(row, "form.x");
		assertEquals("form.x", row.getClassname());
		assertEquals("form.x", dt.getProperties().get("Classname").getValue(row));
		assertFalse(dt.isEmpty(row));

		// no dataEntityState property: always dirty, every property dirty, nothing kept
		assertTrue(dt.isDirty(row));
		dt.setDirty(row, false);
		assertTrue(dt.isDirty(row));
		assertEquals(6, dt.getDirtyProperties(row).size());
		dt.setPkSnapshot(row, new PkSnapshotSet());
		assertNull(dt.getPkSnapshot(row));

		// clone copies the properties too, and each copied property's parent is the copy, not the
		// original.
		DataEntityType copy = (DataEntityType) dt.clone();
		assertNotSame(dt.getProperties().get(0), copy.getProperties().get(0));
		assertSame(copy, copy.getProperties().get(0).getParent());
	}

	@Test
	void readsAnnotationsAndKeepsStateInTheEntity() {
		IDataEntityType dt = OrmUtils.getDataEntityType(Order.class);
		assertEquals("order", dt.getName());
		assertEquals("Order", dt.getDisplayName().toString());
		assertEquals("biz", dt.getDBRouteKey());
		assertEquals(4, dt.getProperties().size());
		assertEquals("Id", dt.getPrimaryKey().getName());
		assertTrue(dt.getProperties().get("Customer") instanceof IComplexProperty);
		ICollectionProperty lines = (ICollectionProperty) dt.getProperties().get("Lines");
		// The collection's item type has the owning type as its parent.
		assertSame(dt, lines.getItemType().getParent());
		assertTrue(lines.getItemType().isDbIgnore());
		// Each list holds the one property of its kind.
		assertEquals(1, dt.getProperties().getComplexProperties(true).size());
		assertEquals(1, dt.getProperties().getCollectionProperties(true).size());

		Order order = new Order();
		// A new Order isn't dirty; setting billno makes it dirty with billno as the only dirty
		// property.
		assertFalse(dt.isDirty(order));
		dt.getProperties().get("billno").setValue(order, "SO-1");
		assertTrue(dt.isDirty(order));
		assertEquals(List.of(dt.getProperties().get("billno")), dt.getDirtyProperties(order));
		// setFromDatabase marks the entity as loaded and clears its dirty flags.
		dt.setFromDatabase(order);
		assertTrue(order.getDataEntityState().getFromDatabase());
		assertFalse(dt.isDirty(order));
		PkSnapshotSet snapshots = new PkSnapshotSet();
		dt.setPkSnapshot(order, snapshots);
		assertSame(snapshots, dt.getPkSnapshot(order));
	}

	@Test
	void registeredRouteKeyWins() {
		IDataEntityType dt = OrmUtils.getDataEntityType(Line.class);
		// Line has no route key, so it reads "" until a custom one is registered for "Line";
		// finally clears it so later reads get "" again.
		assertEquals("", dt.getDBRouteKey());
		kd.bos.context.CustomRouteMap.setDBRouteKey("Line", "custom");
		try {
			assertEquals("custom", dt.getDBRouteKey());
		} finally {
			kd.bos.context.CustomRouteMap.setDBRouteKey("Line", null);
		}
	}

	/**
	 * Once its build succeeds, this one getter gives the type one property.
	 */
	public static class Flaky {
		@SimplePropertyAttribute
		public String getName() {
			return null;
		}
	}

	/** Fails the first reading of Flaky's getters, then leaves them to the default reading. */
	public static class FlakyBeanInfo extends java.beans.SimpleBeanInfo {
		/**
		 * Static, so after the first failure every later build in the run goes on to the default
		 * reading.
		 */
		static boolean fail = true;

		@Override
		public java.beans.PropertyDescriptor[] getPropertyDescriptors() {
			if (fail) {
				fail = false;
				throw new IllegalStateException("reading getters failed");
			}
			return null;
		}
	}

	@Test
	void typeWhoseBuildFailedIsBuiltAgain() {
		// The first build throws; the second builds again and gets one property, so the failed
		// build wasn't cached.
		assertThrows(IllegalStateException.class, () -> DataEntityType.getDataEntityType(Flaky.class));
		assertEquals(1, DataEntityType.getDataEntityType(Flaky.class).getProperties().size());
	}

	/**
	 * Each StringBuilder is keyed by its current text, so changing a builder after adding it
	 * leaves the index holding the old key.
	 */
	static class Names extends KeyedCollectionBase<String, StringBuilder> {
		private static final long serialVersionUID = 1L;

		@Override
		protected String getItemKey(StringBuilder item) {
			return item.toString();
		}
	}

	@Test
	void keyedCollectionFindsIgnoringCaseAndRebuildsIndex() throws Exception {
		IDataEntityType dt = OrmUtils.getDataEntityType(Order.class);
		RefObject<IDataEntityProperty> found = new RefObject<>();
		// tryGetValue finds "BILLNO" ignoring case and returns false for an unknown name.
		assertTrue(dt.getProperties().tryGetValue("BILLNO", found));
		assertFalse(dt.getProperties().tryGetValue("none", found));

		Names names = new Names();
		StringBuilder a = new StringBuilder("a");
		names.add(a);
		// a now reads "ab" but the index still holds "a", so "ab" isn't found until resetMap
		// rebuilds it; the rebuilt lookup ignores case too.
		a.append("b");
		assertNull(names.get("ab"));
		names.resetMap();
		assertSame(a, names.get("AB"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(names);
		}
		// After Java serialization the index works: "Ab" and "aB" both find the item.
		Names read = (Names) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("ab", read.get("Ab").toString());
		assertTrue(read.containsKey("aB"));
	}
}
