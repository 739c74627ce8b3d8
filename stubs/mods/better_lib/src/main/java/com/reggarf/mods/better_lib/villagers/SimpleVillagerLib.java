// Stand-in for Better Lib's SimpleVillagerLib: the villager professions a modpack defines (id -> job site block).
package com.reggarf.mods.better_lib.villagers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SimpleVillagerLib {
    private final Map<String, String> professions = new LinkedHashMap<>();

    public SimpleVillagerLib addProfession(String id, String jobSite) {
        professions.put(id, jobSite);
        return this;
    }

    public Map<String, String> professions() {
        return Collections.unmodifiableMap(professions);
    }
}
