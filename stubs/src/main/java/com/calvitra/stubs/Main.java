package com.calvitra.stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Starts the stand-ins for the program's outside systems on 127.0.0.1 (README, "Stand-ins").
 * Plain HTTP stand-ins share one server on port 8091 (or the first argument), one path prefix each;
 * the HTTPS ones share one server on the next port (or the second argument), whose self-signed
 * certificate is kept in Http.TLS_KEYSTORE.
 */
public final class Main {

    private Main() {
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        final int tlsPort = args.length > 1 ? Integer.parseInt(args[1]) : port + 1;
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        IntercomStub.register(http, "/intercom");
        LlmStub.register(http, "/llm");
        http.start();
        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(Http.selfSignedTls()));
        LlmStub.register(https, "/llm");
        https.start();
        System.out.println("Stand-ins listening on http://127.0.0.1:" + port + " and https://127.0.0.1:" + tlsPort
                + " (certificate in " + Http.TLS_KEYSTORE + ")");
    }
}
