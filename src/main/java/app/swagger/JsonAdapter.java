/*
 * fastjson serializer for Springfox's Json wrapper: the text from value() is written into the
 * output as it is, so JSON that is already serialized is embedded directly and not quoted as a
 * string.
 */
package app.swagger;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

import java.io.IOException;
import java.lang.reflect.Type;

import springfox.documentation.spring.web.json.Json;

public class JsonAdapter implements ObjectSerializer {
    public static final JsonAdapter INSTANCE = new JsonAdapter();

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        SerializeWriter writer = serializer.getWriter();
        // The text is appended without escaping, so the whole output parses only if value() is
        // itself valid JSON.
        writer.write(((Json) object).value());
    }
}
