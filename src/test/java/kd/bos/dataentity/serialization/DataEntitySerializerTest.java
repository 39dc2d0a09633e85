/*
 * Checks reading and writing of entities as JSON-style maps. DcJsonSerializerReaderImplement walks
 * name-keyed trees into a new entity or onto an existing one, where action objects reset, null,
 * edit or remove values, and any error goes to the binder. The writer made by
 * DataEntitySerializerOption writes a positional "data" array indexed by property ordinal, with
 * optional state, index and encrypted fields, and DataEntitySerializerReader reads such maps or
 * plain row lists back. The fixtures come from DcxmlSerializerTest, and written maps pass through
 * fastjson first so the reader sees what a JSON transport would deliver.
 */
package kd.bos.dataentity.serialization;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.DcxmlSerializerTest.Order;
import kd.bos.dataentity.utils.OrmUtils;

class DataEntitySerializerTest {

	private static Map<String, Object> json(String text) {
		// Test texts use single quotes, which are swapped for double quotes here, so an apostrophe
		// in the data itself would break the JSON.
		return SerializationUtils.fromJsonString(text.replace('\'', '"'), Map.class);
	}

	private static Map<String, Object> viaJson(Map<String, Object> map) {
		// The fastjson round trip turns Java arrays into JSON arrays, so the reader is tested on
		// parsed JSON rather than on the writer's own objects.
		return JSON.parseObject(JSON.toJSONString(map));
	}

	private static int slot(IDataEntityType dt, String name) {
		// A property's ordinal is its position in the written "data" array.
		return dt.getProperties().get(name).getOrdinal();
	}

	@Test
	void jsonTreeIsReadIntoNewAndExistingEntities() {
		DynamicObjectType dt = DcxmlSerializerTest.billType();
		DcJsonSerializerReaderImplement reader = new DcJsonSerializerReaderImplement(new DynamicObjectSerializationBinder(dt), false);
		// _Type_ names the type; "5" is converted to 5 for qty, a plain string for name becomes
		// its zh_CN text, and the second row is read even without _Type_.
		DynamicObject bill = (DynamicObject) reader.readElement(json("{'_Type_':'bill','id':3,'qty':'5','name':'票',"
				+ "'customer':{'id':5,'code':'C1'},'rows':[{'_Type_':'row','id':10,'memo':'a'},{'id':11,'memo':'b'}]}"), null, null);
		// Entities stay initializing until endInitialize is called on the reader.
		assertTrue(bill.isInitializing());
		reader.endInitialize();
		assertFalse(bill.isInitializing());
		assertEquals(5, bill.get("qty"));
		assertEquals("票", ((ILocaleString) bill.get("name")).getItem("zh_CN"));
		assertEquals("C1", ((DynamicObject) bill.get("customer")).get("code"));
		assertEquals(2, bill.getDynamicObjectCollection("rows").size());

		reader = new DcJsonSerializerReaderImplement(new DynamicObjectSerializationBinder(dt), false);
		// Read onto the existing bill: reset gives qty its default 0, setnull gives id 0L, and
		// customer is updated in place.
		reader.readElement(json("{'qty':{'action':'reset'},'id':{'action':'setnull'},'customer':{'code':'C2'},"
				+ "'rows':[{'_Type_':{'action':'edit','oid':'10'},'memo':'A'},{'_Type_':{'action':'remove','oid':'11'}},"
				+ "{'id':12}]}"), null, bill);
		reader.endInitialize();
		assertEquals(0, bill.get("qty"));
		assertEquals(0L, bill.get("id"));
		assertEquals("C2", ((DynamicObject) bill.get("customer")).get("code"));
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("rows");
		// The edit action finds row 10 by its oid, remove drops row 11, and the row with id 12 is
		// added, leaving ids 10 and 12.
		assertEquals(List.of(10L, 12L), List.of(rows.get(0).get("id"), rows.get(1).get("id")));
		assertEquals("A", rows.get(0).get("memo"));

		new DcJsonSerializerReaderImplement(new DynamicObjectSerializationBinder(dt), false)
				.readElement(json("{'customer':{'action':'setnull'}}"), null, bill);
		assertNull(bill.get("customer"));
	}

	@Test
	void localeValuesReadFullWithResIdAndGLang() {
		DcJsonSerializerReaderImplement reader = new DcJsonSerializerReaderImplement(
				new DcxmlSerializer(List.<IDataEntityType>of(OrmUtils.getDataEntityType(Order.class))).getBinder(), true);
		// The resId "form.caption" is split at the dot into resource name form and resource id
		// caption.
		Order o = (Order) reader.readElement(json("{'_Type_':'Order','Title':{'resId':'form.caption','en_US':'Order','zh_CN':'订单'}}"), null, null);
		assertEquals("form", o.getTitle().getResName());
		assertEquals("caption", o.getTitle().getResourceId());
		assertEquals("Order", o.getTitle().getItem("en_US"));
		assertEquals("订单", o.getTitle().getItem("zh_CN"));

		// a dynamic locale property takes the whole map, the binder adds the GLang entry
		DynamicObjectType dt = DcxmlSerializerTest.billType();
		DynamicObject bill = (DynamicObject) new DcJsonSerializerReaderImplement(new DynamicObjectSerializationBinder(dt), false)
				.readElement(json("{'_Type_':'bill','name':{'zh_CN':'票','GLang':'g'}}"), null, null);
		ILocaleString name = (ILocaleString) bill.get("name");
		assertEquals("票", name.getItem("zh_CN"));
		assertEquals("g", name.getItem("GLang"));
	}

	@Test
	void readingErrorsGoToTheBinder() {
		DynamicObjectType dt = DcxmlSerializerTest.billType();
		SerializationException e = assertThrows(SerializationException.class, () -> new DcJsonSerializerReaderImplement(
				new DynamicObjectSerializationBinder(dt), false).readElement(json("{'_Type_':'nobody'}"), null, null));
		assertEquals(DcSerializationErrorCode.UNDEFINEDENTITYTYPE.getCode(), e.getCode());

		List<String> codes = new ArrayList<>();
		// Adds an enum-typed property so that reading null into it gives the last error code.
		dt.registerProperty(new DynamicSimpleProperty("kind", DataEntityTypeFlag.class, null));
		DcBinder collecting = new DcBinder() {
			@Override
			public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
				return dt;
			}

			@Override
			public void ThrowException(SerializationException ex) {
				codes.add(ex.getCode());
			}
		};
		DynamicObject bill = (DynamicObject) new DcJsonSerializerReaderImplement(collecting, false).readElement(json(
				"{'_Type_':'bill','qty':{'action':'zap'},'customer':7,'rows':[{'_Type_':{'action':'edit','oid':'9'}},"
				+ "{'_Type_':{'action':'remove'}},{'_Type_':{'action':'zap'}}],'kind':null}"), null, null);
		// Codes follow the walk through the JSON: zap on qty, 7 for customer, edit of missing row
		// 9, remove without an oid, zap on a row, then null for kind.
		assertEquals(List.of("ILLEGALACTION", "ILLEGALPROPERTY", "ITEMNOEXIST", "EMPTYPKVALUE", "ILLEGALACTION", "ACT_SETVALUE"), codes);
		assertNotNull(bill);
	}

	@Test
	void positionalMapOfClrEntityReadsBack() {
		IDataEntityType dt = OrmUtils.getDataEntityType(Order.class);
		Order o = DcxmlSerializerTest.order();
		Map<String, Object> map = new DataEntitySerializerOption().createWriter().serializerToMap(o);
		Object[] row = (Object[]) map.get("data");
		// By default BigDecimal is written as its text and a Date as its millisecond value.
		assertEquals("12.50", row[slot(dt, "Amount")]);
		assertEquals(1_700_000_000_000L, row[slot(dt, "Date")]);
		// complex values only with includeComplexProperty, collections unless switched off
		assertNull(row[slot(dt, "Customer")]);
		assertEquals(2, ((Object[]) row[slot(dt, "Lines")]).length);

		Order r = (Order) new DataEntitySerializerReader().readObject(dt, viaJson(map));
		assertEquals(o.getNumber(), r.getNumber());
		assertEquals(o.getAmount(), r.getAmount());
		assertEquals(o.getDate(), r.getDate());
		assertEquals(o.getTitle(), r.getTitle());
		assertEquals("1=a;2=b;", DcxmlSerializerTest.lines(r));

		DataEntitySerializerOption noRows = new DataEntitySerializerOption();
		noRows.setIncludeCollectionProperty(false);
		assertNull(((Object[]) noRows.createWriter().serializerToMap(o).get("data"))[slot(dt, "Lines")]);
	}

	@Test
	void positionalMapOfDynamicObjectCarriesRefsStateAndEncryptedFields() {
		DynamicObjectType dt = DcxmlSerializerTest.billType();
		DynamicObject bill = DcxmlSerializerTest.bill(dt);
		((ILocaleString) bill.get("name")).setItem("GLang", "g");
		DataEntityState state = bill.getDataEntityState();
		state.setFromDatabase(true);
		// Changed after the entity is marked as read from the database, so qty becomes its only
		// dirty property.
		bill.set("qty", 6);
		state.setBizChangeFlags(new long[] { 4L });
		state.setInstanceId(99L);
		PkSnapshot snap = new PkSnapshot();
		snap.TableName = "t_bill";
		snap.Oids = new Object[] { 3L };
		state.setPkSnapshotSet(new PkSnapshotSet());
		state.getPkSnapshotSet().Snapshots.add(snap);
		EntryInfo info = new EntryInfo();
		info.setRowCount(1);
		state.setEntryInfos(Map.of("rows", info));
		state.setCacheState(Map.of("loaded", true));

		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		option.setIncludeDataEntityState(true);
		// Values of memo and code are encrypted when written, so neither "C1" nor the row memo "r"
		// appears in the JSON text.
		option.setEncryptFields(Set.of("memo", "code"));
		Map<String, Object> map = option.createWriter().serializerToMap(bill);
		String text = JSON.toJSONString(map);
		assertFalse(text.contains("C1") || text.contains("\"r\""), text);

		// The reader gives back the decrypted values and the whole state: origin, dirty qty,
		// change flags, instance id, snapshots, entry row counts and cache state.
		DynamicObject r = (DynamicObject) new DataEntitySerializerReader().readObject(dt, viaJson(map));
		assertEquals(6, r.get("qty"));
		assertEquals(Map.of("zh_CN", "票", "en_US", "bill", "GLang", "g"), Map.copyOf((ILocaleString) r.get("name")));
		assertEquals("C1", ((DynamicObject) r.get("customer")).get("code"));
		assertEquals("r", r.getDynamicObjectCollection("rows").get(0).get("memo"));
		DataEntityState rs = r.getDataEntityState();
		assertTrue(rs.getFromDatabase());
		assertEquals(List.of(dt.getProperty("qty")), dt.getDirtyProperties(r));
		assertArrayEquals(new long[] { 4L }, rs.getBizChangeFlags());
		assertEquals(99L, rs.getInstanceId());
		assertArrayEquals(new Object[] { 3L }, rs.getPkSnapshotSet().Snapshots.get(0).Oids);
		assertEquals(1, rs.getEntryInfos().get("rows").getRowCount());
		assertEquals(Map.of("loaded", true), rs.getCacheState());
	}

	@Test
	void writerWithIndexListsTheSlotsOfEachType() {
		DynamicObjectType dt = DcxmlSerializerTest.billType();
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeIndex(true);
		Map<String, Object> map = option.createWriter().serializerToMap(DcxmlSerializerTest.bill(dt));
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Integer>> index = (Map<String, Map<String, Integer>>) map.get("index");
		// With includeIndex, "index" maps each type name to its property names and slots; customer
		// is missing because complex properties are not written here.
		assertEquals(Map.of("id", 0, "memo", 1), index.get("row"));
		assertEquals(slot(dt, "rows"), index.get("bill").get("rows"));
		assertFalse(index.get("bill").containsKey("customer"));
		assertEquals(3L, ((DynamicObject) new DataEntitySerializerReader().readObject(dt, viaJson(map))).get("id"));
	}

	@Test
	void rowsCarryStateByLengthAndDatesAsTextOrEncrypted() {
		DynamicObjectType dt = new DynamicObjectType("doc");
		dt.registerProperty(new DynamicSimpleProperty("date", Date.class, null));
		dt.registerProperty(new DynamicSimpleProperty("amount", BigDecimal.class, null));
		DataEntityDeserializerOption option = new DataEntityDeserializerOption();
		option.setEncryptFields(Set.of("amount"));
		DataEntitySerializerReader reader = new DataEntitySerializerReader(option);

		Map<String, Object> state = new HashMap<>();
		state.put("isfromdb", true);
		// The map after the two values holds the row's state, so a row longer than the property
		// list carries state, as "isfromdb" does here.
		List<Object> row = new ArrayList<>(List.of("2024-01-02", "1.5", state));
		DynamicObject r = (DynamicObject) reader.readObject(dt, row);
		assertTrue(r.getDataEntityState().getFromDatabase());
		// amount is listed as encrypted, yet the plain "1.5" is still read as 1.5.
		assertEquals(new BigDecimal("1.5"), r.get("amount"));

		// This row has no state entry, so it is not marked as read from the database; the encoded
		// amount is decoded to 2.5.
		List<DynamicObject> read = reader.readCollection(new ArrayList<>(),
				List.of(List.of("2024-01-02 03:04:05", kd.bos.encrypt.Encrypters.encode("2.5"))), dt);
		assertFalse(read.get(0).getDataEntityState().getFromDatabase());
		assertEquals(new BigDecimal("2.5"), read.get(0).get("amount"));
		// Both a plain date and a date with time are accepted, and they give different values.
		assertNotEquals(r.get("date"), read.get(0).get("date"));

		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> reader.readObject(dt, List.of("2024/01/02 03:04", "1")));
		// Changing the option after the reader was built still affects it, so the encoded
		// millisecond text is now read into the date.
		option.setEncryptFields(Set.of("date"));
		Date date = new Date(1_700_000_000_000L);
		assertEquals(date, ((DynamicObject) reader.readObject(dt,
				List.of(kd.bos.encrypt.Encrypters.encode(String.valueOf(date.getTime())), "1"))).get("date"));
		assertTrue(e.getMessage().contains("date"), e.getMessage());
	}
}
