package com.calvitra.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Small helpers shared by the stand-ins. */
final class Http {

    static final ObjectMapper JSON = new ObjectMapper();

    private Http() {
    }

    static void send(final HttpExchange exchange, final int status, final String contentType, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(final HttpExchange exchange, final int status, final Object value) throws IOException {
        send(exchange, status, "application/json", JSON.writeValueAsBytes(value));
    }

    static String body(final HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * TLS for the HTTPS stand-ins: a self-signed certificate for 127.0.0.1, made with keytool on
     * first start in the PKCS12 file {@link #TLS_KEYSTORE} (password {@link #TLS_PASSWORD}), which
     * the program's start command names as its trust store.
     */
    static final Path TLS_KEYSTORE = Path.of(System.getProperty("stubs.tls.keystore",
            Path.of(System.getProperty("java.io.tmpdir"), "calvitra-stubs-tls.p12").toString()));
    static final String TLS_PASSWORD = "changeit";

    static SSLContext selfSignedTls() throws IOException {
        try {
            synchronized (Http.class) {
                if (!Files.exists(TLS_KEYSTORE)) {
                    final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                            "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                            "-keystore", TLS_KEYSTORE.toString(), "-storepass", TLS_PASSWORD, "-keypass", TLS_PASSWORD)
                            .redirectErrorStream(true).start();
                    final String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    if (keytool.waitFor() != 0) {
                        throw new IOException("keytool failed: " + output);
                    }
                }
            }
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(TLS_KEYSTORE)) {
                keyStore.load(in, TLS_PASSWORD.toCharArray());
            }
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, TLS_PASSWORD.toCharArray());
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("Cannot set up TLS for the stand-ins", e);
        }
    }
}
