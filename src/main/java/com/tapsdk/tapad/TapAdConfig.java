package com.tapsdk.tapad;

/**
 * What the library needs to ask for ads.
 */
public class TapAdConfig {
    /**
     * The ad server's base URL, such as http://127.0.0.1:8080; its paths are appended to it.
     */
    public String baseUrl;

    public TapAdConfig(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
