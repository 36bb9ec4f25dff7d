// Stand-in for NeoForge's RegisterGuiLayersEvent: mod-bus event adding HUD layers (by unique id) on top of the others.
package net.neoforged.neoforge.client.event;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    private final LayeredDraw layers;
    private final Set<ResourceLocation> ids = new HashSet<>();

    /** Stand-in constructor: layers go into the given draw (the host passes Minecraft's guiLayers). */
    public RegisterGuiLayersEvent(LayeredDraw layers) {
        this.layers = layers;
    }

    /** Throws IllegalArgumentException when a layer with this id is already registered, as the game does. */
    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        if (!ids.add(id)) throw new IllegalArgumentException("Layer already registered: " + id);
        layers.add(layer);
    }
}
