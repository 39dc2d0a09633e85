/*
 * Wraps a DynamicObject for reading only. get and getParent rewrap nested DynamicObject values,
 * and get copies a row collection into a new list of wrappers, so results offer only these reading
 * methods. Each call builds new wrapper objects. The no-argument constructor leaves the wrapped
 * object null, and only toString checks for that.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

/**
 * 动态对象只读版本，只提供建议{@link ReadonlyDynamicObject#get}方法访问，不提供设置。
 */
@SdkPublic
public final class ReadonlyDynamicObject implements Serializable {

    private static final long serialVersionUID = 2384039605589243022L;

    private DynamicObject dynamicObject;

    public ReadonlyDynamicObject() {
    }

    public ReadonlyDynamicObject(final DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public IDataEntityType getDataEntityType() {
        return dynamicObject.getDataEntityType();
    }

    public Object getParent() {
        final Object parent = dynamicObject.getParent();
        if (parent instanceof DynamicObject) {
            return new ReadonlyDynamicObject((DynamicObject) parent);
        }
        // A parent that is not a DynamicObject, including null, is returned as it is.
        return parent;
    }

    @KSMethod
    public Object get(final String propertyName) {
        Object value = dynamicObject.get(propertyName);
        if (value instanceof DynamicObject) {
            value = new ReadonlyDynamicObject((DynamicObject) value);
        }
        else if (value instanceof DynamicObjectCollection) {
            final DynamicObjectCollection rows = (DynamicObjectCollection) value;
            // The list is a snapshot taken now; rows added to the collection later do not appear
            // in it.
            final List<ReadonlyDynamicObject> list = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {
                list.add(new ReadonlyDynamicObject(row));
            }
            value = list;
        }
        return value;
    }

    @Override
    public String toString() {
        return dynamicObject == null ? null : dynamicObject.toString();
    }

}
