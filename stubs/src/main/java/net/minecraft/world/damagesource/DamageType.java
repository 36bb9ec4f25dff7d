// Stand-in for Minecraft's DamageType record (the real one also has scaling, effects and death message type).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
