package json;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

import java.util.List;
import java.util.Map;

public final class JsonWriter {
    public static String toJson(Object obj) {
        if (obj == null) {
            return "null";
        } else if (obj instanceof String) {
            StringBuffer stringBuffer = new StringBuffer("\"");
            String str = (String) obj;
            if (str == null) {
                str = null;
            } else {
                StringBuffer stringBuffer2 = new StringBuffer();
                escapeString(str, stringBuffer2);
                str = stringBuffer2.toString();
            }
            return stringBuffer.append(str).append("\"").toString();
        } else {
            if (obj instanceof Double) {
                return (((Double) obj).isInfinite() || ((Double) obj).isNaN()) ? "null" : obj.toString();
            } else {
                if (obj instanceof Float) {
                    return (((Float) obj).isInfinite() || ((Float) obj).isNaN()) ? "null" : obj.toString();
                } else {
                    if (obj instanceof Number) {
                        return obj.toString();
                    } else {
                        if (obj instanceof Boolean) {
                            return obj.toString();
                        } else {
                            if (obj instanceof JSONAware) {
                                return ((JSONAware) obj).toJSONString();
                            } else {
                                if (obj instanceof Map) {
                                    return JSONObject.toJSONString((Map) obj);
                                } else {
                                    if (obj instanceof List) {
                                        return JSONArray.toJSONString((List) obj);
                                    }
                                    return obj.toString();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    static void escapeString(String str, StringBuffer stringBuffer) {
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            switch (charAt) {
                case '\b':
                    stringBuffer.append("\\b");
                    break;
                case '\t':
                    stringBuffer.append("\\t");
                    break;
                case '\n':
                    stringBuffer.append("\\n");
                    break;
                case '\f':
                    stringBuffer.append("\\f");
                    break;
                case '\r':
                    stringBuffer.append("\\r");
                    break;
                case '\"':
                    stringBuffer.append("\\\"");
                    break;
                case '/':
                    stringBuffer.append("\\/");
                    break;
                case '\\':
                    stringBuffer.append("\\\\");
                    break;
                default:
                    // control characters and the U+2000..U+20FF block are written as \\uXXXX
                    if ((charAt < '\u0000' || charAt > '\u001f') && ((charAt < '\u007f' || charAt > '\u009f') && (charAt < '\u2000' || charAt > '\u20ff'))) {
                        stringBuffer.append(charAt);
                        break;
                    }
                    String toHexString = Integer.toHexString(charAt);
                    stringBuffer.append("\\u");
                    for (int i2 = 0; i2 < 4 - toHexString.length(); i2++) {
                        stringBuffer.append('0');
                    }
                    stringBuffer.append(toHexString.toUpperCase());
                    break;
            }
        }
    }
}
