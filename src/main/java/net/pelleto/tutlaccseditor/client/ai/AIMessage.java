package net.pelleto.tutlaccseditor.client.ai;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One chat turn: who said it and what was said. */
@Environment(EnvType.CLIENT)
public record AIMessage(Role role, String content) {

    @Environment(EnvType.CLIENT)
    public enum Role {
        /**
         * There are only two roles, so no system turn can be stored as a message.
         */
        USER,
        ASSISTANT
    }
}
