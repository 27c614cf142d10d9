package dev.valdavik;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.FarmlandWaterManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.ticket.AABBTicket;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The harvester's fertilizer (family 48) and irrigation (family 49) modules. Both work on their own
 * interval of machine ticks, only while the machine runs, and are paid in FE alone.
 */
final class HarvesterGrowthModules {
    private final HarvesterBlockEntity machine;
    /** Plot cells the harvester last saw holding an immature crop; fertilizer tries them first. */
    private final LinkedHashSet<Integer> candidates = new LinkedHashSet<>();
    private int fertilizerWait;
    private int irrigationWait;
    private int scanCursor;
    private int lastScans;
    private int lastAttempts;
    private AABBTicket ticket;

    HarvesterGrowthModules(HarvesterBlockEntity machine) {
        this.machine = machine;
    }

    private static int cfg(String name) { return ModConfig.value("harvester." + name); }

    int lastScans() { return lastScans; }
    int lastAttempts() { return lastAttempts; }
    boolean irrigationActive() { return ticket != null && ticket.isValid(); }

    /** Forgets all work state and drops the water ticket, so the next tick starts afresh. */
    void clear() {
        stopIrrigation();
        candidates.clear();
        fertilizerWait = 0;
    }

    void stopIrrigation() {
        if (ticket != null) ticket.invalidate();
        ticket = null;
        irrigationWait = 0;
    }

    void observe(int index, BlockState crop) {
        if (crop.getBlock() instanceof CropBlock block && !block.isMaxAge(crop)) {
            // The oldest remembered cell goes first when the plot holds more crops than this keeps.
            if (candidates.size() >= 4096 && !candidates.contains(index)) candidates.remove(candidates.iterator().next());
            candidates.add(index);
        } else {
            candidates.remove(index);
        }
    }

    void tick(ServerLevel server) {
        boolean running = machine.running();
        if (running && machine.upgradeCount(48) > 0 && ModConfig.flag("harvester.fertilizerEnabled")) {
            if (--fertilizerWait <= 0) {
                fertilizerWait = cfg("fertilizerIntervalTicks");
                fertilize(server);
            }
        } else {
            fertilizerWait = 0;
        }
        if (running && machine.upgradeCount(49) > 0 && ModConfig.flag("harvester.irrigationEnabled")) {
            if (--irrigationWait <= 0) {
                irrigate(server);
                irrigationWait = cfg("irrigationIntervalTicks");
            }
        } else if (ticket != null || irrigationWait != 0) {
            stopIrrigation();
        }
    }

    /**
     * Inspects up to fertilizerScanStepsPerCycle plot cells and makes up to
     * fertilizerAttemptsPerCycle paid bonemeal attempts on immature crops. An attempt refused by
     * the bonemeal, break or place event leaves the crop as it was and costs nothing.
     */
    private void fertilize(ServerLevel server) {
        lastScans = lastAttempts = 0;
        int cells = machine.plotSide() * machine.plotSide();
        int steps = Math.min(cfg("fertilizerScanStepsPerCycle"), cells);
        int cost = cfg("fertilizerEnergyCost");
        LinkedHashSet<Integer> tried = new LinkedHashSet<>();
        FakePlayer fake = FakePlayerFactory.getMinecraft(server);
        while (lastScans < steps && lastAttempts < cfg("fertilizerAttemptsPerCycle")) {
            int index;
            if (!candidates.isEmpty()) {
                index = candidates.iterator().next();
                candidates.remove(index);
            } else {
                index = scanCursor;
                scanCursor = (scanCursor + 1) % cells;
            }
            if (!tried.add(Math.floorMod(index, cells))) continue;
            lastScans++;
            BlockPos pos = machine.cell(index);
            BlockState state = server.getBlockState(pos);
            if (!(state.getBlock() instanceof CropBlock crop) || !crop.isValidBonemealTarget(server, pos, state)) continue;
            if (machine.energy.getAmountAsLong() < cost) return;
            if (NeoForge.EVENT_BUS.post(new BonemealEvent(fake, server, pos, state, new ItemStack(Items.BONE_MEAL))).isCanceled()
                    || CommonHooks.fireBlockBreak(server, GameType.SURVIVAL, fake, pos, state).isCanceled()) continue;
            BlockSnapshot snapshot = BlockSnapshot.create(server.dimension(), server, pos);
            if (crop.isBonemealSuccess(server, server.getRandom(), pos, state)) crop.performBonemeal(server, server.getRandom(), pos, state);
            if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, server.getBlockState(pos.below()), fake)).isCanceled()) {
                server.setBlock(pos, state, Block.UPDATE_ALL);
                continue;
            }
            machine.energy.set((int) machine.energy.getAmountAsLong() - cost);
            lastAttempts++;
        }
    }

    /**
     * Pays irrigationEnergyCost per started irrigationAreaUnitBlocks of plot and holds a water
     * ticket over the plot's soil plane until one interval past the payment. Unpaid, it lets go.
     */
    private void irrigate(ServerLevel server) {
        int side = machine.plotSide();
        int unit = cfg("irrigationAreaUnitBlocks");
        long cost = (long) cfg("irrigationEnergyCost") * ((side * side + unit - 1) / unit);
        if (machine.energy.getAmountAsLong() < cost) {
            stopIrrigation();
            return;
        }
        machine.energy.set((int) (machine.energy.getAmountAsLong() - cost));
        long leaseEnd = server.getGameTime() + cfg("irrigationIntervalTicks");
        ChunkArea area = machine.area();
        int soil = machine.getBlockPos().getY() - 1;
        if (ticket != null) ticket.invalidate();
        ticket = new AABBTicket(new AABB(area.minX(), soil, area.minZ(), area.maxX() + 1, soil + 1, area.maxZ() + 1)) {
            // A machine that stops ticking cannot keep the soil wet past what it paid for.
            @Override public boolean matches(Vec3 pos) { return server.getGameTime() <= leaseEnd && super.matches(pos); }
        };
        ChunkPos[] chunks = new ChunkPos[((area.maxX() >> 4) - (area.minX() >> 4) + 1) * ((area.maxZ() >> 4) - (area.minZ() >> 4) + 1)];
        int next = 0;
        for (int x = area.minX() >> 4; x <= area.maxX() >> 4; x++) {
            for (int z = area.minZ() >> 4; z <= area.maxZ() >> 4; z++) chunks[next++] = new ChunkPos(x, z);
        }
        FarmlandWaterManager.addCustomTicket(server, ticket, new ChunkPos(machine.getBlockPos()), chunks);
    }
}
