/*
 * Two blocking helpers over HttpURLConnection that return failure values instead of throwing.
 * request sends any method with an optional form-encoded body and returns the status and body
 * text. text does a GET and reads the body up to roughly a byte limit. Both set timeouts and a
 * fixed User-Agent and disconnect in finally. They block, so Android requires calling them off the
 * UI thread.
 */
package com.fenledex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** 轻量 HTTP 工具。 */
public class Http {

    /** 通用请求：返回 [code, body]；失败时返回 ["0", ""]。 */
    public static String[] request(String method, String url, String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(15000);
            c.setRequestMethod(method == null ? "GET" : method.toUpperCase());
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12) YunNuo/1.0");
            c.setRequestProperty("Accept", "*/*");
            // A body is written only when it is non-empty and the method is not GET.
            if (body != null && body.length() > 0 && !"GET".equalsIgnoreCase(method)) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                java.io.OutputStream os = c.getOutputStream();
                os.write(body.getBytes("UTF-8")); os.close();
            }
            int code = c.getResponseCode();
            // Statuses of 400 or more are read from the error stream, which may be null; read then
            // returns "".
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String res = read(in);
            return new String[]{ String.valueOf(code), res == null ? "" : res };
        } catch (Exception e) {
            // Status "0" marks a connection or I/O failure, as distinct from any real HTTP status.
            return new String[]{ "0", "" };
        } finally { if (c != null) c.disconnect(); }
    }

    public static String text(String u, int maxBytes) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12) YunNuo/1.0");
            // Any status other than 200 yields null, the same result as an exception.
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int r;
            while ((r = in.read(buf)) > 0) {
                bos.write(buf, 0, r);
                // The limit is checked after each chunk, so the result can exceed maxBytes by up
                // to one buffer. For example, with maxBytes 10000 and full 8192-byte reads, the
                // loop stops after 16384 bytes.
                if (bos.size() > maxBytes) break;
            }
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    private static String read(InputStream in) {
        if (in == null) return "";
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String ln;
            // readLine strips line terminators and a '\n' is appended per line, so CRLF becomes LF
            // and non-empty text always ends with '\n'.
            while ((ln = br.readLine()) != null) { sb.append(ln); sb.append('\n'); }
            br.close();
            return sb.toString();
        } catch (Exception e) { return ""; }
    }
}
