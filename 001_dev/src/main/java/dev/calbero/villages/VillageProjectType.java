package dev.calbero.villages;

/** Kind of building a colony construction objective targets. */
enum VillageProjectType {
    MEETING_PLACE,
    COTTAGE,
    FARM,
    WORKSHOP,
    MARKET,
    CHURCH,
    WAREHOUSE;

    /**
     * Deterministisches Fortschrittsraster für die Stufen ab dem
     * Infrastrukturbeginn; die Folge wiederholt sich zyklisch.
     */
    private static final VillageProjectType[] INFRASTRUCTURE_SEQUENCE = {
            MARKET, COTTAGE, FARM, WORKSHOP, CHURCH, COTTAGE,
            WAREHOUSE, FARM, COTTAGE, WORKSHOP, MARKET, COTTAGE
    };

    /**
     * Stage 0 or less gives MEETING_PLACE. Before infrastructureStart, stages cycle COTTAGE, FARM,
     * WORKSHOP from stage 1. From infrastructureStart the 12-entry sequence repeats, so with a
     * start of 4, stages 4 and 16 both give MARKET.
     */
    static VillageProjectType forStage(int stage, int infrastructureStart) {
        if (stage <= 0) return MEETING_PLACE;
        if (stage < infrastructureStart) return switch ((stage - 1) % 3) {
            case 0 -> COTTAGE;
            case 1 -> FARM;
            default -> WORKSHOP;
        };
        return INFRASTRUCTURE_SEQUENCE[Math.floorMod(stage - infrastructureStart, INFRASTRUCTURE_SEQUENCE.length)];
    }

    int entranceDistance() {
        return this == CHURCH ? 8 : 6;
    }
}
