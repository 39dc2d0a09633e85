/*
 * Jackson writer for LocaleStringWrapper that outputs the LocaleString: resId first when set, then
 * each language entry. Null values are skipped except under zh_CN. Provider attributes can make it
 * write the default language's value in place of a null value for the current language.
 */
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

/**
 * LocaleStringWrapper的自定义序列化器，按LocaleString的数据输出资源ID和各语言的值<br/>
 */
public class LocaleStringWrapperSerializer extends JsonSerializer<LocaleStringWrapper> {


    public static final String OPS_APPLYDEFLANGIFEMPTY = "applyDefLangIfEmpty";
    public static final String OPS_DEFAULTLANG = "defLangKey";

    @Override
    public void serialize(LocaleStringWrapper wrapper, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        LocaleString  value = wrapper.getLocaleString();
        if(value.entrySet().size()>0){
            //是否要序列化资源ID
            if (value.getResourceId() != null) {
                if (value.getResName() == null) {
                    gen.writeStringField("resId", value.getSerializeResId());
                } else {
                    gen.writeStringField("resId", value.getResName() + "." + value.getSerializeResId());
                }
            }
        }
        //获取上下文中序列化属性值
        Object attr_applyIfEmpty = serializers.getAttribute(OPS_APPLYDEFLANGIFEMPTY);
        Object attr_defLangKey = serializers.getAttribute(OPS_DEFAULTLANG);
        //是否启动默认语言，解决LS值为空导致的不序列化的问题标识
        boolean applyDefLangIfEmpty = (attr_applyIfEmpty != null) && Boolean.parseBoolean(String.valueOf(attr_applyIfEmpty));
        String defLangKey = null;
        //默认语言key判空
        if (attr_defLangKey == null) {
            applyDefLangIfEmpty = false;
        }else {
            defLangKey = attr_defLangKey.toString();
        }
        boolean needDefLang = false;
        for (Map.Entry<String, String> entry : value.entrySet()) {
            // zh_CN is written even when null, but only if the LocaleString holds that key.
            if (entry.getValue() == null && !Lang.zh_CN.name().equals(entry.getKey())) {
                //值为null且不是简体中文的key，跳过序列化
                if(applyDefLangIfEmpty && Lang.get().name().equals(entry.getKey())){
                    //当前语言的值为null时，需要补充默认语言的值
                    needDefLang = true;
                    continue;
                }
                continue;
            }
            gen.writeStringField(entry.getKey(), entry.getValue());
        }
        //当前语言的值为空时，输出默认语言的值
        if(needDefLang){
            // Looked up in localeString and written under the current language. Nothing is added if
            // the default language has no value either.
            String defLangValue = value.get(defLangKey);
            if(defLangValue != null){
                gen.writeStringField(Lang.get().name(), defLangValue);
            }
        }
        gen.writeEndObject();
    }

    @Override
    public Class<LocaleStringWrapper> handledType() {
        return LocaleStringWrapper.class;
    }

}
