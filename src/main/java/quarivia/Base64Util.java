/*
 * Base64-encodes text after turning it into UTF-8 bytes; the Basic proxy credentials are built
 * with it.
 */
package quarivia;

import java.util.Base64;

public class Base64Util {

    /** Base64 of the text's UTF-8 bytes. */
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(ConfigStore.encodeString(text));
    }
}
