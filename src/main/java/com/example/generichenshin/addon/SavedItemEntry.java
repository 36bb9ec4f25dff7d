package com.example.generichenshin.addon;

/**
 * One item saved on a form's item wheel, as {@link ItemWheelData} stores it with Gson.
 *
 * <p>{@code itemId} is the item's registry id (for example {@code "minecraft:ender_pearl"}) and
 * keys cooldowns and replacements; {@code b64} is the Base64 of the stack's compressed NBT, which
 * {@link ItemWheelData#loadStack} turns back into the stack.
 */
public final class SavedItemEntry {
    /**
     * Both fields are final. Gson sets them directly when reading, without running this
     * constructor.
     */
    public final String itemId;
    public final String b64;

    public SavedItemEntry(String itemId, String b64) {
        this.itemId = itemId;
        this.b64 = b64;
    }
}
