/*
 * Starts two servers from Main in a static initializer, one plain HTTP and one TLS, on ports the
 * OS chooses. This happens before any Spring context exists. The TLS port then goes into the
 * analysis endpoint property through @DynamicPropertySource. Subclasses call openAiEndpoint for
 * the HTTP endpoint and freePort for an address with no listener.
 */
package com.calvitra;

import com.calvitra.stubs.Main;

import java.io.IOException;
import java.net.ServerSocket;

import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Base of the tests that reach the LLM stand-in of stubs/ (started once in the test JVM, HTTP for
 * OpenAI, HTTPS for Azure OpenAI, whose certificate the test JVM trusts, see the pom); the analysis
 * LLM is pointed at it.
 */
public abstract class LlmStandIn {

    protected static final int HTTP_PORT;
    protected static final int TLS_PORT;

    static {
        try {
            // Port 0 makes the OS pick a free port, and the real port is read back from the bound
            // address. The static initializer runs once per JVM, so all subclasses share these two
            // servers.
            HTTP_PORT = Main.start(0).getAddress().getPort();
            TLS_PORT = Main.startTls(0).getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void analysisLlm(DynamicPropertyRegistry registry) {
        registry.add("vt.llm.analysis.azure-openai.endpoint", () -> "https://127.0.0.1:" + TLS_PORT + "/llm");
    }

    protected static String openAiEndpoint() {
        return "http://127.0.0.1:" + HTTP_PORT + "/llm";
    }

    /** A port nothing listens on. */
    protected static int freePort() {
        // The socket is closed when the try block ends. The port is then free but not reserved, so
        // something else could bind it before a test uses it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
