package com.example.generichenshin.client;

import com.example.generichenshin.config.HenshinConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The mod's config screen, opened from the mod list. It offers the one setting HenshinConfig lets
 * a caller change, the form-lock removal, which is written to settings.json as soon as it is
 * toggled.
 */
public final class GenericHenshinConfigScreen extends Screen {
    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;

    private final Screen parent;

    private GenericHenshinConfigScreen(Screen parent) {
        super(Component.translatable("gui.generic_henshin.config.title"));
        this.parent = parent;
    }

    /**
     * The constructor is private, so screens are made only through this method.
     */
    public static Screen create(Screen parent) {
        return new GenericHenshinConfigScreen(parent);
    }

    @Override
    protected void init() {
        // Centred horizontally. On a 400-wide screen, x = 200 - 100 = 100.
        int x = this.width / 2 - BUTTON_WIDTH / 2;
        int y = this.height / 4;
        // The label is rebuilt from the setting after each toggle, so it always shows the stored
        // state.
        addRenderableWidget(Button.builder(removeFormLockLabel(), button -> {
            HenshinConfig.setRemoveFormLockEnabled(!HenshinConfig.isRemoveFormLockEnabled());
            button.setMessage(removeFormLockLabel());
        }).bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        // Placed two button heights down, leaving a 20-pixel gap below the toggle.
        addRenderableWidget(Button.builder(Component.translatable("gui.generic_henshin.config.done"),
                button -> onClose()).bounds(x, y + 2 * BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }

    /** Escape and the Done button both go back to the screen that opened this one. */
    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    private static Component removeFormLockLabel() {
        return Component.translatable(HenshinConfig.isRemoveFormLockEnabled()
                ? "gui.generic_henshin.config.remove_form_lock.on"
                : "gui.generic_henshin.config.remove_form_lock.off");
    }
}
