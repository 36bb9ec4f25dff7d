// Stand-in for Minecraft's SyncedDataHolder: owner of a SynchedEntityData (Entity implements it).
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
}
