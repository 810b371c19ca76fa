// Stand-in for the Fusion API, a server that can't be had here. It serves only the action lookup
// that ActionService calls, from a JSON file the user edits. It is not a Spring component and
// lies outside the service's packages, so the service never scans it.
package com.melsalor.fusion.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

/**
 * Answers {@code POST .../service/eta/triggers/{triggerId}/action-lookup} with the actions that the
 * actions file lists under that trigger id, each {@code {{name}}} in their strings filled from the
 * lookup body's field of that name (or {@code {{triggerId}}}). The bearer token must be an HS512 JWT
 * from the issuer {@code fusion-eta}, signed with the base64 {@code ETA_API_SHARED_SECRET}, and not
 * expired; otherwise the answer is 401.
 *
 * <p>Settings: {@code -Dfusion.stub.port} (default 8095) and {@code -Dfusion.stub.actions} (default
 * stubs/actions.json); it listens on loopback only.
 */
public final class FusionApiStandIn {

    private static final Pattern LOOKUP_PATH = Pattern.compile(".*/service/eta/triggers/([^/]+)/action-lookup");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(\\w+)}}");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private FusionApiStandIn() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("fusion.stub.port", "8095"));
        Path actionsFile = Path.of(System.getProperty("fusion.stub.actions", "stubs/actions.json"));
        SecretKey key = Keys.hmacShaKeyFor(Decoders.BASE64.decode(System.getenv("ETA_API_SHARED_SECRET")));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, key, actionsFile);
            } catch (RuntimeException e) {
                System.err.println("Fusion API stand-in: " + e);
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();
        System.out.println("Fusion API stand-in listening on http://127.0.0.1:" + port + ", actions from " + actionsFile);
    }

    private static void handle(HttpExchange exchange, SecretKey key, Path actionsFile) throws IOException {
        Matcher lookup = LOOKUP_PATH.matcher(exchange.getRequestURI().getPath());
        if (!"POST".equals(exchange.getRequestMethod()) || !lookup.matches()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), key)) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String triggerId = lookup.group(1);
        JsonNode lookupBody = MAPPER.readTree(exchange.getRequestBody());
        ObjectNode values = lookupBody.isObject() ? (ObjectNode) lookupBody : MAPPER.createObjectNode();
        values.put("triggerId", triggerId);

        JsonNode actions = MAPPER.readTree(actionsFile.toFile()).path(triggerId);
        ArrayNode answer = MAPPER.createArrayNode();
        actions.forEach(action -> answer.add(render(action.deepCopy(), values)));
        System.out.println("Fusion API stand-in: trigger " + triggerId + " -> " + answer.size() + " action(s)");

        byte[] body = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static boolean authorized(String authorization, SecretKey key) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        try {
            Jwts.parser().verifyWith(key).requireIssuer("fusion-eta").build()
                    .parseSignedClaims(authorization.substring("Bearer ".length()));
            return true;
        } catch (JwtException | IllegalArgumentException e) {
            System.err.println("Fusion API stand-in: rejected token: " + e.getMessage());
            return false;
        }
    }

    /** Fills the placeholders in every string of the node, in place. */
    private static JsonNode render(JsonNode node, JsonNode values) {
        if (node.isTextual()) {
            Matcher placeholder = PLACEHOLDER.matcher(node.textValue());
            return new TextNode(placeholder.replaceAll(match -> Matcher.quoteReplacement(text(values.get(match.group(1))))));
        }
        if (node instanceof ObjectNode object) {
            Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
            fields.forEachRemaining(field -> field.setValue(render(field.getValue(), values)));
        } else if (node instanceof ArrayNode array) {
            for (int i = 0; i < array.size(); i++) {
                array.set(i, render(array.get(i), values));
            }
        }
        return node;
    }

    private static String text(JsonNode value) {
        if (value == null || value.isNull()) {
            return "";
        }
        return value.isValueNode() ? value.asText() : value.toString();
    }
}
