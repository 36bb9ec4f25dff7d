// Stand-in for the champion mod's main class: turns whitelisted mobs that join a level into champions and dresses them from its armour and weapon lists.
package mobchampions;

import mobchampions.attachments.MobChampionDataAttachment;
import mobchampions.config.ConfigHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * The host constructs this with the mod event bus; it writes the default config file when there is
 * none. A champion wears every armour-list item whose id ends in _helmet, _chestplate, _leggings or
 * _boots in that slot, and holds one weapon-list item; ids that name no item are skipped.
 */
@Mod(MobChampions.MOD_ID)
public class MobChampions {
    public static final String MOD_ID = "mobchampions";

    public MobChampions(IEventBus modEventBus) {
        ConfigHandler.register();
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, MobChampions::onEntityJoinLevel);
    }

    private static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) return;
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (type == null || !ConfigHandler.common().whitelist().contains(type.toString())) return;
        if (MobChampionDataAttachment.getData(mob).isPresent()) return;
        Random random = MobChampionDataAttachment.makeChampion(mob).getRandom();
        for (String id : ConfigHandler.common().armorList()) {
            EquipmentSlot slot = id.endsWith("_helmet") ? EquipmentSlot.HEAD
                    : id.endsWith("_chestplate") ? EquipmentSlot.CHEST
                    : id.endsWith("_leggings") ? EquipmentSlot.LEGS
                    : id.endsWith("_boots") ? EquipmentSlot.FEET : null;
            Item item = item(id);
            if (slot != null && item != null) mob.setItemSlot(slot, new ItemStack(item));
        }
        List<Item> weapons = new ArrayList<>();
        for (String id : ConfigHandler.common().weaponList()) {
            Item item = item(id);
            if (item != null) weapons.add(item);
        }
        if (!weapons.isEmpty()) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(weapons.get(random.nextInt(weapons.size()))));
        }
    }

    private static Item item(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        Item item = key == null ? null : BuiltInRegistries.ITEM.get(key);
        return item == null || item == Items.AIR ? null : item;
    }
}
