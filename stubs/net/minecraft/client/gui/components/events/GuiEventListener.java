// Stand-in for Minecraft's screen element that takes mouse input and focus.
package net.minecraft.client.gui.components.events;

import java.util.List;

public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();

    /**
     * The click goes to the first child that takes it, which then holds the focus instead of the one
     * focused before. Returns the child that took it, or null.
     */
    static GuiEventListener clickFirst(List<? extends GuiEventListener> children, GuiEventListener focused,
            double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                if (focused != null && focused != child) {
                    focused.setFocused(false);
                }
                child.setFocused(true);
                return child;
            }
        }
        return null;
    }
}
