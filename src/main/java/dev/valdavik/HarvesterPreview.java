/*
 * Client render-extraction hook that outlines Harvester work areas while survey.enabled is on. For
 * each remembered machine it takes the area from an open HarvesterMenu for that machine, else from
 * the loaded block entity, else from the cache, and draws it as a flat box at the machine's
 * height. Positions whose loaded block is no longer a Harvester are forgotten. If the held item
 * has a pending placement, that area is drawn too, with a placement label.
 */
package dev.valdavik;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

/**
 * Shows every known Harvester work area and the placement area pending for the
 * currently held item.
 */
public final class HarvesterPreview {
    public static void extract(ExtractLevelRenderStateEvent event) {
        if (!ModConfig.clientFlag("survey.enabled")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        for (BlockPos machine : AreaPreviewSelection.positions("harvester")) {
            ChunkArea area = null;
            // The open menu's values are the server-synced ones, so they win over the client block
            // entity.
            if (mc.player.containerMenu instanceof HarvesterMenu menu
                    && menu.machinePos().equals(machine)) {
                int side = menu.plotSide();
                // Area bounds are inclusive, so side 3 at minX 10 gives maxX 12.
                area = new ChunkArea(menu.minX(), menu.minZ(), menu.minX() + side - 1, menu.minZ() + side - 1);
            } else if (mc.level.hasChunkAt(machine)
                    && mc.level.getBlockEntity(machine) instanceof HarvesterBlockEntity be) {
                area = be.area();
            } else if (mc.level.hasChunkAt(machine)
                    && !mc.level.getBlockState(machine).is(ValdaVik.HARVESTER.get())) {
                AreaPreviewSelection.forget("harvester", machine);
                continue;
            }
            // An unloaded chunk leaves area null here, so the last remembered area is drawn
            // instead.
            if (area == null) area = AreaPreviewSelection.cached("harvester", machine, ChunkArea.class);
            if (area != null) {
                AreaPreviewSelection.remember("harvester", machine, area);
                draw(event, machine, area, false);
            }
        }
        PlacementSurvey held = HeldPlacementSurvey.current("harvester");
        if (held != null) draw(event, held.machine(), held.area(), true);
    }

    private static void draw(ExtractLevelRenderStateEvent event, BlockPos machine, ChunkArea area,
            boolean placement) {
        double y = machine.getY();
        // Adding 1 to the max bounds reaches the far edge of the last block. Equal min and max Y
        // make the box flat.
        AABB bounds = new AABB(area.minX(), y, area.minZ(), area.maxX() + 1, y, area.maxZ() + 1);
        String size = (placement ? "PLACEMENT CHUNK / " : "")
                + (area.maxX() - area.minX() + 1) + " X " + (area.maxZ() - area.minZ() + 1) + " BLOCKS";
        SurveyBeacons.draw(event, bounds, machine, SurveyBeacons.label("HARVESTER", machine, size), 0x6FCD68);
    }

    private HarvesterPreview() {
    }
}
