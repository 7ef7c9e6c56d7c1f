// Stand-in for the AI vendors' chat servers (claude, openai, gemini and ollama) on one port.
// It refuses a request without a key where the vendor needs one, in that vendor's error shape. Its
// reply names the last user message and returns, in one ``` block, the script found under
// "## CURRENT SCRIPT" in the system prompt with that message added as a // comment at its top.
// Run: AIStandInServer [port] (default 11434).
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AIStandInServer {
    /** The last request answered: its path, key header and JSON body. */
    public record Request(String path, String key, JsonObject body) {}

    private final HttpServer server;
    public volatile Request lastRequest;

    public AIStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        AIStandInServer s = new AIStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 11434);
        System.out.println("AI stand-in server on http://127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            send(ex, 400, error("request body is not a JSON object"));
            return;
        }
        String system = null, user = null;
        JsonObject reply = new JsonObject();
        String key;
        if (path.equals("/v1/messages")) {
            key = ex.getRequestHeaders().getFirst("x-api-key");
            // Any non-empty key is accepted on all three keyed paths, while the vendors' servers
            // check the key itself and refuse an unknown one.
            if (key == null || key.isEmpty()) { send(ex, 401, error("x-api-key header is required")); return; }
            system = str(body, "system");
            user = lastUser(body.getAsJsonArray("messages"), "user");
        } else if (path.equals("/v1/chat/completions")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (key.isEmpty()) { send(ex, 401, error("You didn't provide an API key.")); return; }
            system = firstSystem(body.getAsJsonArray("messages"));
            user = lastUser(body.getAsJsonArray("messages"), "user");
        } else if (path.startsWith("/v1beta/models/") && path.endsWith(":generateContent")) {
            key = ex.getRequestHeaders().getFirst("x-goog-api-key");
            if (key == null || key.isEmpty()) { send(ex, 403, error("Method doesn't allow unregistered callers. Please use an API key.")); return; }
            system = partText(body.getAsJsonObject("systemInstruction"));
            JsonArray contents = body.getAsJsonArray("contents");
            for (JsonElement c : contents) {
                if ("user".equals(str(c.getAsJsonObject(), "role"))) user = partText(c.getAsJsonObject());
            }
        } else if (path.equals("/api/chat")) {
            key = null;
            system = firstSystem(body.getAsJsonArray("messages"));
            user = lastUser(body.getAsJsonArray("messages"), "user");
        } else {
            send(ex, 404, error("no such path: " + path));
            return;
        }
        lastRequest = new Request(path, key, body);
        if (user == null) { send(ex, 400, error("no user message")); return; }

        String text = answer(system, user);
        switch (path) {
            case "/v1/messages" -> {
                JsonArray content = new JsonArray();
                JsonObject part = new JsonObject();
                part.addProperty("type", "text");
                part.addProperty("text", text);
                content.add(part);
                reply.add("content", content);
            }
            case "/v1/chat/completions" -> {
                JsonArray choices = new JsonArray();
                JsonObject choice = new JsonObject();
                choice.add("message", message("assistant", text));
                choices.add(choice);
                reply.add("choices", choices);
            }
            // The reply is always one JSON object, whereas Ollama's /api/chat streams
            // newline-delimited chunks unless the request sets stream to false.
            case "/api/chat" -> reply.add("message", message("assistant", text));
            default -> {
                JsonObject part = new JsonObject();
                part.addProperty("text", text);
                JsonArray parts = new JsonArray();
                parts.add(part);
                JsonObject content = new JsonObject();
                content.addProperty("role", "model");
                content.add("parts", parts);
                JsonObject cand = new JsonObject();
                cand.add("content", content);
                JsonArray cands = new JsonArray();
                cands.add(cand);
                reply.add("candidates", cands);
            }
        }
        send(ex, 200, reply);
    }

    /** The reply: names the user's message and returns the current script with it as a comment. */
    static String answer(String system, String user) {
        String script = "";
        int at = system == null ? -1 : system.indexOf("## CURRENT SCRIPT");
        if (at >= 0) {
            int open = system.indexOf("```", at);
            int close = open < 0 ? -1 : system.indexOf("```", open + 3);
            if (close > open) script = system.substring(system.indexOf('\n', open) + 1, close);
        }
        String oneLine = user.replace('\n', ' ');
        return "You asked: \"" + oneLine + "\". Here is the script with it noted:\n```\n// " + oneLine + "\n" + script + "```\n";
    }

    private static String lastUser(JsonArray messages, String role) {
        String last = null;
        if (messages != null) for (JsonElement m : messages) {
            // Only string content counts. The array-of-parts content that the Anthropic and OpenAI
            // APIs accept gives null here, and so the 400 reply.
            if (role.equals(str(m.getAsJsonObject(), "role"))) last = str(m.getAsJsonObject(), "content");
        }
        return last;
    }

    private static String firstSystem(JsonArray messages) {
        if (messages != null) for (JsonElement m : messages) {
            if ("system".equals(str(m.getAsJsonObject(), "role"))) return str(m.getAsJsonObject(), "content");
        }
        return null;
    }

    private static String partText(JsonObject content) {
        if (content == null || !content.has("parts")) return null;
        // Only the first part's text is read, whereas Gemini uses every part of a content.
        return str(content.getAsJsonArray("parts").get(0).getAsJsonObject(), "text");
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : null;
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }

    private static JsonObject error(String message) {
        JsonObject err = new JsonObject();
        // Errors carry only error.message, while the vendors' error bodies hold further fields
        // such as a type or status.
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", err);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }
}
