/*
 * Writes a LocaleStringWrapper for fastjson as an object built from its LocaleString: an optional
 * resId, prefixed with the resource name and a dot when one is set, followed by every language
 * entry, including null values. getAutowiredFor binds it to LocaleStringWrapper.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.serializer.AutowiredObjectSerializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;

public class LocaleStringWrapperFastJsonSerializer implements AutowiredObjectSerializer {

    @Override
    public void write(JSONSerializer serializer, Object object,Object fieldName,Type fieldType,int features) throws IOException {
        SerializeWriter out = serializer.getWriter();
        LocaleStringWrapper wrapper = (LocaleStringWrapper) object;
        LocaleString  value = wrapper.getLocaleString();
        out.write('{');
        // Inside this branch the entry set is non-empty, so the comma after resId is always
        // written and a language entry follows.
        if(value.entrySet().size()>0){
            if(value.getResourceId()!=null){
                out.writeFieldName("resId");
                if(value.getResName()==null){
                    out.writeString(value.getSerializeResId());
                }else {
                    out.writeString( value.getResName()+"." + value.getSerializeResId());
                }
                if(!value.entrySet().isEmpty()){
                    out.write(',');
                }
            }
        }
        // count puts a comma before every entry except the first; the comma after resId is handled
        // above.
        int count = 0;
        for(Map.Entry<String, String> entry:value.entrySet()){
            if (count > 0) { // 除了第一个元素外，其他元素前都添加逗号
                out.write(',');
            }
            out.writeFieldName(entry.getKey());
            out.writeString(entry.getValue());
            count= count +1;
        }
        out.write('}');
    }

    /**
     * 声明本序列化器适用的类型
     */
    @Override
    public Set<Type> getAutowiredFor() {
        return new HashSet<>(Collections.singletonList(LocaleStringWrapper.class));
    }

}
