/*
 * Runs RegistrationIntentService once with a push token in its intent and checks the request it
 * makes. The request is a POST of the token and the stored device id to the registration URL, with
 * the stored login token in the X-Login-Token header. The test also checks that the push token is
 * then stored. The static registerUrl is pointed at a local HttpServer before each test and reset
 * to Constants.REGISTER_URL after it, so code run later gets the normal value.
 */
package me.twig.twigme.gcm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import me.twig.twigme.api.Constants;
import me.twig.twigme.util.StoredData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    private HttpServer server;
    /** "METHOD path token body" of each request the server got. */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the real port is read back after start to build
        // the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                synchronized (requests) {
                    // The header value is null when the request lacks it, which would show as the
                    // text null in the recorded line.
                    requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                            + exchange.getRequestHeaders().getFirst("X-Login-Token") + " "
                            + new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                }
                // The reply is always a success body, so only the accepted path is covered.
                byte[] reply = "{\"error\":false,\"message\":\"Registered\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
        RegistrationIntentService.registerUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v17/user/apptoken";
    }

    @After
    public void stopServer() {
        server.stop(0);
        RegistrationIntentService.registerUrl = Constants.REGISTER_URL;
    }

    @Test
    public void newPushTokenIsKeptAndRegisteredWithTheLogin() {
        Context context = RuntimeEnvironment.getApplication();
        StoredData.set(context, StoredData.ULOGINTOKEN, "login-1");
        StoredData.set(context, StoredData.DEVICEID, "dev-1");
        Intent intent = new Intent(context, RegistrationIntentService.class).putExtra("token", "push-7");
        // handleIntent runs the service's work on the test thread, so the request has been made
        // and recorded by the time it returns, with no polling.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();

        assertEquals("POST /v17/user/apptoken login-1 {\"token\":\"push-7\",\"deviceId\":\"dev-1\"}", requests.get(0));
        // The new push token is expected under APPTOKENGCM once registration is done.
        assertEquals("push-7", StoredData.get(context, StoredData.APPTOKENGCM));
    }
}
