/*
 * Binder for DynamicObject XML and JSON. It resolves element names to the one type registered at
 * construction, and can create objects whose beginInit does nothing when changes are to be
 * preserved. For ILocaleString values it wraps the default JSON read action so that a GLang entry
 * in a map value is also applied through the locale property.
 */
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**<p>
 * 动态实体转换器。<br>
 */
@KSObject
@SdkPublic
public final class DynamicObjectSerializationBinder extends DcBinder {
    private static final Log log = LogFactory.getLog(DynamicObjectSerializationBinder.class);
    /**
     * Keyed by type name. Only the constructor adds an entry, so tryBindToType returns null for
     * any other element name.
     */
    private Map<String, IDataEntityType> _dts = new HashMap<>();
    private boolean preserveChanges = false;

    public DynamicObjectSerializationBinder(DynamicObjectType dt) {
        this(dt, false);
    }

    /**
     *
     * @param preserveChanges 决定反序列化DynamicObject时，是否是使用包含DataChangeInfo的DynamicObject.
     */
    public DynamicObjectSerializationBinder(DynamicObjectType dt, boolean preserveChanges) {
        _dts.put(dt.getName(), dt);
        this.preserveChanges = preserveChanges;
    }

    public Object createInstance(IDataEntityType dt) {
        // Only DynamicObjectType gets the preserving subclass; other types, or preserveChanges
        // off, use the base factory.
        if (preserveChanges && dt instanceof DynamicObjectType) {
            return new PerserveChangeDynamicObject((DynamicObjectType) dt);
        }
        return super.createInstance(dt);
    }

    public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
        return _dts.get(elementName);
    }

    public ISetJsonValueAction bindJSONReadAction(Class<?> dataType, ISetJsonValueAction defaultAction) {
        ISetJsonValueAction orgin = super.bindJSONReadAction(dataType,defaultAction);
        if (dataType == ILocaleString.class) {
            return new SetILocaleValueAction(orgin);
        }
        return orgin;
    }

    /**
     * Used only when preserveChanges is true.
     */
    public static class PerserveChangeDynamicObject extends DynamicObject {

        public PerserveChangeDynamicObject(DynamicObjectType type) {
            super(type);

        }

        // 空实现，不调用基类的beginInit
        @Override
        public void beginInit() {

        }
    }

    /**
     * Wraps another action and always delegates to it. For a locale property of type ILocaleString
     * with a map value, it then also sets the GLang entry.
     */
    static class SetILocaleValueAction implements ISetJsonValueAction {
        private ISetJsonValueAction defaultAction;

        public SetILocaleValueAction(ISetJsonValueAction def) {
            this.defaultAction = def;
        }

        public void apply(ISimpleProperty sp, Object jValue, Object obj) {
            if (sp instanceof ILocaleProperty && sp.getPropertyType() == ILocaleString.class) {
                if (jValue instanceof Map) {
                    // Read before delegating, so the value is taken from the same map the default
                    // action receives.
                    Object glangValue = ((Map) jValue).get("GLang");
                    defaultAction.apply(sp, jValue, obj);
                    try {
                        // A blank or missing GLang is ignored, and any failure while setting it is
                        // logged instead of aborting the read.
                        if (StringUtils.isNotBlank(glangValue)) {
                            ((ILocaleProperty) sp).setGlangValue(obj, glangValue.toString());
                        }
                    } catch (Exception e) {
                        log.error(e);
                    }
                } else {
                    defaultAction.apply(sp, jValue, obj);
                }
            } else {
                defaultAction.apply(sp, jValue, obj);
            }
        }

    }
}
