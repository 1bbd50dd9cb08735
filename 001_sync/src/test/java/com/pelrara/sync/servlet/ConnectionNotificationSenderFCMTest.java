package com.pelrara.sync.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelrara.sync.util.Configuration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The FCM sender signs in with the service account of the configured file and posts the message
 * the push code builds to the FCM endpoint of the configuration (here a local HTTP server).
 */
class ConnectionNotificationSenderFCMTest
{
    private static String read(HttpExchange exchange) throws Exception
    {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            in.transferTo(baos);
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange exchange, String json) throws Exception
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Test
    void postsTheDataMessageWithASignedInAccessToken(@TempDir Path dir) throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keyPair = kpg.generateKeyPair();

        List<String> tokenRequests = new ArrayList<String>();
        List<String> sendPaths = new ArrayList<String>();
        List<String> sendAuthorizations = new ArrayList<String>();
        List<String> sendBodies = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            try {
                tokenRequests.add(read(exchange));
                answer(exchange, "{\"access_token\":\"test-access-token\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.createContext("/v1/", exchange -> {
            try {
                sendPaths.add(exchange.getRequestURI().getPath());
                sendAuthorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
                sendBodies.add(read(exchange));
                answer(exchange, "{\"name\":\"projects/demo-project/messages/1\"}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            JSONObject account = new JSONObject();
            account.put("type", "service_account");
            account.put("project_id", "demo-project");
            account.put("client_email", "push@demo-project.example");
            account.put("token_uri", base + "/token");
            account.put("private_key", "-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder().encodeToString(keyPair.getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n");
            Path accountFile = dir.resolve("service-account.json");
            Files.write(accountFile, account.toString().getBytes(StandardCharsets.UTF_8));
            Configuration.NTS_PUSH_FCM_SERVICE_ACCOUNT_INFO_FILE_OVERRIDE.setValue(accountFile.toString());
            Configuration.NTS_PUSH_FCM_SERVER_URL.setValue(base + "/v1/projects/YOUR_FCM_PROJECT_ID/messages:send");

            // the silent data message the push test builds for an FCM device
            NTSServletResponseSerializable sRes = new NTSServletResponseSerializable();
            sRes.pushMsgType = 4;
            sRes.body = new byte[] { 1, 2, 3, (byte) 0xFF };
            sRes.setManufacturerCustomField("CLIENTUUID", "uuid-1");

            ConnectionNotificationSenderFCM sender = ConnectionNotificationSenderFCM.getInstance();
            assertEquals(200, sender.postMessage(sRes, "device-token").status);
            assertEquals(200, sender.postMessage(sRes, "device-token").status);

            // one sign-in for both messages, with an assertion signed by the account's key
            assertEquals(1, tokenRequests.size());
            String assertion = null;
            for (String parameter : tokenRequests.get(0).split("&")) {
                if (parameter.startsWith("assertion=")) {
                    assertion = URLDecoder.decode(parameter.substring("assertion=".length()), "UTF-8");
                }
            }
            assertTrue(tokenRequests.get(0).contains("grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer"));
            String[] jwt = assertion.split("\\.");
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(keyPair.getPublic());
            verifier.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
            assertTrue(verifier.verify(Base64.getUrlDecoder().decode(jwt[2])));
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
            assertEquals("push@demo-project.example", claims.getString("iss"));
            assertEquals(base + "/token", claims.getString("aud"));

            // the project of the account replaces the placeholder; the binary body travels as base64
            assertEquals("/v1/projects/demo-project/messages:send", sendPaths.get(0));
            assertEquals("Bearer test-access-token", sendAuthorizations.get(0));
            JSONObject message = new JSONObject(sendBodies.get(0)).getJSONObject("message");
            assertEquals("device-token", message.getString("token"));
            assertEquals("high", message.getJSONObject("android").getString("priority"));
            JSONObject data = message.getJSONObject("data");
            assertEquals("uuid-1", data.getString("CLIENTUUID"));
            assertArrayEquals(sRes.body, Base64.getDecoder().decode(data.getString("PAYLOAD")));
        } finally {
            server.stop(0);
            Configuration.NTS_PUSH_FCM_SERVICE_ACCOUNT_INFO_FILE_OVERRIDE.setValue(Configuration.NTS_PUSH_FCM_SERVICE_ACCOUNT_INFO_FILE_OVERRIDE.getDefaultValue());
            Configuration.NTS_PUSH_FCM_SERVER_URL.setValue(Configuration.NTS_PUSH_FCM_SERVER_URL.getDefaultValue());
        }
    }
}
