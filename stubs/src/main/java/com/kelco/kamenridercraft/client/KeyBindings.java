// Stand-in for the rider mod's key bindings: the two ability keys, registered on the client.
package com.kelco.kamenridercraft.client;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

public class KeyBindings {
    public static final String CATEGORY = "key.categories.kamenridercraft";
    public static final KeyBindings INSTANCE = new KeyBindings();

    public final KeyMapping AbilityKeyOne = new KeyMapping("key.kamenridercraft.ability_one", GLFW.GLFW_KEY_Z, CATEGORY);
    public final KeyMapping AbilityKeyTwo = new KeyMapping("key.kamenridercraft.ability_two", GLFW.GLFW_KEY_X, CATEGORY);

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(INSTANCE.AbilityKeyOne);
        event.register(INSTANCE.AbilityKeyTwo);
    }
}
