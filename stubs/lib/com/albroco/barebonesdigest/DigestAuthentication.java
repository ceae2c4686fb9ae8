// Stand-in for bare-bones-digest's DigestAuthentication (com.albroco:bare-bones-digest, not served here): answers an RFC 2617 digest challenge.
package com.albroco.barebonesdigest;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers the HTTP digest challenge (RFC 2617) of a 401 response: MD5 or MD5-sess, qop "auth" or "auth-int" (or
 * none, RFC 2069), with a fresh client nonce and a nonce count that goes up with each request on the same nonce.
 */
public final class DigestAuthentication {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String realm;
    private final String nonce;
    private final String opaque;
    private final String algorithm;
    private final String qop;
    private String username;
    private String password;
    private int nonceCount;

    private DigestAuthentication(Map<String, String> challenge) {
        this.realm = challenge.get("realm");
        this.nonce = challenge.get("nonce");
        this.opaque = challenge.get("opaque");
        String alg = challenge.get("algorithm");
        this.algorithm = alg == null ? "MD5" : alg;
        this.qop = chooseQop(challenge.get("qop"));
    }

    /** Reads the digest challenge from the WWW-Authenticate headers of the connection's (401) response. */
    public static DigestAuthentication fromResponse(HttpURLConnection connection) {
        List<String> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase("WWW-Authenticate") && e.getValue() != null)
                headers.addAll(e.getValue());
        }
        for (String header : headers) {
            for (String challenge : splitChallenges(header)) {
                Map<String, String> params = parseDigestChallenge(challenge);
                if (params == null || params.get("nonce") == null)
                    continue;
                String alg = params.get("algorithm");
                if (alg != null && !alg.equalsIgnoreCase("MD5") && !alg.equalsIgnoreCase("MD5-sess"))
                    continue;
                String qop = params.get("qop");
                if (qop != null && chooseQop(qop) == null)
                    continue;
                return new DigestAuthentication(params);
            }
        }
        throw new IllegalArgumentException("No supported digest challenge in response");
    }

    public DigestAuthentication username(String username) {
        this.username = username;
        return this;
    }

    public DigestAuthentication password(String password) {
        this.password = password;
        return this;
    }

    /** The value of the Authorization header for a request with this method, request-URI and body. */
    public synchronized String getAuthorizationForRequest(String requestMethod, String digestUri, byte[] entityBody) {
        if (username == null || password == null)
            throw new IllegalStateException("Username and password must be set");
        nonceCount++;
        String nc = String.format(Locale.ROOT, "%08x", nonceCount);
        String cnonce = randomHex(16);

        String ha1 = md5(username + ":" + realm + ":" + password);
        if (algorithm.equalsIgnoreCase("MD5-sess"))
            ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
        String ha2;
        if ("auth-int".equals(qop))
            ha2 = md5(requestMethod + ":" + digestUri + ":" + md5(entityBody == null ? new byte[0] : entityBody));
        else
            ha2 = md5(requestMethod + ":" + digestUri);
        String response;
        if (qop == null)
            response = md5(ha1 + ":" + nonce + ":" + ha2);
        else
            response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);

        StringBuilder sb = new StringBuilder("Digest ");
        sb.append("username=").append(quote(username));
        sb.append(", realm=").append(quote(realm == null ? "" : realm));
        sb.append(", nonce=").append(quote(nonce));
        sb.append(", uri=").append(quote(digestUri));
        sb.append(", response=").append(quote(response));
        sb.append(", algorithm=").append(algorithm);
        if (opaque != null)
            sb.append(", opaque=").append(quote(opaque));
        if (qop != null)
            sb.append(", qop=").append(qop).append(", nc=").append(nc).append(", cnonce=").append(quote(cnonce));
        return sb.toString();
    }

    private static String chooseQop(String qopOptions) {
        if (qopOptions == null)
            return null;
        boolean authInt = false;
        for (String option : qopOptions.split(",")) {
            String o = option.trim();
            if (o.equalsIgnoreCase("auth"))
                return "auth";
            if (o.equalsIgnoreCase("auth-int"))
                authInt = true;
        }
        return authInt ? "auth-int" : null;
    }

    /** Splits a header that may hold several challenges ("Basic realm=..., Digest realm=...") into single ones. */
    private static List<String> splitChallenges(String header) {
        List<String> result = new ArrayList<>();
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            if (c == '"' && (i == 0 || header.charAt(i - 1) != '\\'))
                quoted = !quoted;
            else if (c == ',' && !quoted) {
                // A new challenge starts where a token is followed by a space and no '=' comes before the next ','
                int j = i + 1;
                while (j < header.length() && header.charAt(j) == ' ')
                    j++;
                int k = j;
                while (k < header.length() && isTokenChar(header.charAt(k)))
                    k++;
                if (k > j && k < header.length() && header.charAt(k) == ' ') {
                    result.add(header.substring(start, i).trim());
                    start = j;
                }
            }
        }
        result.add(header.substring(start).trim());
        return result;
    }

    private static Map<String, String> parseDigestChallenge(String challenge) {
        int sp = challenge.indexOf(' ');
        if (sp < 0 || !challenge.substring(0, sp).equalsIgnoreCase("Digest"))
            return null;
        Map<String, String> params = new LinkedHashMap<>();
        String s = challenge.substring(sp + 1);
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == ','))
                i++;
            int nameStart = i;
            while (i < s.length() && s.charAt(i) != '=' && s.charAt(i) != ',')
                i++;
            if (i >= s.length() || s.charAt(i) != '=') {
                i++;
                continue;
            }
            String name = s.substring(nameStart, i).trim().toLowerCase(Locale.ROOT);
            i++;
            while (i < s.length() && s.charAt(i) == ' ')
                i++;
            StringBuilder value = new StringBuilder();
            if (i < s.length() && s.charAt(i) == '"') {
                i++;
                while (i < s.length() && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < s.length())
                        i++;
                    value.append(s.charAt(i));
                    i++;
                }
                i++;
            } else {
                while (i < s.length() && s.charAt(i) != ',')
                    value.append(s.charAt(i++));
            }
            params.put(name, value.toString().trim());
        }
        return params;
    }

    private static boolean isTokenChar(char c) {
        return c > 32 && c < 127 && "()<>@,;:\\\"/[]?={}".indexOf(c) < 0;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }
}
