/*
 * Defines the privacy contract for entity fields: which fields are encrypted, whether and how a
 * field's value is desensitized (with or without permission checks), and decrypt permission
 * checks. The default methods behave as if no privacy rule applies.
 */
package kd.bos.dataentity.privacy;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public interface IPrivacyCenterService {

    boolean isEncryptField(IDataEntityProperty field);

    /**
     * 是否脱敏
     */
    boolean isDesensitizeField(IDataEntityProperty field, String entityName, String simpleProperties, DynamicObject data);

    /**
     * 是否脱敏，默认不脱敏
     */
    default boolean isDesensitizeField(IDataEntityProperty prop, String localeId, String operateType) {
        // The default ignores all arguments and reports the field as not desensitized.
        return false;
    }

     /**
      * 获取当前单据所加密的字段列表
      */
    Set<String> getEncryptFields(String entityNumber);

    /**
     * The value given as realValue is the unmasked value that the returned masked value stands
     * for.
     */
    Object getDesensitizeValue(IDataEntityProperty field, String value, String permKey, DynamicObject data, Object realValue);

    String getDesensitizeStrategy(IDataEntityProperty field, String selectKey);

    String getDesensitizeStrategy(IDataEntityProperty field, String permKey, DynamicObject data);

    @Deprecated
    void checkDecryptPermission(IDataEntityProperty field, String entityNumber, String permKey);

    /**
     * The default performs no check, so the call never fails.
     */
    default void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal, DynamicObject dynamicObject) {
        // empty
    }

    /**
     * 不考虑权限关联是否脱敏
     */
    boolean isDesensitizeFieldWithoutPerm(IDataEntityProperty field, String simplePropertys, String permKey, DynamicObject data);

    /**
     * 不考虑权限关联脱敏后的值
     */
    Object getDesensitizeValueWithoutPerm(IDataEntityProperty field, String originVal, String permKey, DynamicObject data, Object realValue);

    /**
     * 根据规则脱敏
     */
    Object getDesenValueByRule(String permValue, Object realValue);

    default IPrivacyGlobalControl getGlobalControl() {
        // The default has no global control, so callers must handle a null result.
        return null;
    }

    /**
     * 获取实体下要加密的字段
     */
    default Set<String> getEncryptProps(IDataEntityType dt) {
        // The default reports no encrypted properties for any entity type.
        return Collections.emptySet();
    }
}
