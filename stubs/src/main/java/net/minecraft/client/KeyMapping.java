// Stand-in for Minecraft's net.minecraft.client.KeyMapping: only what Zenbeto calls, written from its callers.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** Host: every key mapping made, in order. */
    public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    public static final class Category {
        public static Category register(Identifier id) {
            return new Category();
        }
    }

    private final String name;
    private InputConstants.Key key;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int code, Category category) {
        this.name = name;
        this.key = new InputConstants.Key(type, code);
        ALL.add(this);
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** Mappings are looked up from ALL on each press, so there is no table to rebuild. */
    public static void resetMapping() {
    }

    public String saveString() {
        return key.getName();
    }

    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key();
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    /** Host: a press counts one click and holds the mapping down until released. */
    public void setDown(boolean down) {
        // Minecraft's setDown only sets the state; here each press also counts a click, which
        // Minecraft does in its separate click(key) call.
        if (down && !this.down) clicks++;
        this.down = down;
    }

    public Component getTranslatedKeyMessage() {
        // Builds plain English text, where Minecraft returns the key's translated display name.
        String n = key.getType() == InputConstants.Type.MOUSE ? "mouse " + (key.getValue() + 1)
                : InputConstants.NAMES.getOrDefault(key.getValue(), "key " + key.getValue());
        return Component.literal(n.length() == 1 ? n.toUpperCase() : n);
    }
}
