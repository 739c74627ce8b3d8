// Stand-in for Minecraft's Villager: villager data (profession, level), trades of its profession, trade
// experience, restocking, POI memories and its vanilla AI (customServerAiStep): claim a bed, a bell and a free
// job site nearby (the job site gives the profession), walk to its WALK_TARGET (or note that it cannot),
// stroll about, work at its job site by day and sleep in its bed at night.
package net.minecraft.world.entity.npc;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class Villager extends AbstractVillager {
    /** How long a villager keeps trying to get to a walk target no path reaches before it gives the target up. */
    private static final long UNREACHABLE_GIVE_UP_TICKS = 600L;
    /** Experience needed to reach levels 2 to 5. */
    private static final int[] LEVEL_XP = {10, 70, 150, 250};
    /** First-level trades per profession: cost item, count, result item, count, max uses, experience. */
    private static final List<Object[]> TRADES = List.of(
            new Object[] {"farmer", "wheat", 20, "emerald", 1, 16, 2}, new Object[] {"farmer", "emerald", 1, "bread", 6, 16, 1},
            new Object[] {"fisherman", "string", 20, "emerald", 1, 16, 2}, new Object[] {"fisherman", "emerald", 1, "cooked_cod", 6, 16, 1},
            new Object[] {"shepherd", "white_wool", 18, "emerald", 1, 16, 2}, new Object[] {"shepherd", "emerald", 2, "shears", 1, 12, 1},
            new Object[] {"fletcher", "stick", 32, "emerald", 1, 16, 2}, new Object[] {"fletcher", "emerald", 1, "arrow", 16, 12, 1},
            new Object[] {"librarian", "paper", 24, "emerald", 1, 16, 2}, new Object[] {"librarian", "emerald", 9, "bookshelf", 1, 12, 1},
            new Object[] {"cartographer", "paper", 24, "emerald", 1, 16, 2}, new Object[] {"cartographer", "emerald", 7, "map", 1, 12, 1},
            new Object[] {"cleric", "rotten_flesh", 32, "emerald", 1, 16, 2}, new Object[] {"cleric", "emerald", 1, "redstone", 2, 12, 1},
            new Object[] {"armorer", "coal", 15, "emerald", 1, 16, 2}, new Object[] {"armorer", "emerald", 5, "iron_helmet", 1, 12, 1},
            new Object[] {"weaponsmith", "coal", 15, "emerald", 1, 16, 2}, new Object[] {"weaponsmith", "emerald", 3, "iron_axe", 1, 12, 1},
            new Object[] {"toolsmith", "coal", 15, "emerald", 1, 16, 2}, new Object[] {"toolsmith", "emerald", 1, "stone_axe", 1, 12, 1},
            new Object[] {"butcher", "chicken", 14, "emerald", 1, 16, 2}, new Object[] {"butcher", "emerald", 1, "cooked_porkchop", 5, 16, 1},
            new Object[] {"leatherworker", "leather", 6, "emerald", 1, 16, 2}, new Object[] {"leatherworker", "emerald", 3, "leather_leggings", 1, 12, 1},
            new Object[] {"mason", "clay_ball", 10, "emerald", 1, 16, 2}, new Object[] {"mason", "emerald", 1, "brick", 10, 16, 1});

    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);
    /** The walk target no path reaches that the villager keeps trying for, and since when (not saved). */
    private BlockPos unreachableTarget;
    private long unreachableSince;
    private int villagerXp;
    private long lastRestockGameTime;
    private long lastRestockDay = -1L;
    private int numberOfRestocksToday;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        if (getNavigation() instanceof GroundPathNavigation ground) {
            ground.setCanOpenDoors(true);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).add(Attributes.FOLLOW_RANGE, 48.0);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    /** A new profession also means new offers (made again on next use). */
    public void setVillagerData(VillagerData data) {
        if (data.getProfession() != villagerData.getProfession()) {
            offers = null;
        }
        this.villagerData = data;
    }

    @Override
    public int getVillagerXp() {
        return villagerXp;
    }

    public void setVillagerXp(int xp) {
        this.villagerXp = xp;
    }

    /** Trade experience; enough of it raises the villager's level. */
    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        villagerXp += offer.getXp();
        int level = villagerData.getLevel();
        while (level < 5 && villagerXp >= LEVEL_XP[level - 1]) {
            level++;
        }
        if (level != villagerData.getLevel()) {
            villagerData = villagerData.setLevel(level);
        }
    }

    /** The first-level trades of the profession (those whose items exist). */
    @Override
    protected void updateTrades() {
        String profession = villagerData.getProfession().name();
        for (Object[] trade : TRADES) {
            if (!trade[0].equals(profession)) {
                continue;
            }
            Item cost = item((String) trade[1]);
            Item result = item((String) trade[3]);
            if (cost == Items.AIR || result == Items.AIR) {
                continue;
            }
            offers.add(new MerchantOffer(new ItemCost(cost, (Integer) trade[2]), new ItemStack(result, (Integer) trade[4]),
                    (Integer) trade[5], (Integer) trade[6], 0.05F));
        }
    }

    private static Item item(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : Items.AIR;
    }

    /** Frees the POI held under the memory (if any) and forgets it. */
    public void releasePoi(MemoryModuleType<GlobalPos> type) {
        getBrain().getMemory(type).ifPresent(pos -> level().releasePoi(pos));
        getBrain().eraseMemory(type);
    }

    public boolean assignProfessionWhenSpawned() {
        return true;
    }

    public boolean canRestock() {
        return villagerData.getProfession() != VillagerProfession.NONE && villagerData.getProfession() != VillagerProfession.NITWIT;
    }

    /** At most twice a day, two minutes apart, and only when an offer was used. */
    public boolean shouldRestock() {
        long day = level().getDayTime() / 24000L;
        int restocksToday = day == lastRestockDay ? numberOfRestocksToday : 0;
        boolean used = offers != null && offers.stream().anyMatch(MerchantOffer::needsRestock);
        return canRestock() && used && level().getGameTime() > lastRestockGameTime + 2400L && restocksToday < 2;
    }

    /** Refills every offer (demand follows how much it was used). */
    public void restock() {
        long day = level().getDayTime() / 24000L;
        if (day != lastRestockDay) {
            lastRestockDay = day;
            numberOfRestocksToday = 0;
        }
        if (offers != null) {
            for (MerchantOffer offer : offers) {
                offer.updateDemand();
                offer.resetUses();
            }
        }
        lastRestockGameTime = level().getGameTime();
        numberOfRestocksToday++;
    }

    @Override
    public boolean wantsToPickUp(ItemStack stack) {
        return canPickUpLoot() && !stack.isEmpty();
    }

    /** Dead villagers give back their bed, job site and meeting point. */
    @Override
    protected void onDeath(DamageSource source) {
        releasePoi(MemoryModuleType.HOME);
        releasePoi(MemoryModuleType.JOB_SITE);
        releasePoi(MemoryModuleType.POTENTIAL_JOB_SITE);
        releasePoi(MemoryModuleType.MEETING_POINT);
    }

    // ---- vanilla AI

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        boolean night = level.getDayTime() % 24000L >= 12000L;
        if (tickCount % 20 == 0) {
            claimPois(level);
        }
        if (night) {
            sleep(level);
        } else if (isSleeping()) {
            stopSleeping();
            getBrain().setMemory(MemoryModuleType.LAST_WOKEN, level.getGameTime());
        }
        if (isSleeping()) {
            return;
        }
        if (!night && tickCount % 20 == 0) {
            work(level);
        }
        walkToTarget(level);
        if (!night && getNavigation().isDone() && !getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)
                && random.nextInt(120) == 0) {
            Vec3 pos = LandRandomPos.getPos(this, 10, 7);
            if (pos != null) {
                getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(pos, 0.5F, 0));
            }
        }
    }

    /** Takes a free bed, bell and (without a profession) job site nearby; drops memories whose POI is gone. */
    private void claimPois(ServerLevel level) {
        PoiManager pois = level.getPoiManager();
        forgetLost(level, pois, MemoryModuleType.HOME);
        forgetLost(level, pois, MemoryModuleType.MEETING_POINT);
        if (forgetLost(level, pois, MemoryModuleType.JOB_SITE) && villagerXp == 0 && villagerData.getLevel() == 1) {
            setVillagerData(villagerData.setProfession(VillagerProfession.NONE));
        }
        claim(level, pois, MemoryModuleType.HOME, holder -> holder.is(PoiTypes.HOME), 48);
        claim(level, pois, MemoryModuleType.MEETING_POINT, holder -> holder.is(PoiTypes.MEETING), 48);
        if (!isBaby() && villagerData.getProfession() == VillagerProfession.NONE
                && claim(level, pois, MemoryModuleType.JOB_SITE, holder -> professionOf(holder) != VillagerProfession.NONE, 16)) {
            BlockPos site = getBrain().getMemory(MemoryModuleType.JOB_SITE).get().pos();
            pois.getType(site).ifPresent(holder -> setVillagerData(villagerData.setProfession(professionOf(holder))));
        }
    }

    private boolean claim(ServerLevel level, PoiManager pois, MemoryModuleType<GlobalPos> memory,
            Predicate<Holder<PoiType>> type, int radius) {
        if (getBrain().hasMemoryValue(memory)) {
            return false;
        }
        Optional<BlockPos> taken = pois.take(type, (holder, pos) -> true, blockPosition(), radius);
        taken.ifPresent(pos -> getBrain().setMemory(memory, GlobalPos.of(level.dimension(), pos)));
        return taken.isPresent();
    }

    /** Forgets a remembered POI in this dimension whose block is gone; returns whether it did. */
    private boolean forgetLost(ServerLevel level, PoiManager pois, MemoryModuleType<GlobalPos> memory) {
        Optional<GlobalPos> pos = getBrain().getMemory(memory);
        if (pos.isPresent() && pos.get().dimension().equals(level.dimension()) && pois.getType(pos.get().pos()).isEmpty()) {
            getBrain().eraseMemory(memory);
            return true;
        }
        return false;
    }

    private static VillagerProfession professionOf(Holder<PoiType> holder) {
        return holder.unwrapKey().map(ResourceKey::location).map(id -> VillagerProfession.byName(id.getPath()))
                .orElse(VillagerProfession.NONE);
    }

    /** At night: walk to the bed and lie down in it. */
    private void sleep(ServerLevel level) {
        Optional<GlobalPos> home = getBrain().getMemory(MemoryModuleType.HOME);
        if (home.isEmpty() || !home.get().dimension().equals(level.dimension())) {
            return;
        }
        BlockPos bed = home.get().pos();
        boolean isBed = level.getBlockState(bed).is(BlockTags.BEDS);
        if (isSleeping()) {
            if (!isBed) {
                stopSleeping();
            }
            return;
        }
        if (!isBed) {
            return;
        }
        double dx = getX() - (bed.getX() + 0.5);
        double dz = getZ() - (bed.getZ() + 0.5);
        if (dx * dx + dz * dz <= 2.25 && Math.abs(getY() - bed.getY()) <= 1.5) {
            getNavigation().stop();
            getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            startSleeping(bed);
            getBrain().setMemory(MemoryModuleType.LAST_SLEPT, level.getGameTime());
        } else if (!getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
            getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(bed, 0.5F, 1));
        }
    }

    /** By day: now and then go to the job site; there, restock when due. */
    private void work(ServerLevel level) {
        Optional<GlobalPos> site = getBrain().getMemory(MemoryModuleType.JOB_SITE);
        if (site.isEmpty() || !site.get().dimension().equals(level.dimension())) {
            return;
        }
        BlockPos pos = site.get().pos();
        if (distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 6.25) {
            getBrain().setMemory(MemoryModuleType.LAST_WORKED_AT_POI, level.getGameTime());
            if (shouldRestock()) {
                restock();
            }
        } else if (!getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET) && random.nextInt(10) == 0) {
            getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(pos, 0.5F, 1));
        }
    }

    /**
     * Walks to the WALK_TARGET memory: forgets it once within its close-enough distance; plans a path when not
     * already heading there. When no path reaches it, remembers since when it cannot; a stroll is then forgotten,
     * while the way to its own bed, job site or bell is tried on (walking the path as near as it gets, planning
     * again now and then) until UNREACHABLE_GIVE_UP_TICKS have passed.
     */
    private void walkToTarget(ServerLevel level) {
        Optional<WalkTarget> walk = getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (walk.isEmpty()) {
            return;
        }
        BlockPos target = walk.get().getTarget().currentBlockPosition();
        int close = walk.get().getCloseEnoughDist();
        if (blockPosition().distManhattan(target) <= close || blockPosition().above().distManhattan(target) <= close) {
            getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            unreachableTarget = null;
            return;
        }
        Path current = getNavigation().getPath();
        if (getNavigation().isInProgress() && current != null && current.getTarget() != null
                && current.getTarget().distSqr(target) <= 1.0) {
            return;
        }
        if ((getNavigation().isInProgress() || target.equals(unreachableTarget)) && tickCount % 10 != 0) {
            return;
        }
        Path path = getNavigation().createPath(target, close);
        if (path != null && path.canReach() && getNavigation().moveTo(path, walk.get().getSpeedModifier())) {
            getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            getBrain().setMemory(MemoryModuleType.PATH, path);
            unreachableTarget = null;
            return;
        }
        long now = level.getGameTime();
        if (!getBrain().hasMemoryValue(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE)) {
            getBrain().setMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE, now);
        }
        if (!target.equals(unreachableTarget)) {
            unreachableTarget = target.immutable();
            unreachableSince = now;
        }
        if (!remembersPoiAt(level, target) || now - unreachableSince >= UNREACHABLE_GIVE_UP_TICKS) {
            getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            unreachableTarget = null;
            return;
        }
        if (path != null && path.getNodeCount() > 1 && getNavigation().moveTo(path, walk.get().getSpeedModifier())) {
            getBrain().setMemory(MemoryModuleType.PATH, path);
        }
    }

    /** Whether the position is this villager's bed, job site or meeting point in this dimension. */
    private boolean remembersPoiAt(ServerLevel level, BlockPos pos) {
        for (MemoryModuleType<GlobalPos> memory : List.of(MemoryModuleType.HOME, MemoryModuleType.JOB_SITE, MemoryModuleType.MEETING_POINT)) {
            Optional<GlobalPos> known = getBrain().getMemory(memory);
            if (known.isPresent() && known.get().dimension().equals(level.dimension()) && known.get().pos().equals(pos)) {
                return true;
            }
        }
        return false;
    }

    // ---- saving

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag data = new CompoundTag();
        data.putString("profession", "minecraft:" + villagerData.getProfession().name());
        data.putInt("level", villagerData.getLevel());
        tag.put("VillagerData", data);
        tag.putInt("Xp", villagerXp);
        tag.putLong("LastRestock", lastRestockGameTime);
        tag.putLong("LastRestockDay", lastRestockDay);
        tag.putInt("RestocksToday", numberOfRestocksToday);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("VillagerData", 10)) {
            CompoundTag data = tag.getCompound("VillagerData");
            villagerData = new VillagerData(VillagerProfession.byName(data.getString("profession")), data.getInt("level"));
        }
        villagerXp = tag.getInt("Xp");
        lastRestockGameTime = tag.getLong("LastRestock");
        lastRestockDay = tag.contains("LastRestockDay") ? tag.getLong("LastRestockDay") : -1L;
        numberOfRestocksToday = tag.getInt("RestocksToday");
    }
}
