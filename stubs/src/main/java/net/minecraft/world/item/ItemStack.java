// Stand-in for Minecraft's ItemStack: item, count, damage and data components (saved: custom_data and damage); only the
// members this mod calls, plus what Inventory, the host and the other stand-ins need.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;

public final class ItemStack implements DataComponentHolder {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

    /** A list of stacks, empty ones included, written with their item id, count, damage and custom data. */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC =
            StreamCodec.of(ItemStack::encodeList, ItemStack::decodeList);

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item other) { return getItem() == other; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public int getMaxStackSize() { return getItem().maxStackSize; }

    // --- data components ---

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // Only components set on this stack are found; the game also falls back to the item's
        // default components, and keeps damage as a component rather than a field.
        return (T) components.get(type);
    }

    @Override
    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets the component (null removes it); returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    // --- durability ---

    public boolean isDamageableItem() { return !isEmpty() && getItem().maxDamage > 0; }

    /**
     * Wears the item by the amount; when it breaks, a player holding it gets {@link PlayerDestroyItemEvent} (for the hands)
     * and the stack loses one item.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem()) return;
        // Unlike the game, there is no Unbreaking roll, no exemption for creative players and no
        // server-only check, so every call adds the full amount.
        damage += amount;
        if (damage < getItem().maxDamage) return;
        ItemStack original = copy();
        damage = 0;
        shrink(1);
        if (entity instanceof Player player && (slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND)) {
            InteractionHand hand = slot == EquipmentSlot.MAINHAND ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            NeoForge.EVENT_BUS.post(new PlayerDestroyItemEvent(player, original, hand));
        }
    }

    // --- misc ---

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.components.putAll(components);
        return copy;
    }

    public String getDescriptionId() { return getItem().getDescriptionId(); }

    /**
     * A custom name component is ignored here; the game shows it instead of the item's name.
     */
    public Component getHoverName() { return Component.translatable(getDescriptionId()); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.damage == b.damage && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || (a.getCount() == b.getCount() && isSameItemSameComponents(a, b));
    }

    // --- saving ---

    /** {id, count, components: {minecraft:custom_data, minecraft:damage}}; an empty stack cannot be saved. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CustomData custom = get(DataComponents.CUSTOM_DATA);
        if (custom != null || damage > 0) {
            CompoundTag saved = new CompoundTag();
            if (custom != null) saved.put("minecraft:custom_data", custom.copyTag());
            if (damage > 0) saved.putInt("minecraft:damage", damage);
            tag.put("components", saved);
        }
        return tag;
    }

    /** Reads what {@link #save} wrote; empty when the tag is not a stack or names an unknown item. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), compound.contains("count") ? compound.getInt("count") : 1);
        if (stack.isEmpty()) return Optional.empty();
        if (compound.contains("components")) {
            CompoundTag saved = compound.getCompound("components");
            if (saved.contains("minecraft:custom_data")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(saved.getCompound("minecraft:custom_data")));
            stack.damage = saved.getInt("minecraft:damage");
        }
        return Optional.of(stack);
    }

    private static void encodeList(RegistryFriendlyByteBuf buf, List<ItemStack> stacks) {
        buf.writeVarInt(stacks.size());
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                continue;
            }
            buf.writeVarInt(stack.count);
            // The item goes as its id string here, while the game writes the registry's numeric id
            // and the whole component patch, so the bytes do not match the game's.
            buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.item).toString());
            buf.writeVarInt(stack.damage);
            CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
            buf.writeBoolean(custom != null);
            if (custom != null) buf.writeNbt(custom.getUnsafe());
        }
    }

    private static List<ItemStack> decodeList(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<ItemStack> stacks = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int count = buf.readVarInt();
            if (count <= 0) {
                stacks.add(EMPTY);
                continue;
            }
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf())), count);
            stack.damage = buf.readVarInt();
            if (buf.readBoolean()) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(Objects.requireNonNull(buf.readNbt())));
            stacks.add(stack);
        }
        return stacks;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
