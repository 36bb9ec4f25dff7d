/*
 * Decides from an entity class's simple name whether it counts as a rider mob, for the attacker
 * check in MobCombatAnimationService.
 */
package com.example.generichenshin.service;

import java.util.Set;

public final class MobSkillService {
    private MobSkillService() {
    }

    /**
     * Exact, case-sensitive simple names without packages, so same-named classes in different
     * packages match alike. Set.of builds an immutable set and throws during class initialisation
     * if an entry is duplicated.
     */
    private static final Set<String> RIDER_MOB_CLASS_NAMES = Set.of(
            "AbaddonCommanderEntity",
            "AbaddonEntity",
            "ArcEntity",
            "ArkZeroEntity",
            "BarlckxsEntity",
            "BitterGavvEntity",
            "BuildEntity",
            "CaliburEntity",
            "CariesEntity",
            "CaucasusEntity",
            "CoreEntity",
            "CronusEntity",
            "DarkDriveEntity",
            "DarkGhostEntity",
            "DarkNecromEntity",
            "DecadeViolentEntity",
            "DoradoEntity",
            "DreadEntity",
            "DukeEntity",
            "DurendalEntity",
            "EdenEntity",
            "EldEntity",
            "EndRiderEntity",
            "EnemySummonEntity",
            "EvilEntity",
            "EvolEntity",
            "FaizEntity",
            "FalchionEntity",
            "GaohEntity",
            "GazerEntity",
            "GingaEntity",
            "Glare2Entity",
            "GlareEntity",
            "GodaEntity",
            "GreaseEntity",
            "HorobiEntity",
            "IkazuchiEntity",
            "JinEntity",
            "KabukiEntity",
            "KillbusEntity",
            "MadRogueEntity",
            "MarikaEntity",
            "MirrorRiderEntity",
            "MuezEntity",
            "NakiEntity",
            "NecromEntity",
            "OdinEntity",
            "OrgaEntity",
            "ParaDxEntity",
            "PoweredUpCoreEntity",
            "RideplayerEntity",
            "SabelaEntity",
            "ShinNo0Entity",
            "ShockerRidersEntity",
            "SigurdEntity",
            "SolomonEntity",
            "SorcererEntity",
            "StoriousRiderEntity",
            "WisemanEntity",
            "WozEntity",
            "ZaiaEntity",
            "ZamonasEntity",
            "ZangetsuShinEntity",
            "ZeinEntity",
            "ZonjisEntity",
            "JyamatoRiderEntity",
            "GmRiderEntity",
            "KnightSoldierEntity",
            "RiderSummonEntity",
            "LegendarySummonEntity",
            "CompleteSummonEntity",
            "GrandSummonEntity",
            "DecadeArmorExAidEntity",
            "ParaDXSummonEntity",
            "ZeinSummonEntity"
    );

    /**
     * Null gives false. Otherwise a name matches if it is in the set or ends with SummonEntity, so
     * FooSummonEntity matches by suffix alone while AbaddonEntity needs the set.
     */
    public static boolean isRiderMobClassName(String simpleName) {
        if (simpleName == null) {
            return false;
        }
        if (RIDER_MOB_CLASS_NAMES.contains(simpleName)) {
            return true;
        }
        return simpleName.endsWith("SummonEntity");
    }
}
