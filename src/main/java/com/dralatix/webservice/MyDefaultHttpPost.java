/*
 * Builds a plain HTTP POST for the given URL, with no headers set.
 */
package com.dralatix.webservice;

import org.apache.http.client.methods.HttpPost;

public class MyDefaultHttpPost {

    public static HttpPost getMyDefaultHttpPost(String url) {
        return new HttpPost(url);
    }
}
