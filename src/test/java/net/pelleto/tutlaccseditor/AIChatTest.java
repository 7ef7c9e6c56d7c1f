/*
 * Exercises the AI panel and AIClient against a local AIStandInServer on a free port, with every
 * provider's base property pointed at it. Setup opens the editor, clicks the header AI button and
 * reads the panel's bounds; the helpers turn these into click positions for the input box, the
 * send button and the provider row. Tests check what the panel stores in history, error and
 * applyBtns. They also check the path and body the server last received, and the script text after
 * a reply is applied.
 */
package net.pelleto.tutlaccseditor;

import static net.pelleto.tutlaccseditor.EditorHarness.MC;
import static net.pelleto.tutlaccseditor.EditorHarness.get;
import static net.pelleto.tutlaccseditor.EditorHarness.getInt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import host.AIStandInServer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.pelleto.tutlaccseditor.client.ai.AIClient;
import net.pelleto.tutlaccseditor.client.ai.AIMessage;
import net.pelleto.tutlaccseditor.client.ai.AIProvider;
import net.pelleto.tutlaccseditor.client.ai.SystemPromptBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AIChatTest {
    @TempDir Path dir;
    AIStandInServer server;
    EditorHarness h;
    Object panel;
    int px, py, pw, ph;

    @BeforeEach
    void openWithAiPanel() throws Exception {
        // Port 0 lets the server pick any free port; server.port() is read afterwards for the base
        // URLs.
        server = new AIStandInServer(0);
        // Must be set before any send, since AIClient reads the property on each request. It is
        // set for every provider, so whichever provider the panel starts with reaches this server.
        for (AIProvider p : AIProvider.values()) {
            System.setProperty("tutlaccseditor.ai." + p.slug + ".base", "http://127.0.0.1:" + server.port());
        }
        h = EditorHarness.open(dir);
        h.click(getInt(h.screen, "hbAiX") + 5, 10);
        panel = get(h.screen, "aiPanel");
        px = getInt(panel, "x"); py = getInt(panel, "y"); pw = getInt(panel, "w"); ph = getInt(panel, "h");
    }

    @AfterEach
    void stop() { server.stop(); }

    private void send(String prompt) throws InterruptedException {
        // The input box is the band 44 px above the panel's bottom edge. A click at its middle
        // height focuses it, and a click 14 px in from the right edge sends.
        int inY = py + ph - 44;
        h.click(px + 40, inY + 20);
        h.type(prompt);
        h.click(px + pw - 14, inY + 20);
        // Polls every 25 ms for at most 400 rounds, about 10 s, until the worker clears inflight.
        // It then renders, so the reply's layout exists before any hit test.
        for (int i = 0; i < 400 && (boolean) get(panel, "inflight"); i++) Thread.sleep(25);
        h.render();
    }

    private void chooseOllamaAt(String baseUrl) {
        // Clicks the fourth of four equal columns, each (pw - 16) / 4 wide from px + 6, then the
        // field below, and types the address into it. The /api/chat path asserted later shows the
        // default branch of AIClient was taken.
        h.click(px + 6 + 3 * ((pw - 16) / 4) + 10, py + 40);
        h.click(px + 100, py + 95);
        h.type(baseUrl);
    }

    @Test
    void ollamaReplyAppliesToTheScript() throws Exception {
        String before = EditorHarness.code();
        chooseOllamaAt("http://127.0.0.1:" + server.port());
        send("add a note");
        @SuppressWarnings("unchecked")
        List<AIMessage> history = (List<AIMessage>) get(panel, "history");
        assertEquals(2, history.size());
        assertTrue(history.get(1).content().contains("add a note"));
        List<?> applyBtns = (List<?>) get(panel, "applyBtns");
        // applyBtns fills only once the button is in view, so the list is scrolled down one step
        // per frame, at most 20 times.
        for (int i = 0; i < 20 && applyBtns.isEmpty(); i++) { h.scroll(px + 50, py + 150, -1); h.render(); }
        Object apply = applyBtns.get(0);
        h.click(getInt(apply, "x") + 5, getInt(apply, "y") + 5);
        // Applying the reply replaces the script; here the result is the old script with one
        // comment line on top.
        assertEquals("// add a note\n" + before, EditorHarness.code());
        assertEquals("/api/chat", server.lastRequest.path());
    }

    @Test
    void eachKeyedVendorGetsItsWireFormat() throws Exception {
        List<AIMessage> history = List.of(new AIMessage(AIMessage.Role.USER, "first"),
                new AIMessage(AIMessage.Role.ASSISTANT, "ok"), new AIMessage(AIMessage.Role.USER, "hello"));
        // The prompt ends with the current script in a fenced block. Each reply must hold that
        // script with a comment built from the last user turn, hello, on top.
        String system = "rules\n## CURRENT SCRIPT\n\n```\non tick {\n}\n```\n";
        String[][] expect = {
                {"claude", "/v1/messages"}, {"openai", "/v1/chat/completions"},
                {"gemini", "/v1beta/models/m-1:generateContent"}};
        for (String[] e : expect) {
            AIProvider p = AIProvider.valueOf(e[0].toUpperCase());
            String reply = AIClient.send(p, "m-1", "key-1", system, history);
            assertTrue(reply.contains("```\n// hello\non tick {\n}\n```"), reply);
            AIStandInServer.Request r = server.lastRequest;
            assertEquals(e[1], r.path());
            assertEquals("key-1", r.key());
            String body = r.body().toString();
            assertTrue(body.contains("rules"), body);
            // GEMINI puts no model name in the body, so for it the check looks for the ASSISTANT
            // turn mapped to the "model" role instead.
            assertTrue(p == AIProvider.GEMINI ? body.contains("\"role\":\"model\"") : body.contains("\"model\":\"m-1\""), body);
        }
    }

    @Test
    void refusedClaudeRequestShowsItsError() throws Exception {
        send("hi");
        String error = (String) get(panel, "error");
        // No key is typed, so the server's 401 text must reach error. The same string must also be
        // stored as the last, assistant, history entry.
        assertTrue(error.contains("401") && error.contains("x-api-key header is required"), error);
        @SuppressWarnings("unchecked")
        List<AIMessage> history = (List<AIMessage>) get(panel, "history");
        assertEquals(new AIMessage(AIMessage.Role.ASSISTANT, error), history.get(history.size() - 1));
    }

    @Test
    void systemPromptListsPaletteCommandsAndEndsWithTheScript() {
        // A tick is run first so palette commands such as swing are loaded. The prompt must list
        // each command with its argument placeholders and end with the given script fenced.
        ClientTickEvents.tick(MC);
        String prompt = SystemPromptBuilder.build("def module x");
        assertTrue(prompt.contains("\n  swing arg1 arg2 arg3\n"), prompt);
        assertTrue(prompt.contains("\n  send \"message\"\n"));
        assertTrue(prompt.endsWith("## CURRENT SCRIPT\n\n```\ndef module x\n```\n"));
    }

    @Test
    void hiddenApplyButtonTakesNoClick() throws Exception {
        StringBuilder longScript = new StringBuilder("def module long\non tick {\n");
        for (int i = 0; i < 40; i++) longScript.append("  wait ").append(i).append('\n');
        // Forty wait lines make the reply taller than the panel, so scrolling can move its apply
        // button under the input box.
        EditorHarness.tab().model.setCodeFromExternal(longScript.append("}\n").toString());
        // An empty address makes AIClient fall back to the base property, which setup pointed at
        // the server.
        chooseOllamaAt("");
        send("long one");
        String before = EditorHarness.code();
        int boxY = py + ph - 44 + 6;
        for (int step = 0; step < 40; step++) {
            h.scroll(px + 50, py + 150, -1);
            // After each scroll step, clicks at offsets 2, 9, 16, 23 and 30 inside the input box
            // must not press an apply button hidden behind it, so the code stays unchanged.
            for (int dy = 2; dy < 32; dy += 7) h.click(px + pw - 60, boxY + dy);
            assertEquals(before, EditorHarness.code(), "scroll step " + step);
        }
    }
}
