// Stand-in for the rider mod's attachment types: the running ability's name and tick, and the ability cooldown, kept on every living entity.
package com.kelco.kamenridercraft.attachments;

import com.kelco.kamenridercraft.KamenRiderCraftCore;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * USED_ABILITY is "" when no ability runs; ABILITY_TICK is the number of the next step of the
 * running ability (0 when none runs); ABILITY_COOLDOWN counts down by one per tick.
 */
public final class AttachmentTypes {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, KamenRiderCraftCore.MOD_ID);

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> ABILITY_TICK =
            ATTACHMENT_TYPES.register("ability_tick", () -> AttachmentType.builder(() -> 0).build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> ABILITY_COOLDOWN =
            ATTACHMENT_TYPES.register("ability_cooldown", () -> AttachmentType.builder(() -> 0).build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> USED_ABILITY =
            ATTACHMENT_TYPES.register("used_ability", () -> AttachmentType.builder(() -> "").build());
}
