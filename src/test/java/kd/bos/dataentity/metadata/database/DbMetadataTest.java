/*
 * Checks the database metadata model: tables hold columns numbered by position, columns are
 * grouped by table group, child tables and relations form a tree, a type map links an entity
 * type's properties to columns, columns turn a row into SQL parameters, and a table gathers
 * read-filter SQL from filter properties. A column belongs to at most one table: add, set, remove
 * and clear keep its table link and every column index in step. Helpers column, table, typeMap and
 * simpleMap build the pieces each test wires together.
 */
package kd.bos.dataentity.metadata.database;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.IFilterProperty;
import kd.bos.dataentity.metadata.IGeoPointProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;

class DbMetadataTest {

	/**
	 * A DynamicObjectType marked as an entry type, which isSubEntry checks for.
	 */
	static class EntryType extends DynamicObjectType implements IEntryType {
		EntryType(String name) {
			super(name);
		}
	}

	/** A filter property adding "<alias>.FSTATUS = ?" with value "A" (or nothing when empty). */
	static class StatusFilter extends DynamicSimpleProperty implements IFilterProperty {
		/**
		 * When set, appendFilterSql returns where unchanged, so the property adds no SQL.
		 */
		private final boolean empty;

		StatusFilter(String name, boolean empty) {
			super(name, String.class, null);
			this.empty = empty;
		}

		public SqlBuilder appendFilterSql(Function<String, String> alias, SqlBuilder where) {
			// The table name goes through the alias function, so the caller decides the alias
			// written in the SQL.
			return empty ? where : where.append(alias.apply("T_Bill") + ".FSTATUS = ?", "A");
		}

		public String getOQLFilterExp() {
			return "status = ?";
		}

		public Object getOQLFilterValue() {
			return "A";
		}
	}

	/**
	 * Builds a column with no table; its index is set only once it's added to a table.
	 */
	private static DbMetadataColumn column(String name, Class<?> type, int dbType, String group) {
		DbMetadataColumn c = new DbMetadataColumn(name);
		c.setClrType(type);
		c.setDbType(dbType);
		c.setTableGroup(group);
		return c;
	}

	private static DbMetadataTable table(String name) {
		DbMetadataTable t = new DbMetadataTable();
		t.setName(name);
		return t;
	}

	private static List<String> names(List<DbMetadataColumn> columns) {
		List<String> names = new ArrayList<>();
		for (DbMetadataColumn c : columns) {
			// Each entry is name@index so a test compares names and numbering in one assertion.
			names.add(c.getName() + "@" + c.getColumnIndex());
		}
		return names;
	}

	private static DataEntityTypeMap typeMap(DynamicObjectType type) {
		DataEntityTypeMap map = new DataEntityTypeMap();
		map.setDataEntityType(type);
		return map;
	}

	private static SimplePropertyMap simpleMap(IDataEntityProperty p, DbMetadataColumn column) {
		SimplePropertyMap map = new SimplePropertyMap();
		map.setDataEntityProperty((DynamicSimpleProperty) p);
		map.setDbColumn(column);
		return map;
	}

	@Test
	void schemaKeepsColumnsTablesAndIndexes() {
		DbMetadataDatabase db = new DbMetadataDatabase();
		DbMetadataTable head = table("T_Bill");
		db.getTables().add(head);
		// Table lookup by name ignores case.
		assertSame(head, db.getTables().getItem("t_bill"));

		DbMetadataColumn id = column("FID", Long.class, Types.BIGINT, null);
		DbMetadataColumn qty = column("FQTY", Integer.class, Types.INTEGER, null);
		DbMetadataColumn name = column("fname", Integer.class, Types.INTEGER, null);
		head.getColumns().add(id);
		head.getColumns().add(qty);
		head.getColumns().add(name);
		// add appends and numbers in order
		assertEquals(List.of("FID@0", "FQTY@1", "fname@2"), names(head.getColumns()));
		// Adding a column sets its table link.
		assertSame(head, qty.getTable());

		// an encrypted column is "<name>_enp", a String with type -16, and is found under that name
		name.setEncrypt(true);
		// The name changes at once, and column lookup uses the new name, ignoring case.
		assertEquals("fname_enp", name.getName());
		assertEquals(String.class, name.getClrType());
		assertEquals(Types.LONGNVARCHAR, name.getDbType());
		assertSame(name, head.getColumns().get("FNAME_ENP"));
		// The clone gets the new name, keeps the encrypted String type, drops the default value
		// and belongs to no table.
		DbMetadataColumn copy = name.clone("fname2", true);
		assertEquals("fname2", copy.getName());
		assertEquals(String.class, copy.getClrType());
		assertEquals(Types.LONGNVARCHAR, copy.getDbType());
		assertNull(copy.getDefaultValue());
		assertNull(copy.getTable());

		DbMetadataColumn price = column("FPRICE", BigDecimal.class, Types.DECIMAL, null);
		// Setting index 1 to the column already there returns null and changes nothing; setting a
		// new column there returns the old one and detaches it.
		assertNull(head.getColumns().set(1, qty), "a column of this table is left in place");
		assertSame(qty, head.getColumns().set(1, price));
		assertNull(qty.getTable());
		assertEquals(List.of("FID@0", "FPRICE@1", "fname_enp@2"), names(head.getColumns()));

		// Removing a column detaches it; FID and FPRICE keep indexes 0 and 1.
		assertTrue(head.getColumns().remove(name));
		assertNull(name.getTable());
		assertEquals(List.of("FID@0", "FPRICE@1"), names(head.getColumns()));

		// clear detaches every column it held.
		head.getColumns().clear();
		assertTrue(head.getColumns().isEmpty());
		assertNull(price.getTable());
		assertNull(id.getTable());
	}

	@Test
	void columnBelongsToOneTable() {
		DbMetadataTable a = table("T_A");
		DbMetadataTable b = table("T_B");
		DbMetadataColumn x = column("FX", String.class, Types.VARCHAR, null);
		DbMetadataColumn y = column("FY", String.class, Types.VARCHAR, null);
		DbMetadataColumn z = column("FZ", String.class, Types.VARCHAR, null);
		a.getColumns().add(x);
		a.getColumns().add(y);
		a.getColumns().add(z);

		// Adding a column already in this table throws, and the message names the column and the
		// table.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> a.getColumns().add(y));
		assertEquals("列FY已经添加到当前表T_A，不要重复添加。", e.getMessage());

		// moving y to b takes it out of a, whose remaining columns are renumbered
		b.getColumns().add(y);
		assertSame(b, y.getTable());
		assertEquals(List.of("FX@0", "FZ@1"), names(a.getColumns()));
		assertEquals(List.of("FY@0"), names(b.getColumns()));

		// set moves a column the same way
		b.getColumns().set(0, z);
		assertEquals(List.of("FX@0"), names(a.getColumns()));
		assertEquals(List.of("FZ@0"), names(b.getColumns()));
		// y, displaced from b by set, is left with no table.
		assertNull(y.getTable());
	}

	@Test
	void columnsByTableGroup() {
		DbMetadataTable t = table("T_Bill");
		DbMetadataColumn pk = column("FID", Long.class, Types.BIGINT, null);
		// The primary key is set before the columns are added; the grouping shows it placed in
		// every group.
		t.setPrimaryKey(pk);
		// Columns go in as FC (g1), FB (g1), FA (""), FID (no group), so their indexes are 0 to 3.
		for (DbMetadataColumn c : Arrays.asList(column("FC", String.class, Types.VARCHAR, "g1"),
				column("FB", String.class, Types.VARCHAR, "g1"), column("FA", String.class, Types.VARCHAR, ""), pk)) {
			t.getColumns().add(c);
		}

		List<Tuple<String, DbMetadataColumn[]>> groups = t.getColumnsByTableGroup();
		// The "" group comes first with FA and the group-less primary key FID in index order; g1
		// gets FID put first, then FC and FB in index order.
		assertEquals(2, groups.size());
		assertEquals("", groups.get(0).item1);
		assertEquals(List.of("FA@2", "FID@3"), names(Arrays.asList(groups.get(0).item2)));
		assertEquals("g1", groups.get(1).item1);
		assertEquals(List.of("FID@3", "FC@0", "FB@1"), names(Arrays.asList(groups.get(1).item2)));

		// the cached list stays as built; without the cache the current columns count
		t.getColumns().add(column("FD", String.class, Types.VARCHAR, "g2"));
		// The no-argument call caches its result: after FD is added it still returns the same
		// two-group list.
		assertSame(groups, t.getColumnsByTableGroup());
		// This call builds from the given columns now, so FD's group makes three; here g1 holds
		// only FC and FB, and the cached list stays as it was.
		List<Tuple<String, DbMetadataColumn[]>> fresh = t.getColumnsByTableGroup(t.getColumns(), false, false);
		assertEquals(3, fresh.size());
		for (Tuple<String, DbMetadataColumn[]> g : fresh) {
			if (g.item1.equals("g1")) {
				assertEquals(List.of("FC@0", "FB@1"), names(Arrays.asList(g.item2)));
			}
		}
		assertSame(groups, t.getColumnsByTableGroup());
	}

	@Test
	void childTablesAndSubEntries() {
		DbMetadataTable head = table("T_Bill");
		DbMetadataTable entry = table("T_Entry");
		DbMetadataTable sub = table("T_SubEntry");
		head.getChildTables().add(entry);
		entry.getChildTables().add(sub);
		for (DbMetadataTable child : Arrays.asList(entry, sub)) {
			DbMetadataColumn fk = column("FPARENTID", Long.class, Types.BIGINT, null);
			child.getColumns().add(fk);
			DbMetadataRelation r = new DbMetadataRelation();
			// Each child gets a FPARENTID column and a relation named "<table>_parent" to its
			// parent, stored both as its parent relation and in its relations.
			r.setName(child.getName() + "_parent");
			r.setChildColumn(fk);
			r.setParentTable(child == entry ? head : entry);
			child.setParentRelation(r);
			child.getRelations().add(r);
		}
		// Child table lookups ignore case at every level.
		assertSame(sub, head.getChildTables().getItem("t_entry").getChildTables().getItem("T_SUBENTRY"));
		assertSame(entry, sub.getParentRelation().getParentTable());
		// Relation lookup by name ignores case.
		assertSame(head, entry.getRelations().get("t_entry_PARENT").getParentTable());

		entry.setDataEntityTypeMap(typeMap(new EntryType("entry")));
		sub.setDataEntityTypeMap(typeMap(new EntryType("subentry")));
		// Only sub is a sub-entry: its type map holds an entry type and its parent table itself
		// has a parent; head and entry fail the second test, and sub fails once its type is not an
		// entry type.
		assertFalse(head.isSubEntry());
		assertFalse(entry.isSubEntry(), "its parent table has no parent");
		assertTrue(sub.isSubEntry());
		sub.setDataEntityTypeMap(typeMap(new DynamicObjectType("subentry")));
		assertFalse(sub.isSubEntry(), "not an entry type");
	}

	@Test
	void typeMapWithPropertyMapsAndSqlParameters() {
		DynamicObjectType entryType = new DynamicObjectType("entry");
		DynamicObjectType customerType = new DynamicObjectType("customer");
		DynamicObjectType bill = new DynamicObjectType("bill");
		// The type's alias is what the type map reports as its alias.
		bill.setAlias("T_Bill");
		IDataEntityProperty id = bill.registerProperty(new DynamicSimpleProperty("id", long.class, null));
		IDataEntityProperty lng = bill.registerProperty(new DynamicSimpleProperty("lng", BigDecimal.class, null));
		IDataEntityProperty lat = bill.registerProperty(new DynamicSimpleProperty("lat", BigDecimal.class, null));
		DynamicComplexProperty customer = bill.registerProperty(new DynamicComplexProperty("customer", customerType));
		DynamicCollectionProperty entries = bill.registerProperty(new DynamicCollectionProperty("entries", entryType));

		DbMetadataTable t = table("T_Bill");
		DbMetadataColumn fid = column("FID", Long.class, Types.BIGINT, null);
		DbMetadataColumn flng = column("FLNG", BigDecimal.class, Types.DECIMAL, null);
		DbMetadataColumn flat = column("FLAT", BigDecimal.class, Types.NUMERIC, null);
		// The geo column has no entity property of its own; it takes its values from the longitude
		// and latitude properties.
		DbMetadataGeoColumn point = new DbMetadataGeoColumn();
		point.setName("FPOINT");
		point.setGeoPointPorp(new IGeoPointProperty() {
			public IDataEntityProperty getLongitudeProperty() {
				return lng;
			}

			public IDataEntityProperty getLatitudeProperty() {
				return lat;
			}
		});
		for (DbMetadataColumn c : Arrays.asList(fid, flng, flat, point)) {
			t.getColumns().add(c);
		}

		DataEntityTypeMap map = typeMap(bill);
		t.setDataEntityTypeMap(map);
		// Property maps are found by the property's ordinal: id 0, lng 1, lat 2, customer 3,
		// entries 4; ordinal 5 has no map and gives null.
		map.addPropertyMap(simpleMap(id, fid));
		map.addPropertyMap(simpleMap(lng, flng));
		map.addPropertyMap(simpleMap(lat, flat));
		ComplexPropertyMap customerMap = new ComplexPropertyMap();
		customerMap.setDataEntityProperty(customer);
		customerMap.setComplexPropertyTypeMap(typeMap(customerType));
		map.addPropertyMap(customerMap);
		CollectionPropertyMap entriesMap = new CollectionPropertyMap();
		entriesMap.setDataEntityProperty(entries);
		entriesMap.setCollectionItemPropertyTypeMap(typeMap(entryType));
		map.addPropertyMap(entriesMap);

		assertEquals("bill", map.getName());
		assertEquals("T_Bill", map.getAlias());
		assertSame(fid, ((SimplePropertyMap) map.GetPropertyMapByOrdinal(id.getOrdinal())).getDbColumn());
		assertSame(customerType, ((ComplexPropertyMap) map.GetPropertyMapByOrdinal(3)).getComplexPropertyTypeMap().getDataEntityType());
		assertSame(entryType, ((CollectionPropertyMap) map.GetPropertyMapByOrdinal(4)).getCollectionItemPropertyTypeMap().getDataEntityType());
		assertNull(map.GetPropertyMapByOrdinal(5));

		// the row follows the column order: FID, FLNG, FLAT, FPOINT
		Object[] row = {7L, new BigDecimal("114.05"), new BigDecimal("22.54"), null};
		List<SqlParameter> ps = new ArrayList<>();
		// FID adds one parameter from row[0]; the geo column adds two, taking row[1] and row[2] at
		// the FLNG and FLAT indexes, named FPOINT plus "lo" and "lt" and typed DECIMAL and NUMERIC
		// from those columns, while row[3] is not read.
		fid.addSqlParameter(ps, row);
		point.addSqlParameter(ps, row);
		assertEquals("?", fid.getPlaceholder());
		// The geo placeholder builds a point from the two parameters with SRID 4326, where a plain
		// column uses a single "?".
		assertEquals("ST_SETSRID(ST_POINT(?,?),4326)", point.getPlaceholder());
		assertEquals(3, ps.size());
		assertParam(ps.get(0), "FID", Types.BIGINT, 7L);
		assertParam(ps.get(1), "FPOINTlo", Types.DECIMAL, row[1]);
		assertParam(ps.get(2), "FPOINTlt", Types.NUMERIC, row[2]);
	}

	private static void assertParam(SqlParameter p, String name, int dbType, Object value) {
		assertEquals(name, p.getName());
		assertEquals(dbType, p.getDbType());
		assertEquals(value, p.getValue());
	}

	@Test
	void readFilterCollectsFilterPropertiesSql() {
		DynamicObjectType bill = new DynamicObjectType("bill");
		bill.registerProperty(new DynamicSimpleProperty("id", long.class, null));
		DbMetadataTable t = table("T_Bill");
		// getReadFilter gives null when the table has no type map and when the type has no filter
		// property.
		assertNull(t.getReadFilter(a -> "t0"), "no type map");
		DataEntityTypeMap map = typeMap(bill);
		t.setDataEntityTypeMap(map);
		assertNull(t.getReadFilter(a -> "t0"), "no filter property");

		StatusFilter status = bill.registerProperty(new StatusFilter("status", false));
		bill.registerProperty(new StatusFilter("none", true));
		// After the type is set again, both filter properties are listed in registration order,
		// including the one that adds no SQL.
		map.setDataEntityType(bill);
		assertEquals(List.of(status, bill.getProperty("none")), map.getDbFilterProperties());
		// Only status adds SQL, and the alias function maps T_Bill to t0, giving "t0.FSTATUS = ?"
		// with the single parameter "A".
		SqlBuilder sql = t.getReadFilter(a -> a.equals("T_Bill") ? "t0" : a);
		assertEquals("t0.FSTATUS = ?", sql.getSQL());
		assertArrayEquals(new Object[] {"A"}, sql.getParams());

		DynamicObjectType other = new DynamicObjectType("other");
		other.registerProperty(new StatusFilter("none", true));
		map.setDataEntityType(other);
		assertNull(t.getReadFilter(a -> "t0"), "filters adding no SQL");
	}
}
