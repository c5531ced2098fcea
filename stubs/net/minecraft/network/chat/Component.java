// Stand-in for Minecraft's chat component: literal or translated text with appended parts.
package net.minecraft.network.chat;

public interface Component {
    /** The text as the player reads it, translated through the loaded language files. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
