// Stand-in for Village Roles' common code: the roles villagers can take.
package com.galdalix.villageroles;

import java.util.List;

public final class VillageRoles {
    public static final List<String> ROLES = List.of("elder", "guard", "merchant", "healer", "builder");

    private VillageRoles() {
    }
}
