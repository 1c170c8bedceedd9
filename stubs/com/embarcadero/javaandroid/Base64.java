// Stand-in for the DataSnap client's Base64 helper (not served): UTF-8 text to Base64 text.
package com.embarcadero.javaandroid;

import java.nio.charset.StandardCharsets;

public class Base64 {
    public static String encode(String texto) {
        return java.util.Base64.getEncoder().encodeToString(texto.getBytes(StandardCharsets.UTF_8));
    }
}
