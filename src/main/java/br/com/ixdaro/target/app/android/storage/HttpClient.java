/*
 * Static builders for GET, POST and HEAD requests on the Apache HTTP client, plus request, which
 * runs a GET and wraps the status and JSON body in one JSONObject so callers can branch on
 * statusCode. Parameters and headers arrive as raw Maps whose keys and values must be Strings,
 * because pairs and setHeaders cast them. getStatusMessage turns a status code into the Portuguese
 * text shown to users; LoginTask uses it for non-200 replies.
 */
package br.com.ixdaro.target.app.android.storage;

import br.com.ixdaro.target.app.android.errors.JsonException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Requisições HTTP ao servidor de conteúdo.
 */
public final class HttpClient {

    /**
     * GET com os cabeçalhos e cookies dados. Devolve {"statusCode": código, "body": JSON da
     * resposta, quando houver}. Uma falha de rede vira JsonException com a sua mensagem.
     */
    public static JSONObject request(String url, Map headers, Map cookies) throws JSONException, JsonException {
        // headers may be null, but cookies may not, because its keySet is read unconditionally.
        HttpRequestBase request = getRequest(url, null, headers);
        StringBuilder cookieHeader = new StringBuilder();
        for (Object name : cookies.keySet()) {
            // Each cookie ends with "; ", so {JSESSIONID: x} gives "JSESSIONID=x; "; an empty map
            // sends an empty Cookie header.
            cookieHeader.append(name).append('=').append(cookies.get(name)).append("; ");
        }
        request.setHeader("Cookie", cookieHeader.toString());
        try {
            // A fresh client per call, so no cookies carry over between requests except those
            // passed in.
            HttpResponse response = new DefaultHttpClient().execute(request);
            JSONObject result = new JSONObject();
            result.put("statusCode", response.getStatusLine().getStatusCode());
            HttpEntity entity = response.getEntity();
            // Sem charset na resposta, o corpo é lido como ISO-8859-1.
            String body = (entity == null) ? "" : EntityUtils.toString(entity, "ISO-8859-1").trim();
            // Only a body starting with "{" is parsed, so an HTML page or an empty body leaves
            // "body" absent; a body that starts with "{" but is not valid JSON throws
            // JSONException unwrapped.
            if (body.startsWith("{")) {
                result.put("body", new JSONObject(body));
            }
            return result;
        } catch (IOException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public static String getStatusMessage(int statusCode) {
        switch (statusCode) {
            case 200:
                return "OK";
            case 204:
                return "Sem conteúdo";
            case 401:
                return "Não autorizado";
            case 404:
                return "Não encontrado";
            case 500:
                return "Erro interno do servidor";
            default:
                // Any other code gets a generic text, so 403 yields "Erro 403".
                return "Erro " + statusCode;
        }
    }

    public static HttpRequestBase getRequest(String url, Map params, Map headers) {
        // With params the query is form-encoded and appended after "?", so {a: "x y"} adds
        // "?a=x+y"; null params leave the URL unchanged.
        HttpGet get = new HttpGet((params == null) ? url : url + "?" + URLEncodedUtils.format(pairs(params), AppConstants.charsetUtf8));
        setHeaders(get, headers);
        return get;
    }

    public static HttpRequestBase postRequest(String url, Map params, Map headers) throws UnsupportedEncodingException {
        HttpPost post = new HttpPost(url);
        if (params != null) {
            // With null params the POST has no body, as in LogoutTask.
            post.setEntity(new UrlEncodedFormEntity(pairs(params), AppConstants.charsetUtf8));
        }
        setHeaders(post, headers);
        return post;
    }

    public static HttpUriRequest headRequest(String url, Map headers) {
        HttpHead head = new HttpHead(url);
        setHeaders(head, headers);
        return head;
    }

    private static List<NameValuePair> pairs(Map params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Object name : params.keySet()) {
            // A value that is not a String, such as an Integer, fails here with
            // ClassCastException.
            pairs.add(new BasicNameValuePair((String) name, (String) params.get(name)));
        }
        return pairs;
    }

    private static void setHeaders(HttpRequestBase request, Map headers) {
        if (headers != null) {
            for (Object name : headers.keySet()) {
                // setHeader replaces any earlier header of the same name instead of adding a
                // second one.
                request.setHeader((String) name, (String) headers.get(name));
            }
        }
    }
}
