/*
 * Runtime annotation read from getter methods; name and displayName default to empty, but the item
 * class has no default and must always be given.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个getter为集合属性，collectionItemPropertyType为元素的类
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CollectionPropertyAttribute {
	String name() default "";

	String displayName() default "";

	Class<?> collectionItemPropertyType();
}
