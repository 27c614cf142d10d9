/*
 * Adds outline previews of Miner chunk areas to the client's level render state when the client
 * flag survey.enabled is set and a player and level exist. For each remembered Miner position it
 * takes the area from an open MinerMenu for that machine, else from the loaded block entity, else
 * from the cache. A loaded position without a Miner is forgotten. Each found area is cached again
 * and drawn, then any held placement survey is drawn.
 */
package dev.valdavik;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

/** Client-side outline preview of Miner chunk areas. */
public final class ChunkPreview {

    public static void extract(ExtractLevelRenderStateEvent event) {
        if (!ModConfig.clientFlag("survey.enabled")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        for (BlockPos pos : AreaPreviewSelection.positions("miner")) {
            ChunkArea area = null;
            if (mc.player.containerMenu instanceof MinerMenu menu
                    && menu.machinePos().equals(pos)) {
                // The menu gives a start and a size, so the inclusive max is start + size - 1.
                area = new ChunkArea(menu.minX(), menu.minZ(),
                        menu.minX() + menu.blocksX() - 1,
                        menu.minZ() + menu.blocksZ() - 1);
            } else if (mc.level.hasChunkAt(pos)
                    && mc.level.getBlockEntity(pos) instanceof MinerBlockEntity machine) {
                area = machine.area();
            } else if (mc.level.hasChunkAt(pos)
                    && !mc.level.getBlockState(pos).is(ValdaVik.MINER.get())) {
                // The Miner at this position is gone; stop previewing it.
                AreaPreviewSelection.forget("miner", pos);
                continue;
            }
            if (area == null) area = AreaPreviewSelection.cached("miner", pos, ChunkArea.class);
            if (area != null) {
                AreaPreviewSelection.remember("miner", pos, area);
                draw(event, pos, area);
            }
        }
        PlacementSurvey held = HeldPlacementSurvey.current("miner");
        if (held != null) draw(event, held.machine(), held.area());
    }

    private static void draw(
            ExtractLevelRenderStateEvent event, BlockPos pos, ChunkArea area) {
        double y = pos.getY();
        AABB bounds = new AABB(area.minX(), y, area.minZ(),
                area.maxX() + 1.0D, y, area.maxZ() + 1.0D);
        // Sizes are block spans divided by 16; for example minX 0 and maxX 31 give 2.
        String size = ((area.maxX() - area.minX() + 1) / 16) + " X "
                + ((area.maxZ() - area.minZ() + 1) / 16) + " CH";
        SurveyBeacons.draw(event, bounds, pos, SurveyBeacons.label("MINER", pos, size),
                16031027);
    }

    private ChunkPreview() {}
}
