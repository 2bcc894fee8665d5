// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: only what Zenbeto calls, written from its callers.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.input.KeyEvent;

public class InputConstants {
    public enum Type { KEYBOARD, MOUSE }

    /** A key or mouse button; keys are SDL/USB-HID scancodes. */
    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The form KeyMapping.saveString writes and getKey(String) reads, e.g. "keyboard.14". */
        public String getName() {
            // Gives names like "keyboard.14", unlike Minecraft, whose key names read like
            // "key.keyboard.a".
            return type.name().toLowerCase() + "." + value;
        }
    }

    /** Host: keyboard scancodes held down now. */
    public static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    /** Host: key names the play console and key labels use, by scancode. */
    public static final Map<Integer, String> NAMES = new TreeMap<>();

    static {
        for (int i = 0; i < 26; i++) NAMES.put(4 + i, String.valueOf((char) ('a' + i)));
        for (int i = 1; i <= 9; i++) NAMES.put(29 + i, String.valueOf(i));
        NAMES.put(39, "0");
        NAMES.put(40, "enter");
        NAMES.put(41, "escape");
        NAMES.put(42, "backspace");
        NAMES.put(43, "tab");
        NAMES.put(44, "space");
        for (int i = 1; i <= 12; i++) NAMES.put(57 + i, "f" + i);
        NAMES.put(76, "delete");
        NAMES.put(79, "right");
        NAMES.put(80, "left");
        NAMES.put(81, "down");
        NAMES.put(82, "up");
        NAMES.put(88, "keypad enter");
        NAMES.put(225, "shift");
        NAMES.put(229, "right shift");
    }

    /** Host: the scancode of a console key name or number, -1 when unknown. */
    public static int code(String name) {
        if (name.matches("\\d+")) return Integer.parseInt(name);
        for (Map.Entry<Integer, String> e : NAMES.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
        }
        return -1;
    }

    /**
     * Reads the host-filled HELD set of scancodes, whereas Minecraft asks GLFW and uses GLFW key
     * codes.
     */
    public static boolean isKeyDown(int key) {
        return HELD.contains(key);
    }

    public static Key getKey(KeyEvent event) {
        return new Key(Type.KEYBOARD, event.key());
    }

    /** Reads what Key.getName gives; throws IllegalArgumentException on anything else. */
    public static Key getKey(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) throw new IllegalArgumentException("Bad key: " + name);
        return new Key(Type.valueOf(name.substring(0, dot).toUpperCase()),
                Integer.parseInt(name.substring(dot + 1)));
    }
}
