// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.common;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ticket.AABBTicket;
import net.neoforged.neoforge.common.ticket.SimpleTicket;

/** Tickets over boxes that count as water for farmland in them. */
public final class FarmlandWaterManager {
    private static final Map<LevelReader, List<SimpleTicket<Vec3>>> TICKETS = new WeakHashMap<>();

    private FarmlandWaterManager() {}

    /**
     * This stub ignores masterChunk and chunks and keeps one list of tickets per level, unlike
     * NeoForge, which files each ticket under the chunks it is given.
     */
    public static <T extends SimpleTicket<Vec3>> T addCustomTicket(Level level, T ticket, ChunkPos masterChunk, ChunkPos... chunks) {
        List<SimpleTicket<Vec3>> list = TICKETS.computeIfAbsent(level, l -> new ArrayList<>());
        list.removeIf(t -> !t.isValid());
        ticket.validate();
        list.add(ticket);
        return ticket;
    }
    public static boolean hasBlockWaterTicket(LevelReader level, BlockPos pos) {
        List<SimpleTicket<Vec3>> list = TICKETS.get(level);
        if (list == null) return false;
        Vec3 center = Vec3.atCenterOf(pos);
        for (SimpleTicket<Vec3> ticket : list) if (ticket.isValid() && ticket.matches(center)) return true;
        return false;
    }
}
