package br.com.ixdaro.target.app.android;

import static json.JsonWriter.toJson;
import static org.junit.Assert.assertEquals;

import org.json.simple.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** JsonWriter.toJson. */
public class JsonWriterTest {

    @Test
    public void writesScalarsAndEscapesStrings() {
        assertEquals("\"a\\\"b\\\\c\\/d\\b\\f\\n\\r\\t\\u0001\\u007F\\u2028\u00e9\"",
                toJson("a\"b\\c/d\b\f\n\r\t\u0001\u007f\u2028\u00e9"));
        assertEquals("null null null 1.5 7 true", toJson(null) + " " + toJson(Double.NaN) + " "
                + toJson(Float.POSITIVE_INFINITY) + " " + toJson(1.5f) + " " + toJson(7L) + " " + toJson(true));
    }

    @Test
    public void writesMapsAndListsAsJsonText() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("lista", Arrays.asList(1, "x\"", null));
        map.put("obj", new JSONObject(Collections.singletonMap("k", false)));
        assertEquals("{\"lista\":[1,\"x\\\"\",null],\"obj\":{\"k\":false}}", toJson(map));
        assertEquals("[]", toJson(Collections.emptyList()));
    }
}
