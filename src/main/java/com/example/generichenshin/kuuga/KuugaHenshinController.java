package com.example.generichenshin.kuuga;

import com.example.generichenshin.service.RiderHenshinController;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Controller for Kamen Rider Kuuga's henshin on the server: the belt whose rider name is "kuuga". */
public final class KuugaHenshinController {
    private KuugaHenshinController() {}

    /**
     * The only instance in this class. All the static methods forward to it, so their behaviour
     * comes from RiderHenshinController.
     */
    private static final RiderHenshinController HENSHIN = new RiderHenshinController("kuuga");

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) { return HENSHIN.tryHenshin(player, isInitial); }
    public static void tick(ServerPlayer player) { HENSHIN.tick(player); }
    public static boolean isActive(UUID id) { return HENSHIN.isActive(id); }
    public static void clear(UUID id) { HENSHIN.clear(id); }
}
