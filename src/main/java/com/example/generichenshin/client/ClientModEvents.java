/*
 * Holds the six control bindings of the mod as shared KeyMapping instances, each with a
 * translation key and a default GLFW key. ClientRegistration.registerKeyMappings registers these
 * same objects, so they appear in the controls screen.
 */
package com.example.generichenshin.client;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

public final class ClientModEvents {
    /**
     * A translation key for the heading under which all six bindings are grouped in the controls
     * screen.
     */
    public static final String CATEGORY = "key.categories.generic_henshin";

    public static final KeyMapping HENSHIN = new KeyMapping(
            "key.generic_henshin.henshin", GLFW.GLFW_KEY_H, CATEGORY);

    public static final KeyMapping SAVE_WEAPON = new KeyMapping(
            "key.generic_henshin.save_weapon", GLFW.GLFW_KEY_O, CATEGORY);

    public static final KeyMapping NEXT_FORM = new KeyMapping(
            "key.generic_henshin.next_form", GLFW.GLFW_KEY_R, CATEGORY);

    public static final KeyMapping KICK_TOGGLE = new KeyMapping(
            "key.generic_henshin.kick_toggle", GLFW.GLFW_KEY_TAB, CATEGORY);

    public static final KeyMapping PUNCH = new KeyMapping(
            "key.generic_henshin.punch", GLFW.GLFW_KEY_C, CATEGORY);

    public static final KeyMapping KICK = new KeyMapping(
            "key.generic_henshin.kick", GLFW.GLFW_KEY_V, CATEGORY);

    private ClientModEvents() {}
}
