/*
 * Client-only mod entry point that hooks the mod's client features into NeoForge events.
 * Registration work goes on the mod bus: menu screens, the teleporter block-entity renderer, and
 * the TeleporterParticles and PreviewBeamRenderer setup. Per-frame and tick work goes on the game
 * bus, in the order preview extraction, world-matrix capture, then after-level drawing, so each
 * frame's beams are queued and given matrices before they are drawn. Several check hooks are
 * registered as well, two of them only under a condition.
 */
package dev.valdavik;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "valdavik", dist = Dist.CLIENT)
public final class MinerClient {
    /**
     * FML passes the mod bus into this constructor, and every listener is added here once, while
     * the mod is being constructed.
     */
    public MinerClient(IEventBus modBus) {
        modBus.addListener(this::screens);
        modBus.addListener(this::teleporterRenderers);
        modBus.addListener(TeleporterParticles::registerHandlers);
        modBus.addListener(TeleporterParticles::registerProviders);
        NeoForge.EVENT_BUS.addListener(TeleporterParticles::tick);
        TeleporterUiChecks.register();
        modBus.addListener(PreviewBeamRenderer::registerPipeline);
        // Boolean.getBoolean reads a JVM system property, so the tank model check runs only when
        // started with -Dvaldavik.verifyTankAssets=true.
        if (Boolean.getBoolean("valdavik.verifyTankAssets")) modBus.addListener(TankModelChecks::baked);
        NeoForge.EVENT_BUS.addListener(this::previews);
        NeoForge.EVENT_BUS.addListener(PreviewBeamRenderer::captureWorldMatrices);
        // Registered after the capture, so the queued previews draw with this frame's matrices.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterLevel event) -> PreviewOverlayRenderer.renderAfterWorld());
        PreviewWorldChecks.register();
        HeldPreviewChecks.register();
        // MachineJeiChecks is registered only when a mod with the id jei is loaded.
        if (ModList.get().isLoaded("jei")) MachineJeiChecks.register();
        CompactorUiChecks.register();
        SmelterUiChecks.register();
    }

    private void previews(ExtractLevelRenderStateEvent event) {
        // The frame is started once before any preview adds its beams.
        PreviewBeamRenderer.beginFrame(event);
        ChunkPreview.extract(event);
        HarvesterPreview.extract(event);
        BuilderPreview.extract(event);
    }

    /**
     * Maps each menu type to the constructor of its screen, so opening that menu on the client
     * builds the matching screen.
     */
    private void screens(RegisterMenuScreensEvent event) {
        event.register(ValdaVik.TELEPORTER_MENU.get(), (menu, inv, title) -> new TeleporterScreen(menu, inv, title));
        event.register(ValdaVik.SMELTER_MENU.get(), SmelterScreen::new);
        event.register(ValdaVik.COMPACTOR_MENU.get(), CompactorScreen::new);
        event.register(ValdaVik.BUILDER_MENU.get(), BuilderScreen::new);
        event.register(ValdaVik.HARVESTER_MENU.get(), HarvesterScreen::new);
        event.register(ValdaVik.MILL_MENU.get(), MillScreen::new);
        event.register(ValdaVik.PROCESSOR_MENU.get(), ProcessorScreen::new);
        event.register(ValdaVik.FILTER_MENU.get(), FilterScreen::new);
        event.register(ValdaVik.MINER_MENU.get(), MinerScreen::new);
        event.register(ValdaVik.STORAGE_MENU.get(), StorageScreen::new);
    }

    private void teleporterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ValdaVik.TELEPORTER_ENTITY.get(), TeleporterRenderer::new);
    }
}
