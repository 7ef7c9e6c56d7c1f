package net.pelleto.tutlaccseditor.client.ai;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The AI vendors the chat panel can talk to, each with a default model. */
@Environment(EnvType.CLIENT)
public enum AIProvider {

    CLAUDE("claude", "claude-haiku-4-5-20251001"),
    OPENAI("openai", "gpt-4o-mini"),
    GEMINI("gemini", "gemini-2.5-flash"),
    OLLAMA("ollama", "llama3.1:8b");

    /**
     * Short lowercase key, distinct across constants. defaultModel is a vendor model name, kept
     * exactly as written.
     */
    public final String slug;
    public final String defaultModel;

    AIProvider(String slug, String defaultModel) {
        this.slug = slug;
        this.defaultModel = defaultModel;
    }
}
