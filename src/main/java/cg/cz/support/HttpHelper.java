/*
 * Pulls the user name out of an HTTP Basic Authorization header. It decodes the Base64 credentials
 * as UTF-8 and cuts them at the first colon. Null input, other schemes and bad Base64 all give
 * null.
 */
package cg.cz.support;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HttpHelper {

    private static final String BASIC_PREFIX = "Basic ";

    /**
     * z hlavicky "Basic base64(user:password)" vrati user, jinak null
     */
    public static String extractUserNameFromAuthorizationHeader(String authorization) {
        String result = null;
        // The scheme prefix is matched case-insensitively, so "basic " is accepted as well.
        if (authorization != null && authorization.regionMatches(true, 0, BASIC_PREFIX, 0, BASIC_PREFIX.length())) {
            try {
                String credentials = new String(Base64.getDecoder().decode(authorization.substring(BASIC_PREFIX.length()).trim()), StandardCharsets.UTF_8);
                int colon = credentials.indexOf(':');
                // Credentials with no colon are returned whole as the user name.
                result = colon >= 0 ? credentials.substring(0, colon) : credentials;
            } catch (IllegalArgumentException e) {
                // Base64 decoding throws IllegalArgumentException on malformed input, so such a
                // header yields null.
                result = null;
            }
        }
        return result;
    }
}
