// Stand-in for Minecraft's screen element that takes mouse input and focus.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
