package dev.calbero.villages;

/**
 * Nominal site of each colony stage, as an offset {dx, dz} from the village centre. Stage zero (the
 * meeting place) sits on the centre; later stages fill square rings of a 24-block grid outwards,
 * clockwise from the north-west corner, so neighbouring nominal sites stay further apart than the
 * 18 blocks that site reservation requires. The same stage always gives the same offset.
 */
final class ExpansionLayout {
    private static final int SPACING = 24;

    private ExpansionLayout() {
    }

    static int[] offsetForStage(int stage) {
        if (stage <= 0) {
            return new int[]{0, 0};
        }
        // Ring r holds 8r cells; stage 1 is the first cell of ring 1.
        int ring = 1;
        int first = 1;
        while (stage >= first + 8 * ring) {
            first += 8 * ring;
            ring++;
        }
        int index = stage - first;
        int side = 2 * ring;
        int along = index % side;
        int x;
        int z;
        switch (index / side) {
            case 0 -> { x = -ring + along; z = -ring; }
            case 1 -> { x = ring; z = -ring + along; }
            case 2 -> { x = ring - along; z = ring; }
            default -> { x = -ring; z = ring - along; }
        }
        return new int[]{x * SPACING, z * SPACING};
    }
}
