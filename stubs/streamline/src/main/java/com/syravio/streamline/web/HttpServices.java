/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import com.syravio.streamline.json.JsonRpcRequest;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

/**
 * HTTP on both sides: a shared pooled client (httpclient 4.5) for outgoing calls, and JSON reading and
 * writing for servlets.
 */
public class HttpServices {

    private static final AtomicLong ids = new AtomicLong();
    private static CloseableHttpClient client;

    public static synchronized void initWebClient() {
        if (client == null) {
            client = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager()).build();
        }
    }

    public static synchronized void shutdownWebClient() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                // the pool is gone either way
            }
            client = null;
        }
    }

    public static String getRequestBody(HttpServletRequest req) throws IOException {
        if (req.getCharacterEncoding() == null) {
            req.setCharacterEncoding("UTF-8");
        }
        StringBuilder body = new StringBuilder();
        BufferedReader reader = req.getReader();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) != -1;) {
            body.append(buffer, 0, n);
        }
        return body.toString();
    }

    /**
     * Writes the payload as JSON. The status code already set stays; req may be null.
     */
    public static void sendJSONMessage(HttpServletRequest req, HttpServletResponse resp, Object payload)
            throws IOException, StreamLineException {
        byte[] bytes = JsonServices.toJSON(payload).getBytes(StandardCharsets.UTF_8);
        resp.setContentType("application/json;charset=UTF-8");
        OutputStream out = resp.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    /**
     * POSTs a JSON body and gives the response body. A failure or a status other than 2xx is a
     * StreamLineException.
     */
    public static String sendMessage(String url, String body) throws StreamLineException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        CloseableHttpClient httpClient;
        synchronized (HttpServices.class) {
            initWebClient();
            httpClient = client;
        }
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            String answer = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw new StreamLineException(StreamLineException.ERROR_INTERNAL_ERROR,
                        "HTTP " + status + " from " + url, answer);
            }
            return answer;
        } catch (IOException | RuntimeException e) {
            throw new StreamLineException(e);
        }
    }

    /**
     * Calls a JSON-RPC 2.0 method and gives its result, read with the type hints (paths from the response
     * root, e.g. ".result[]"). An error response is a StreamLineException with its code, message and data.
     */
    public static Object sendJsonRpcMessage(String url, String method, List params, Map<String, Class> typeHints)
            throws StreamLineException {
        JsonRpcRequest request = new JsonRpcRequest(method, params, ids.incrementAndGet());
        String answer = sendMessage(url, JsonServices.toJSON(request));
        Map<String, Object> response = JsonServices.parseJSON(answer, Map.class, typeHints);
        Object error = response.get("error");
        if (error instanceof Map) {
            Map<?, ?> e = (Map<?, ?>) error;
            throw new StreamLineException(e.get("code") instanceof Number ? ((Number) e.get("code")).intValue()
                    : StreamLineException.ERROR_INTERNAL_ERROR, (String) e.get("message"), e.get("data"));
        }
        return response.get("result");
    }
}
