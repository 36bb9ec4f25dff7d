// Stand-in for Minecraft's EntityDataSerializers: the serializers the mod's entities use.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {
        @Override public String toString() { return "boolean"; }
    };
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {
        @Override public String toString() { return "int"; }
    };

    private EntityDataSerializers() {
    }
}
