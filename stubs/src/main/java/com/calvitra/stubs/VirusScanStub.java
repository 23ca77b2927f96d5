/*
 * Reads the whole body as ISO-8859-1, which maps each byte to one char, so the EICAR match works
 * on any binary upload; other methods get 405.
 */
package com.calvitra.stubs;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the virus scanner that VirusScanService sends uploaded files to: POST
 * {prefix}/scan with the file's bytes answers {"infected", "signature", "bytes"}; a file holding
 * the EICAR anti-virus test string is reported infected.
 */
final class VirusScanStub {

    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private VirusScanStub() {
    }

    static void register(final HttpServer server, final String prefix) {
        server.createContext(prefix + "/scan", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                Http.json(exchange, 405, Map.of("error", "POST the file to scan"));
                return;
            }
            final byte[] body = exchange.getRequestBody().readAllBytes();
            final boolean infected = new String(body, StandardCharsets.ISO_8859_1).contains(EICAR);
            final Map<String, Object> verdict = new LinkedHashMap<>();
            verdict.put("infected", infected);
            verdict.put("signature", infected ? "Eicar-Test-Signature" : null);
            verdict.put("bytes", body.length);
            Http.json(exchange, 200, verdict);
        });
    }
}
