/*
 * Tests the entity walker on a bill type that has a complex customer property and a two-level
 * collection, entries holding subs. The callback records each type name with how many entities
 * came in its batch. This checks the order of types, the counts, the option that skips complex
 * properties, and the onlyDb switch that skips db-ignored types.
 */
package kd.bos.dataentity.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

class DataEntityWalkerTest {

	private final DynamicObjectType bill = new DynamicObjectType("bill");
	private final DynamicObjectType customer = new DynamicObjectType("customer");
	private final DynamicObjectType entry = new DynamicObjectType("entry");
	private final DynamicObjectType sub = new DynamicObjectType("sub");

	DataEntityWalkerTest() {
		customer.registerProperty(new DynamicSimpleProperty("name", String.class, null));
		sub.registerProperty(new DynamicSimpleProperty("qty", int.class, null));
		// Only sub is db-ignored, so an onlyDb walk leaves it out.
		sub.setDbIgnore(true);
		entry.registerProperty(new DynamicCollectionProperty("subs", sub));
		bill.registerProperty(new DynamicComplexProperty("customer", customer));
		bill.registerProperty(new DynamicCollectionProperty("entries", entry));
	}

	private List<Object> bills() {
		List<Object> bills = new ArrayList<>();
		// Two bills, each with a customer and two entry rows, of which only the first holds a sub
		// row: counts 2, 2, 4 and 2.
		for (int i = 0; i < 2; i++) {
			DynamicObject b = new DynamicObject(bill);
			b.set("customer", new DynamicObject(customer));
			DynamicObjectCollection rows = b.getDynamicObjectCollection("entries");
			rows.addNew().getDynamicObjectCollection("subs").addNew();
			rows.addNew();
			bills.add(b);
		}
		return bills;
	}

	private List<String> walk(boolean ignoreComplex, boolean onlyDb) {
		List<String> seen = new ArrayList<>();
		DataEntityWalkerEventArgs.DataEntityWalker(bills(), bill, new DataEntityWalkerListner() {
			@Override
			public void callback(DataEntityWalkerEventArgs e) {
				// One call per type, with the entities gathered across all bills, so counts add up
				// over the parents.
				seen.add(e.getDataEntityType().getName() + ":" + e.getCount());
			}

			@Override
			public DataEntityWalkerOption getOption(DataEntityWalkerEventArgs e) {
				DataEntityWalkerOption option = new DataEntityWalkerOption();
				option.setIgoreComplexProperty(ignoreComplex);
				return option;
			}
		}, onlyDb);
		return seen;
	}

	@Test
	void walksParentsBeforeChildrenInBatches() {
		// Each type appears once, after its parent.
		assertEquals(List.of("bill:2", "customer:2", "entry:4", "sub:2"), walk(false, false));
	}

	@Test
	void optionSkipsComplexAndOnlyDbSkipsIgnoredTypes() {
		assertEquals(List.of("bill:2", "entry:4", "sub:2"), walk(true, false));
		assertEquals(List.of("bill:2", "customer:2", "entry:4"), walk(false, true));
	}

	@Test
	void failingCallbackPassesTheErrorOnAndNullsAreRefused() {
		IllegalStateException error = new IllegalStateException("boom");
		// The callback's exception comes back as the same object, not wrapped.
		assertSame(error, assertThrows(IllegalStateException.class, () -> DataEntityWalkerEventArgs
				.DataEntityWalker(bills(), bill, e -> {
					if (e.getDataEntityType() == sub) {
						// The path starts with the root type's name, followed by each collection
						// property on the way down.
						assertEquals("bill.entries.subs", e.getPropertyStock().getPropertyPath());
						throw error;
					}
				}, false)));
		// A null entity list, type or listener each fails with ORMArgInvalidException.
		assertThrows(ORMArgInvalidException.class,
				() -> DataEntityWalkerEventArgs.DataEntityWalker(null, bill, e -> { }, false));
		assertThrows(ORMArgInvalidException.class,
				() -> DataEntityWalkerEventArgs.DataEntityWalker(Collections.emptyList(), null, e -> { }, false));
		assertThrows(ORMArgInvalidException.class,
				() -> DataEntityWalkerEventArgs.DataEntityWalker(Collections.emptyList(), bill, null, false));
	}
}
