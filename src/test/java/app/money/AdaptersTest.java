/*
 * Checks the fastjson adapters. Money is written as its stripped amount plus currency code and
 * read back. A currency given as an object with a currencyCode is accepted, and an amount given as
 * a string is rejected. A springfox Json is written verbatim. The adapters are registered once in
 * fastjson's global configs, so they apply to every later use of those configs in the same JVM.
 */
package app.money;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;

import org.javamoney.moneta.Money;
import org.junit.BeforeClass;
import org.junit.Test;


import app.swagger.JsonAdapter;
import springfox.documentation.spring.web.json.Json;

public class AdaptersTest {
    @BeforeClass
    public static void register() {
        // Global registration is needed because the JSON.toJSONString and JSON.parseObject calls
        // below pass no config of their own.
        SerializeConfig.getGlobalInstance().put(Money.class, MoneyAdapter.INSTANCE);
        ParserConfig.getGlobalInstance().putDeserializer(Money.class, MoneyAdapter.INSTANCE);
        SerializeConfig.getGlobalInstance().put(Json.class, JsonAdapter.INSTANCE);
    }

    @Test
    public void moneyIsWrittenStrippedAndReadBack() throws Exception {
        String json = JSON.toJSONString(Money.of(new java.math.BigDecimal("10.50"), "EUR"));
        // 10.50 is written as 10.5 since trailing zeros are stripped. The currency becomes its
        // code string.
        assertEquals("{\"numberStripped\":10.5,\"currency\":\"EUR\"}", json);
        assertEquals(Money.of(new java.math.BigDecimal("10.5"), "EUR"), JSON.parseObject(json, Money.class));
        JSONSerializer out = new JSONSerializer();
        // A null value writes the literal null.
        MoneyAdapter.INSTANCE.write(out, null, null, null, 0);
        assertEquals("null", out.toString());
    }

    @Test
    public void currencyMayBeAnObjectWithItsCode() {
        Money m = JSON.parseObject("{\"numberStripped\":3.25,\"currency\":{\"currencyCode\":\"USD\"}}", Money.class);
        assertEquals("USD", m.getCurrency().getCurrencyCode());
        assertEquals(0, m.getNumberStripped().compareTo(new java.math.BigDecimal("3.25")));
    }

    @Test
    public void wholeAmountIsReadBackAndAStringAmountRejected() {
        // A whole amount such as 5 CNY must also survive the round trip.
        assertEquals(Money.of(5, "CNY"), JSON.parseObject(JSON.toJSONString(Money.of(5, "CNY")), Money.class));
        try {
            JSON.parseObject("{\"numberStripped\":\"3\",\"currency\":\"USD\"}", Money.class);
            throw new AssertionError("accepted");
        } catch (RuntimeException e) {
            Throwable t = e;
            // fastjson may wrap the adapter's exception. The loop walks the cause chain until it
            // reaches an UnsupportedOperationException or the innermost cause.
            while (t.getCause() != null && !(t instanceof UnsupportedOperationException)) {
                t = t.getCause();
            }
            assertEquals(UnsupportedOperationException.class, t.getClass());
        }
    }

    @Test
    public void springfoxJsonIsWrittenRaw() {
        // The wrapped string is emitted as raw JSON, not as a quoted string.
        assertEquals("{\"a\":[1,2]}", JSON.toJSONString(new Json("{\"a\":[1,2]}")));
    }
}
