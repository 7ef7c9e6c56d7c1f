/*
 * Builds one chat request for the chosen provider, posts it synchronously and pulls the reply text
 * out of that provider's JSON shape. send first fills a Gson body and a request builder in a
 * per-provider branch. A shared tail then posts the request, parses the body and turns any non-2xx
 * status into an IOException carrying the vendor's error text. Finally it walks the provider's
 * response shape down to the first text. The helpers only shape URLs and JSON pieces, and the
 * static HttpClient is the one object every call shares.
 */
package net.pelleto.tutlaccseditor.client.ai;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Sends one chat request to an AI vendor in its own wire format and returns the reply text. Runs
 * on the panel's worker thread and blocks until the whole reply is in. A vendor's base address can
 * be pointed elsewhere with the system property {@code tutlaccseditor.ai.<slug>.base}.
 */
@Environment(EnvType.CLIENT)
public final class AIClient {

    /**
     * One client serves every call; its 15 s limit covers only opening the connection, while each
     * request gets its own longer limit from REQUEST_TIMEOUT.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();
    /**
     * Covers the whole exchange, so a slow model may run for up to two minutes before HTTP.send
     * throws.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(120);
    /**
     * Sent only in the CLAUDE body, as max_tokens; the other branches set no reply length.
     */
    private static final int MAX_TOKENS = 4096;

    private AIClient() {}

    /**
     * For OLLAMA {@code key} is the panel's BASE URL field; for the others it is the API key, used
     * for this request only. Every failure is thrown with a message the panel can show.
     */
    public static String send(AIProvider p, String model, String key, String system,
                              List<AIMessage> history) throws Exception {
        JsonObject body = new JsonObject();
        JsonArray messages = new JsonArray();
        HttpRequest.Builder req;
        // Each branch must leave req assigned. History keeps the order it was given in. The system
        // text travels as a body field (CLAUDE), as a leading "system" message (OPENAI and
        // default) or as systemInstruction (GEMINI).
        switch (p) {
            case CLAUDE -> {
                body.addProperty("model", model);
                body.addProperty("max_tokens", MAX_TOKENS);
                body.addProperty("system", system);
                for (AIMessage m : history) messages.add(message(role(m, "assistant"), m.content()));
                body.add("messages", messages);
                req = request(base(p, "https://api.anthropic.com") + "/v1/messages")
                        .header("x-api-key", key)
                        .header("anthropic-version", "2023-06-01");
            }
            case OPENAI -> {
                body.addProperty("model", model);
                messages.add(message("system", system));
                for (AIMessage m : history) messages.add(message(role(m, "assistant"), m.content()));
                body.add("messages", messages);
                req = request(base(p, "https://api.openai.com") + "/v1/chat/completions")
                        .header("Authorization", "Bearer " + key);
            }
            case GEMINI -> {
                JsonObject sys = new JsonObject();
                sys.add("parts", parts(system));
                body.add("systemInstruction", sys);
                for (AIMessage m : history) {
                    JsonObject c = new JsonObject();
                    c.addProperty("role", role(m, "model"));
                    c.add("parts", parts(m.content()));
                    messages.add(c);
                }
                body.add("contents", messages);
                // The model name goes into the path rather than the body, so model m-1 yields
                // /v1beta/models/m-1:generateContent.
                req = request(base(p, "https://generativelanguage.googleapis.com")
                        + "/v1beta/models/" + model + ":generateContent")
                        .header("x-goog-api-key", key);
            }
            // Reached by OLLAMA. Setting stream to false asks for one JSON object, which the
            // single parse below needs.
            default -> {
                body.addProperty("model", model);
                body.addProperty("stream", false);
                messages.add(message("system", system));
                for (AIMessage m : history) messages.add(message(role(m, "assistant"), m.content()));
                body.add("messages", messages);
                // A non-blank key is taken as the server address and wins over the system
                // property; a null or blank key falls back to base(), which uses the property or
                // the built-in local default. Spaces around the key are trimmed, then one trailing
                // slash, before /api/chat is added.
                String url = key == null || key.isBlank() ? base(p, "http://localhost:11434") : key.trim();
                req = request(trimSlash(url) + "/api/chat");
            }
        }

        HttpRequest request = req.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> res;
        try {
            res = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // A refused connection often carries no message, so the address and cause are named.
            throw new IOException(p.slug + ": request to " + request.uri() + " failed: " + e, e);
        }
        // Parsed before the status check so error bodies can be read too. A body that is not JSON
        // leaves json null, and errorMessage then falls back to the raw text.
        JsonElement json;
        try {
            json = JsonParser.parseString(res.body());
        } catch (RuntimeException e) {
            json = null;
        }
        // Integer division groups statuses by hundreds: 200 and 204 give 2 and pass, while 401
        // gives 4 and throws with the vendor's message.
        if (res.statusCode() / 100 != 2) {
            throw new IOException(p.slug + " error " + res.statusCode() + ": " + errorMessage(json, res.body()));
        }
        // A null json, a missing field or an empty array all end in a RuntimeException here, which
        // is reported as a reply without text.
        try {
            JsonObject o = json.getAsJsonObject();
            return switch (p) {
                // Only the first content block, choice, candidate or part is read; any later ones
                // are dropped.
                case CLAUDE -> o.getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString();
                case OPENAI -> o.getAsJsonArray("choices").get(0).getAsJsonObject()
                        .getAsJsonObject("message").get("content").getAsString();
                case GEMINI -> o.getAsJsonArray("candidates").get(0).getAsJsonObject()
                        .getAsJsonObject("content").getAsJsonArray("parts").get(0).getAsJsonObject()
                        .get("text").getAsString();
                case OLLAMA -> o.getAsJsonObject("message").get("content").getAsString();
            };
        } catch (RuntimeException e) {
            throw new IOException(p.slug + " sent a reply without text", e);
        }
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json");
    }

    private static String base(AIProvider p, String vendorDefault) {
        return trimSlash(System.getProperty("tutlaccseditor.ai." + p.slug + ".base", vendorDefault));
    }

    /**
     * Drops one trailing slash only, so x/ becomes x but x// keeps one slash.
     */
    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Every role other than USER maps to the vendor's assistant name: "assistant" in most
     * branches, "model" for GEMINI.
     */
    private static String role(AIMessage m, String assistantRole) {
        return m.role() == AIMessage.Role.USER ? "user" : assistantRole;
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }

    /**
     * Wraps text as a one-element array, [{"text":…}], which GEMINI uses both for the system
     * instruction and for each turn.
     */
    private static JsonArray parts(String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonArray a = new JsonArray();
        a.add(part);
        return a;
    }

    /** The vendor's error text: {"error":{"message":…}} or {"error":"…"}, else the raw body. */
    private static String errorMessage(JsonElement json, String raw) {
        if (json != null && json.isJsonObject() && json.getAsJsonObject().has("error")) {
            JsonElement err = json.getAsJsonObject().get("error");
            if (err.isJsonPrimitive()) return err.getAsString();
            if (err.isJsonObject() && err.getAsJsonObject().has("message")) {
                return err.getAsJsonObject().get("message").getAsString();
            }
        }
        return raw;
    }
}
