/*
 * Resolves a prompt word by passing the locale of the given language, the project number, resource
 * id, source text and format arguments to PromptResourceUtils.
 */
package kd.bos.dataentity.resource.cache.prompt;

import kd.bos.dataentity.resource.cache.PromptResourceUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LocalePromptResourceProvider implements IPromptResourceProvider {

    private static final Log log = LogFactory.getLog(LocalePromptResourceProvider.class);

    @Override
    public String getPromptWordFromProp(String srcTran, String resId, Lang lang, String projectNum, Object... args) {
        return PromptResourceUtils.get(lang.getLocale(), projectNum, resId, srcTran, args);
    }
}
