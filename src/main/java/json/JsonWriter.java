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
            StringBuffer escaped = new StringBuffer();
            escapeString(str, escaped);
            str = escaped.toString();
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
            char ch = str.charAt(i);
            switch (ch) {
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
                    if ((ch < '\u0000' || ch > '\u001f') && ((ch < '\u007f' || ch > '\u009f') && (ch < '\u2000' || ch > '\u20ff'))) {
                        stringBuffer.append(ch);
                        break;
                    }
                    String hex = Integer.toHexString(ch);
                    stringBuffer.append("\\u");
                    for (int j = 0; j < 4 - hex.length(); j++) {
                        stringBuffer.append('0');
                    }
                    stringBuffer.append(hex.toUpperCase());
                    break;
            }
        }
    }
}
