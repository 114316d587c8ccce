package ca.zendarel.lib;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/*
 * Reads what a web API answers.
 */
public class API {

    /*
     * Returns the body that the URL answers
     */
    public static String readJsonFromUrl(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

}
