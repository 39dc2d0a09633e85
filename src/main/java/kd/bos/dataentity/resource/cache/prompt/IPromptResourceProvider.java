package kd.bos.dataentity.resource.cache.prompt;

import kd.bos.lang.Lang;

/**
 * Providers in this package return "NO_EXIST_WORDS" rather than null when no entry exists.
 */
public interface IPromptResourceProvider {

    /**
     * 获取提示词多语言,主体逻辑
     * @param srcTran
     * @param resId
     * @param lang 多语言信息
     * @param projectNum 项目编码，扩展自定义参数
     * @param args
     * @return
     */
    String getPromptWordFromProp(String srcTran, String resId, Lang lang,String projectNum, Object... args);
}
