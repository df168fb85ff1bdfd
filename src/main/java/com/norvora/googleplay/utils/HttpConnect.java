/*
 * Sends one blocking GET to the URL given through setUrl and returns the body as a string. It uses
 * commons-httpclient 3, with either the shared client or a new one from HttpClinetFactory. setUrl
 * must be called first, and any status other than 200 becomes an IOException carrying the status
 * and the URL.
 */
package com.norvora.googleplay.utils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

import java.io.IOException;

/**
 * 基於HttpClinetFactory的GET請求
 */
public class HttpConnect {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 發出GET請求並返回響應內容
     *
     * @param connectTimeout 連接超時（毫秒）
     * @param readTimeout    讀取超時（毫秒）
     * @param shared         true用共享的HttpClient，false新建一個
     * @return 響應內容
     * @throws IOException 請求失敗或響應碼不是200
     */
    public String getResponseAsString(int connectTimeout, int readTimeout, boolean shared) throws IOException {
        HttpClient client = shared ? HttpClinetFactory.getHttpClient() : HttpClinetFactory.createHttpClient();
        // The connect timeout is set on the client's connection manager parameters, while the read
        // timeout applies to this request only.
        client.getHttpConnectionManager().getParams().setConnectionTimeout(connectTimeout);
        GetMethod get = new GetMethod(url);
        get.getParams().setSoTimeout(readTimeout);
        try {
            int status = client.executeMethod(get);
            if (status != HttpStatus.SC_OK) {
                throw new IOException("HTTP " + status + ": " + url);
            }
            return get.getResponseBodyAsString();
        } finally {
            // Releasing in finally returns the connection even when the status check throws; by
            // then the body has already been read into a string.
            get.releaseConnection();
        }
    }
}
