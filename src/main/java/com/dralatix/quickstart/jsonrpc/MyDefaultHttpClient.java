package com.dralatix.quickstart.jsonrpc;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public class MyDefaultHttpClient {

    // 180000 ms, 3 minutes, for connecting and for reading, as WebService waits
    private static final int TIMEOUT = 180000;

    /**
     * A client that leaves Content-Encoding to the caller: a gzip body comes as it was sent. It
     * speaks plain http only: Android's own old org.apache.http.conn.ssl classes keep httpclient's
     * SSL socket factory from loading.
     */
    public static HttpClient getMyDefaultHttpClient() {
        return HttpClientBuilder.create()
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                .disableContentCompression()
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build())
                .build();
    }
}
