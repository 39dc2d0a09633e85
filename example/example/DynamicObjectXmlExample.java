/*
 * Builds a four-property entity type in code, fills one instance, and sends it through the DCXML
 * serializer in both directions, printing the XML and then the object read back. One serializer,
 * bound to the same type, does the writing and the reading, so the copy can be compared by eye
 * with the values set below.
 */
package example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;

/**
 * Defines a dynamic entity type, fills an object, writes it to XML and reads the XML back into a
 * new object.
 */
public class DynamicObjectXmlExample {
	public static void main(String[] args) {
		DynamicObjectType type = new DynamicObjectType("material");
		DynamicSimpleProperty id = new DynamicSimpleProperty("id", long.class, null);
		// Only id is flagged as the primary key; number and created default to null and price to
		// zero.
		id.setPrimaryKey(true);
		type.registerProperty(id);
		type.registerProperty(new DynamicSimpleProperty("number", String.class, null));
		type.registerProperty(new DynamicSimpleProperty("price", BigDecimal.class, BigDecimal.ZERO));
		type.registerProperty(new DynamicSimpleProperty("created", Date.class, null));

		DynamicObject material = new DynamicObject(type);
		material.set("id", 1001L);
		material.set("number", "MAT-0001");
		material.set("price", new BigDecimal("12.50"));
		// new Date(0) is the epoch instant, which keeps the printed value fixed from run to run.
		material.set("created", new Date(0));

		DcxmlSerializer serializer = new DcxmlSerializer(new DynamicObjectSerializationBinder(type));
		String xml = serializer.serializeToString(material, null);
		System.out.println(xml);

		DynamicObject copy = (DynamicObject) serializer.deserializeFromString(xml, null);
		// The copy prints through DynamicObject.toString, which lists the simple properties as
		// name=value.
		System.out.println("read back: " + copy);
	}
}
