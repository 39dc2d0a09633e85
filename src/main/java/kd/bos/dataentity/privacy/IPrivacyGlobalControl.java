/*
 * Exposes a global eye-switch flag and global control settings, which default to null.
 */
package kd.bos.dataentity.privacy;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPrivacyGlobalControl {

    boolean isEyeSwitch();

    /**
     * 获取全局开关配置
     */
    default DynamicObject getGlobalControl() {
        return null;
    }
}
