/*
 * fastjson serializer and deserializer for Moneta Money. write emits an object such as
 * {"numberStripped":12.5,"currency":"EUR"}. deserialze reads that shape back, and it also accepts
 * currency as a nested object that holds currencyCode. One stateless INSTANCE can be registered
 * for both directions.
 */
package app.money;

import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;

import javax.money.Monetary;

import org.javamoney.moneta.Money;

import com.alibaba.fastjson.JSONObject;

import com.alibaba.fastjson.parser.DefaultJSONParser;

public class MoneyAdapter implements ObjectSerializer, ObjectDeserializer {
    public static final MoneyAdapter INSTANCE = new MoneyAdapter();

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        // Casting null succeeds in Java, so the null check just below still catches a null field.
        Money money = (Money) object;
        if (money == null) {
            serializer.writeNull();
            return;
        }

        SerializeWriter out = serializer.out;
        // The stripped form drops trailing zeros, so 12.50 is written as 12.5.
        out.writeFieldValue('{', "numberStripped", money.getNumberStripped());
        out.writeFieldValue(',', "currency", money.getCurrency().getCurrencyCode());
        out.write('}');
    }

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // Reads the whole JSON object at once, so both fields can be looked up in any order.
        JSONObject jsonObject = parser.parseObject();
        Object currencyObject = jsonObject.get("currency");
        String currencyCode = null;
        // Either currency shape leads to the same code; any other shape leaves the code null.
        if (currencyObject instanceof JSONObject) {
            currencyCode = ((JSONObject) currencyObject).getString("currencyCode");
        } else if (currencyObject instanceof String) {
            currencyCode = (String) currencyObject;
        }

        Object numberStrippedObject = jsonObject.get("numberStripped");
        // Any number is taken as a BigDecimal from its text (a whole amount is parsed as an
        // Integer); anything else, such as a string amount, is rejected.
        if (!(numberStrippedObject instanceof Number)) {
            throw new UnsupportedOperationException();
        }


        // Building the BigDecimal from the number's text keeps its digits exactly, for example an
        // Integer 12 becomes 12.
        return (T) Money.of(new BigDecimal(numberStrippedObject.toString()), Monetary.getCurrency(currencyCode));
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }
}
