/*
 * Checks that DcxmlSerializer turns two kinds of entity into XML and back. The first kind is plain
 * beans described by annotated getters (Order with Customer and Line). The second is DynamicObject
 * instances built on a registered DynamicObjectType. The fixture builders return a fresh graph on
 * each call, so a test can change one copy and diff it against another. Passing null as the second
 * argument writes or reads full XML, while passing an entity writes a diff against it or applies a
 * diff onto it. Templates, writer whitespace, error codes and diff descriptions are each checked
 * by their own test.
 */
package kd.bos.dataentity.serialization;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

class DcxmlSerializerTest {

	public static class Order {
		private long id;
		private String number;
		private LocaleString title;
		private BigDecimal amount;
		private Date date;
		private Customer customer;
		/**
		 * There is no setter for lines, so the reader can only deliver rows by adding them to the
		 * list the getter returns.
		 */
		private final List<Line> lines = new ArrayList<>();

		@SimplePropertyAttribute(isPrimaryKey = true)
		public long getId() { return id; }
		public void setId(long id) { this.id = id; }
		@SimplePropertyAttribute
		public String getNumber() { return number; }
		public void setNumber(String number) { this.number = number; }
		@SimplePropertyAttribute
		public LocaleString getTitle() { return title; }
		public void setTitle(LocaleString title) { this.title = title; }
		@SimplePropertyAttribute
		public BigDecimal getAmount() { return amount; }
		public void setAmount(BigDecimal amount) { this.amount = amount; }
		@SimplePropertyAttribute
		public Date getDate() { return date; }
		public void setDate(Date date) { this.date = date; }
		@ComplexPropertyAttribute
		public Customer getCustomer() { return customer; }
		public void setCustomer(Customer customer) { this.customer = customer; }
		/**
		 * The item type is named explicitly because the generic List type alone does not give the
		 * element class at runtime.
		 */
		@CollectionPropertyAttribute(collectionItemPropertyType = Line.class)
		public List<Line> getLines() { return lines; }
	}

	public static class Customer {
		private String name;

		@SimplePropertyAttribute
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	public static class Line {
		private long id;
		private String memo;

		@SimplePropertyAttribute(isPrimaryKey = true)
		public long getId() { return id; }
		public void setId(long id) { this.id = id; }
		@SimplePropertyAttribute
		public String getMemo() { return memo; }
		public void setMemo(String memo) { this.memo = memo; }
	}

	static Line line(long id, String memo) {
		Line l = new Line();
		l.setId(id);
		l.setMemo(memo);
		return l;
	}

	/**
	 * These values are the ones the tests look for in the XML. For example, the date's millisecond
	 * count appears unchanged as the text of the Date element.
	 */
	static Order order() {
		Order o = new Order();
		o.setId(7);
		o.setNumber("SO-1");
		LocaleString title = new LocaleString("zh_CN", "订单");
		title.setItem("en_US", "Order");
		o.setTitle(title);
		o.setAmount(new BigDecimal("12.50"));
		o.setDate(new Date(1_700_000_000_000L));
		Customer c = new Customer();
		c.setName("ACME");
		o.setCustomer(c);
		o.getLines().add(line(1, "a"));
		o.getLines().add(line(2, "b"));
		return o;
	}

	private static DcxmlSerializer clrSerializer() {
		// The binder knows only the Order type. Customer and Line are reached through Order's
		// annotated properties.
		return new DcxmlSerializer(List.<IDataEntityType>of(OrmUtils.getDataEntityType(Order.class)));
	}

	/**
	 * Flattens rows to "id=memo;" in list order, so lines (1,"a") and (2,"b") give "1=a;2=b;". One
	 * assertion then checks keys, memos and order together.
	 */
	static String lines(Order o) {
		StringBuilder s = new StringBuilder();
		for (Line l : o.getLines()) {
			s.append(l.getId()).append('=').append(l.getMemo()).append(';');
		}
		return s.toString();
	}

	/** bill: id (key), qty, name (locale), customer (complex with key), rows (collection with key). */
	static DynamicObjectType billType() {
		DynamicObjectType dt = new DynamicObjectType("bill");
		// Row edits and removals are addressed by key. The keyless row type later in this class
		// shows that an edit fails without a key.
		dt.registerProperty(new DynamicSimpleProperty("id", long.class, null)).setPrimaryKey(true);
		dt.registerProperty(new DynamicSimpleProperty("qty", int.class, null));
		// Besides the name value, the locale property keeps one locale row per language. The
		// full-XML test counts two such rows after reading.
		dt.registerProperty(new DynamicLocaleProperty("name"));
		DynamicObjectType cust = new DynamicObjectType("cust");
		cust.registerProperty(new DynamicSimpleProperty("id", long.class, null)).setPrimaryKey(true);
		cust.registerProperty(new DynamicSimpleProperty("code", String.class, null));
		dt.registerProperty(new DynamicComplexProperty("customer", cust));
		DynamicObjectType row = new DynamicObjectType("row");
		row.registerProperty(new DynamicSimpleProperty("id", long.class, null)).setPrimaryKey(true);
		row.registerProperty(new DynamicSimpleProperty("memo", String.class, null));
		dt.registerProperty(new DynamicCollectionProperty("rows", row));
		return dt;
	}

	static DynamicObject bill(DynamicObjectType dt) {
		DynamicObject bill = new DynamicObject(dt);
		bill.set("id", 3L);
		bill.set("qty", 5);
		LocaleString name = new LocaleString("zh_CN", "票");
		name.setItem("en_US", "bill");
		bill.set("name", name);
		// The nested object must be built on the complex property's own "cust" type, not on the
		// bill type.
		DynamicObject cust = new DynamicObject((DynamicObjectType) ((DynamicComplexProperty) dt.getProperty("customer")).getComplexType());
		cust.set("id", 5L);
		cust.set("code", "C1");
		bill.set("customer", cust);
		// addNew creates a row of the collection's row type and appends it to the bill's rows.
		DynamicObject row = bill.getDynamicObjectCollection("rows").addNew();
		row.set("id", 10L);
		row.set("memo", "r");
		return bill;
	}

	@Test
	void fullXmlOfClrEntityReadsBackWithEveryReader() throws Exception {
		Order o = order();
		DcxmlSerializer ser = clrSerializer();
		// A null base means every property is written, not a diff.
		String xml = ser.serializeToString(o, null);
		for (String part : List.of("<Amount>12.50</Amount>", "<Title>订单</Title>", "<Date>1700000000000</Date>",
				"<Customer><Customer><Name>ACME</Name></Customer></Customer>")) {
			assertTrue(xml.contains(part), xml);
		}

		for (Order r : List.of((Order) ser.deserializeFromString(xml, null),
				(Order) ser.deserialize(DocumentHelper.parseText(xml), null))) {
			assertEquals(7, r.getId());
			assertEquals("SO-1", r.getNumber());
			assertEquals(new BigDecimal("12.50"), r.getAmount());
			assertEquals(o.getDate(), r.getDate());
			assertEquals("ACME", r.getCustomer().getName());
			assertEquals("1=a;2=b;", lines(r));
			// only the binder's language travels
			assertEquals(new LocaleString("zh_CN", "订单"), r.getTitle());
		}

		// Full locale values make every language travel. Turning off complex properties drops the
		// Customer element entirely.
		ser.setLocaleValueFull(true);
		ser.setSerializeComplexProperty(false);
		String fullXml = ser.serializeToString(o, null);
		assertFalse(fullXml.contains("Customer"), fullXml);
		assertEquals(o.getTitle(), ((Order) ser.deserializeFromString(fullXml, null)).getTitle());
	}

	@Test
	void fullXmlOfDynamicObjectThroughFileAndUrl(@TempDir Path dir) throws Exception {
		DynamicObjectType dt = billType();
		DcxmlSerializer ser = new DcxmlSerializer(new DynamicObjectSerializationBinder(dt));
		File file = dir.resolve("bill.xml").toFile();
		Files.writeString(file.toPath(), ser.serializeToString(bill(dt), null));

		// Reading here starts from a File. The second reader below starts from a URL to the same
		// file.
		DynamicObject r = (DynamicObject) ser.deserialize(file, null);
		assertEquals(3L, r.get("id"));
		assertEquals(5, r.get("qty"));
		// the name carries the binder's language, the locale rows (keyed by language) the others
		assertEquals(Map.of("zh_CN", "票", "en_US", "bill"), Map.copyOf((ILocaleString) r.get("name")));
		assertEquals(2, r.getDynamicObjectCollection(DynamicLocaleProperty.LOCALE_COLLECTION).size());
		assertEquals("C1", ((DynamicObject) r.get("customer")).get("code"));
		assertEquals("r", r.getDynamicObjectCollection("rows").get(0).get("memo"));
		// read under beginInit: nothing is dirty
		assertFalse(r.getDataEntityState().getDataEntityDirty());

		// With the second argument true, the binder creates PerserveChangeDynamicObject instances
		// whose loaded values stay marked as dirty.
		DcxmlSerializer preserving = new DcxmlSerializer(new DynamicObjectSerializationBinder(dt, true));
		DynamicObject p = (DynamicObject) preserving.deserialize(file.toURI().toURL(), null);
		assertTrue(p instanceof DynamicObjectSerializationBinder.PerserveChangeDynamicObject);
		assertEquals(5, p.get("qty"));
		assertTrue(p.getDataEntityState().getDataEntityDirty());
	}

	@Test
	void diffXmlHoldsOnlyTheChangesAndAppliesOntoTheBase() {
		DcxmlSerializer ser = clrSerializer();
		Order base = order();
		String baseXml = ser.serializeToString(base, null);
		// Current is a deserialized copy, so base keeps its original values as the diff reference.
		Order current = (Order) ser.deserializeFromString(baseXml, null);
		current.setNumber("SO-2");
		// A value changed to null is written as action="setnull" rather than as an empty element.
		current.setAmount(null);
		current.getCustomer().setName("Umbrella");
		current.getLines().get(0).setMemo("A");
		current.getLines().remove(1);
		// Removing row 2 writes a remove action for oid 2. The new row 3 is written as a plain
		// Line element holding its Id.
		current.getLines().add(line(3, "c"));

		String diff = ser.serializeToString(current, base);
		for (String part : List.of("<Number>SO-2</Number>", "<Amount action=\"setnull\"/>",
				"<Customer><Customer><Name>Umbrella</Name></Customer></Customer>",
				"<Line action=\"edit\" oid=\"1\"><Memo>A</Memo></Line>", "<Id>3</Id>", "<Line action=\"remove\" oid=\"2\"/>")) {
			assertTrue(diff.contains(part), diff);
		}
		// Unchanged properties such as Date and Title are left out of the diff.
		assertFalse(diff.contains("Date") || diff.contains("Title"), diff);

		// The diff is applied to a fresh copy of the base, because applying changes the target in
		// place.
		Order applied = (Order) ser.deserializeFromString(diff, ser.deserializeFromString(baseXml, null));
		assertEquals("SO-2", applied.getNumber());
		assertNull(applied.getAmount());
		assertEquals("Umbrella", applied.getCustomer().getName());
		assertEquals("1=A;3=c;", lines(applied));
		// Once applied, the result equals current, so a diff between them leaves only the empty
		// root element.
		assertTrue(ser.serializeToString(applied, current).contains("<Order/>"));

		// with full locale values the diff carries every language of a changed title
		Order copy = (Order) ser.deserializeFromString(baseXml, null);
		ser.setLocaleValueFull(true);
		current.setTitle(new LocaleString("zh_CN", "新"));
		current.getTitle().setItem("en_US", "new");
		// The diff is applied to a separate base copy because the earlier copy already carries the
		// first changes.
		assertEquals(current.getTitle(), ((Order) ser.deserializeFromString(ser.serializeToString(current, base), copy)).getTitle());
	}

	@Test
	void diffOfDynamicObjectResetsDefaultsAndMatchesLocaleRowsByLanguage() {
		DynamicObjectType dt = billType();
		DcxmlSerializer ser = new DcxmlSerializer(new DynamicObjectSerializationBinder(dt));
		DynamicObject base = bill(dt);
		DynamicObject current = bill(dt);
		((DynamicSimpleProperty) dt.getProperty("qty")).resetValue(current);
		((ILocaleString) current.get("name")).setItem("zh_CN", "新");
		String diff = ser.serializeToString(current, base);
		assertTrue(diff.contains("<qty action=\"reset\"/>"), diff);
		// Locale rows are written under the bill_l element and matched by language, so oid="zh_CN"
		// edits only that row.
		assertTrue(diff.contains("<bill_l action=\"edit\" oid=\"zh_CN\"><name>新</name></bill_l>"), diff);

		DynamicObject applied = (DynamicObject) ser.deserializeFromString(diff, bill(dt));
		assertEquals(0, applied.get("qty"));
		assertEquals(Map.of("zh_CN", "新", "en_US", "bill"), Map.copyOf((ILocaleString) applied.get("name")));
	}

	@Test
	void templatesFillStyledElementsPerLocale(@TempDir Path dir) throws Exception {
		DcxmlSerializer ser = clrSerializer();
		// The zh_CN template comes from a string. The en_US template comes from a file and ja_JP
		// from a URL to the same file, so both get the same Title.
		ser.addTemplateFromString("zh_CN", "<styles><s Id='head'><Number>T-1</Number><Title>标题</Title></s>"
				+ "<s><Number>ignored</Number></s></styles>");
		File en = dir.resolve("en.xml").toFile();
		Files.writeString(en.toPath(), "<styles><s Id='head'><Title>Title</Title></s><s Id='memo'><Amount>1</Amount></s></styles>");
		ser.addTemplate("en_US", en);
		ser.addTemplate("ja_JP", en.toURI().toURL());

		// style="head,memo" applies both styles. The element's own Number overrides the template's
		// T-1, and Amount comes from the memo style as 1.
		Order o = (Order) ser.deserializeFromString("<Order style=\"head,memo\"><Number>own</Number></Order>", null);
		assertEquals("own", o.getNumber());
		assertEquals("标题", o.getTitle().getItem("zh_CN"));
		assertEquals("Title", o.getTitle().getItem("en_US"));
		assertEquals("Title", o.getTitle().getItem("ja_JP"));
		assertEquals(BigDecimal.ONE, o.getAmount());
		// Loading templates for other locales leaves the binder's language at zh_CN.
		assertEquals("zh_CN", ser.getBinder().getLCId());
	}

	@Test
	void writerKeepsTextOfPreservedElementsVerbatim() {
		Order o = new Order();
		o.setNumber("  a\n\tb <c>");
		o.setTitle(new LocaleString("zh_CN", "  x\n y "));
		DcxmlSerializer ser = clrSerializer();
		DcXMLWriter.XMLWriterContext ctx = new DcXMLWriter.XMLWriterContext();
		// Elements named here keep their text exactly, including spaces, tabs and newlines, while
		// < and > are still escaped.
		ctx.setPreservedElements(Set.of("Number"));
		ser.setXmlWriterContext(ctx);
		String xml = ser.serializeToString(o, null);
		assertTrue(xml.contains("<Number>  a\n\tb &lt;c&gt;</Number>"), xml);
		// Text of other elements is trimmed and inner whitespace is collapsed, so "  x\n y "
		// becomes "x y".
		assertTrue(xml.contains("<Title>x y</Title>"), xml);

		// setIgnoreTrimText turns off trimming for every element.
		ser.setIgnoreTrimText(true);
		assertTrue(ser.serializeToString(o, null).contains("<Title>  x\n y </Title>"));
	}

	@Test
	void ignorableErrorsAreDroppedOthersThrownWithTheirContext() {
		DcxmlSerializer ser = clrSerializer();
		Order base = order();
		// unknown action on a property and on a row, edit and remove of a missing oid: ignored
		Order r = (Order) ser.deserializeFromString("<Order><Number action=\"drop\">x</Number><Lines>"
				+ "<Line action=\"move\" oid=\"1\"/><Line action=\"edit\" oid=\"9\"><Memo>z</Memo></Line>"
				+ "<Line action=\"remove\" oid=\"9\"/></Lines></Order>", base);
		assertEquals("SO-1", r.getNumber());
		assertEquals("1=a;2=b;", lines(r));

		SerializationException e = assertThrows(SerializationException.class,
				() -> ser.deserializeFromString("<Order><Customer><Client/></Customer></Order>", null));
		assertEquals(DcSerializationErrorCode.UNDEFINEDENTITYTYPE.getCode(), e.getCode());
		assertFalse(e.getExceptionData().getCanIgnore());
		assertTrue(e.getMessage().contains("Client"), e.getMessage());
		assertTrue(e.getMessage().contains("反序列化"), e.getMessage());
		assertTrue(e.getMessage().contains("错误"), e.getMessage());

		DynamicObjectType dt = new DynamicObjectType("doc");
		// The note type has no primary key, so an edit addressed by oid fails with
		// UNDEFINEDPRIMARYPROP.
		dt.registerProperty(new DynamicCollectionProperty("notes", new DynamicObjectType("note")));
		DcxmlSerializer dyn = new DcxmlSerializer(new DynamicObjectSerializationBinder(dt));
		e = assertThrows(SerializationException.class, () -> dyn.deserializeFromString(
				"<doc><notes><note action=\"edit\" oid=\"1\"/></notes></doc>", null));
		assertEquals(DcSerializationErrorCode.UNDEFINEDPRIMARYPROP.getCode(), e.getCode());

		// Even an exception built without arguments has the fixed message text, and ThrowException
		// throws it.
		SerializationException plain = new SerializationException();
		assertTrue(plain.getMessage().contains("错误"), plain.getMessage());
		assertThrows(SerializationException.class, () -> new DynamicObjectSerializationBinder(dt).ThrowException(plain));
	}

	@Test
	void primitiveTypeNamesResolveInAnyCase() {
		for (String name : List.of("String", "string", "STRING")) {
			// Type names are matched regardless of case.
			assertEquals(String.class, DcBinder.getPrimitiveType(name));
		}
		assertEquals(Byte.class, DcBinder.getPrimitiveType("SByte"));
	}

	@Test
	void readerWithoutCollectionOptionSetsSimpleValues() throws Exception {
		// The reader is built directly with its collection option false and still sets simple
		// properties. The null arguments mean there is no base entity.
		Order o = (Order) new DcxmlSerializerReadImplement(clrSerializer().getBinder(), false).ReadElement(
				DocumentHelper.parseText("<Order><Number>SO-9</Number></Order>").getRootElement(), null, null);
		assertEquals("SO-9", o.getNumber());
	}

	@Test
	void diffDescriptionWalksTheChangesThroughThePlugin() {
		DcxmlSerializer ser = clrSerializer();
		Order base = order();
		String diff = "<Order><Number>SO-2</Number><Amount action=\"setnull\"/><Customer><Customer><Name>U</Name></Customer></Customer>"
				+ "<Lines><Line action=\"edit\" oid=\"1\"><Memo>A</Memo></Line><Line><Id>3</Id></Line>"
				+ "<Line action=\"remove\" oid=\"2\"/></Lines></Order>";
		// The callback receives one call per change and returns one description line per call, and
		// the lines are joined by newlines. For a removed row, oldValue is the Line itself, which
		// is why its id is printed.
		String desc = ser.getDiffDesc(diff, base, (entity, p, action, oldValue, newValue) ->
				p.getName() + " " + action + " " + (oldValue instanceof Line ? ((Line) oldValue).getId() : oldValue) + "->" + newValue);
		assertEquals(String.join("\n", "Number setvalue SO-1->SO-2", "Amount setnull 12.50->null", "Name setvalue ACME->U",
				"Memo setvalue a->A", "Lines add null->3", "Lines remove 2->null"), desc);
		// Building the description must not apply the diff to base.
		assertEquals("SO-1", base.getNumber());
	}
}
