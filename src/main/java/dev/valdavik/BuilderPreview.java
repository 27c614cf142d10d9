/*
 * Builds the client-side dashed beam outline of the area each builder will work on, and of a held
 * builder about to be placed, spreading the geometry work across frames. extract collects requests
 * and keeps one Guide per distinct Key in an access-ordered map. A Guide first runs its voxel job
 * under a per-tick work budget, then turns edges into dashed prisms, giving up with an empty list
 * when a per-guide or total limit would be passed. draw labels every request, but renders only
 * finished guides while the frame's shared edge allowance lasts.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

/** Client-side future-shape guide. */
public final class BuilderPreview {
    /**
     * Config values that shape the geometry are part of the key, so changing any of them builds a
     * new guide instead of reusing old lines.
     */
    private record Key(BlockPos machine, Direction facing, ShapeCardData settings, int edgeLimit, int thicknessPixels, int dashLength, int dashGap) {
    }

    /**
     * The last known facing, settings and mode of a machine, remembered so its preview can still
     * be shown when its chunk is not loaded.
     */
    private record Snapshot(Direction facing, ShapeCardData settings, int mode) {}

    private record Request(Key key, int mode) {}

    /**
     * Access order is on, so each get or computeIfAbsent moves an entry to the end; iteration
     * starts at the least recently used guide, which the eviction loops remove first.
     */
    private static final LinkedHashMap<Key, Guide> GUIDES = new LinkedHashMap<>(16, 0.75F, true);
    private static Object lastLevel;
    /**
     * Long.MIN_VALUE never equals a game time, so the next extract refills the work budget.
     */
    private static long budgetTick = Long.MIN_VALUE;
    /**
     * Work units left for this game tick, shared by every guide; job.advance and each edge and
     * dash conversion draw from it.
     */
    private static int remainingWork;
    private static int totalEdgeLimit;
    /**
     * Per-frame allowance of beams, reset in extract and reduced by each guide drawn.
     */
    private static int remainingRenderEdges;
    private static Set<Key> activeKeys = Set.of();

    /**
     * Two phases: the job finds the shape's edges, then advance cuts them into dash prisms in
     * steps, and lines becomes non-null once the guide is finished, complete or limited.
     */
    private static final class Guide {
        final VoxelShapePreview.Job job;
        final VoxelShapePreview.Transform transform;
        private ArrayList<PreviewBeamGeometry.Prism> converting;
        private int converted;
        private int sourceEdges;
        private VoxelShapePreview.Edge pendingEdge;
        private BlockAlignedDashes.Cursor dashes;
        private final int beamLimit;
        private final int dashLength;
        private final int dashGap;
        private boolean dashLimited;
        private boolean totalDashLimited;
        List<PreviewBeamGeometry.Prism> lines;
        final double thickness;

        Guide(Key key) {
            job = new VoxelShapePreview.Job(key.settings(), key.edgeLimit());
            transform = VoxelShapePreview.transform(key.machine(), key.facing(), key.settings());
            thickness = key.thicknessPixels() / 16.0D;
            beamLimit = key.edgeLimit();
            dashLength = key.dashLength();
            dashGap = key.dashGap();
        }

        /**
         * retainedCapacity is how many edges and beams this guide may hold in total; once lines is
         * set, later calls do nothing.
         */
        void advance(int retainedCapacity) {
            if (lines != null) {
                return;
            }
            // job.advance returns the work it spent, which is taken off the shared budget.
            remainingWork -= job.advance(remainingWork, retainedCapacity);
            if (!job.complete()) {
                return;
            }
            // When the job hit its own limit, the guide ends with no beams; the label reports the
            // limit.
            if (job.limitReached()) {
                lines = List.of();
                return;
            }
            // Set up only on the first call after the job completes; sourceEdges fixes how many
            // edges conversion must consume.
            if (converting == null) {
                sourceEdges = job.edges().size();
                converting = new ArrayList<>(sourceEdges);
            }
            while (remainingWork > 0) {
                if (pendingEdge == null) {
                    if (converted == sourceEdges) {
                        break;
                    }
                    // Starting an edge costs one work unit; the summed coordinate spans give the
                    // axis-aligned edge's length in blocks, for example (0,0,0) to (0,5,0) gives
                    // 5. If the budget is now empty, pendingEdge is kept so the next call resumes
                    // it.
                    pendingEdge = job.consumeEdge(converted++);
                    int length = pendingEdge.x2() - pendingEdge.x1()
                            + pendingEdge.y2() - pendingEdge.y1()
                            + pendingEdge.z2() - pendingEdge.z1();
                    dashes = new BlockAlignedDashes.Cursor(length, dashLength, dashGap);
                    remainingWork--;
                    if (remainingWork == 0) {
                        break;
                    }
                }

                // Each dash run costs one work unit, even if a limit then stops the guide.
                BlockAlignedDashes.Run dash = dashes.next();
                remainingWork--;
                boolean finalRun = !dashes.hasNext();
                if (converting.size() >= beamLimit) {
                    detailLimit(false);
                    return;
                }
                // pendingEdge already counts as one retained item and is released after its final
                // run, so a final run adds nothing net; with capacity 10 and 10 retained, a final
                // run passes (10 + 1 - 1) but any other run fails.
                if (retainedEdges() + 1 - (finalRun ? 1 : 0) > retainedCapacity) {
                    detailLimit(true);
                    return;
                }
                VoxelShapePreview.Edge edge = pendingEdge;
                // The signed unit steps turn a dash's start and end distances along the edge into
                // cell coordinates, which the transform maps to world space.
                int stepX = Integer.signum(edge.x2() - edge.x1());
                int stepY = Integer.signum(edge.y2() - edge.y1());
                int stepZ = Integer.signum(edge.z2() - edge.z1());
                converting.add(PreviewBeamGeometry.create(
                        transform.world(edge.x1() + stepX * dash.start(), edge.y1() + stepY * dash.start(),
                                edge.z1() + stepZ * dash.start()),
                        transform.world(edge.x1() + stepX * dash.end(), edge.y1() + stepY * dash.end(),
                                edge.z1() + stepZ * dash.end()),
                        thickness
                ));
                if (finalRun) {
                    pendingEdge = null;
                    dashes = null;
                }
            }
            // Unfinished because the budget ran out; later calls pick up at converted and
            // pendingEdge.
            if (converted != sourceEdges || pendingEdge != null) {
                return;
            }
            // Once published, the lines are the guide's only retained data; the partial list and
            // the job's edges are dropped.
            lines = Collections.unmodifiableList(converting);
            converting = null;
            job.releaseEdges();
        }

        /**
         * total records whether the shared capacity, rather than this guide's beam limit, caused
         * the stop; extract discards such guides when the active set changes so they can be
         * retried.
         */
        private void detailLimit(boolean total) {
            dashLimited = true;
            totalDashLimited = total;
            converting = null;
            pendingEdge = null;
            dashes = null;
            lines = List.of();
            job.releaseEdges();
        }

        boolean limitReached() {
            return job.limitReached() || dashLimited;
        }

        boolean totalLimitReached() {
            return job.totalLimitReached() || totalDashLimited;
        }

        /**
         * The unit used for total-limit accounting: job edges still held, the pending edge,
         * partial beams and finished beams.
         */
        int retainedEdges() {
            return job.retainedEdgeCount() + (pendingEdge == null ? 0 : 1)
                    + (converting == null ? 0 : converting.size()) + (lines == null ? 0 : lines.size());
        }

        /**
         * The job maps to 0-80 and conversion to 80-99; with 50 of 200 edges converted, 80 + 50 *
         * 19 / 200 = 84. The long multiply keeps large edge counts from overflowing.
         */
        int progressPercent() {
            return lines != null ? 100 : job.complete()
                    ? 80 + (int) (converted * 19L / Math.max(1, sourceEdges))
                    : job.progressPercent() * 80 / 100;
        }
    }

    public static void extract(ExtractLevelRenderStateEvent event) {
        if (!ModConfig.clientFlag("survey.enabled")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Without a player or level nothing can be previewed, so all cached guides and budget
        // state are dropped.
        if (mc.player == null || mc.level == null) {
            GUIDES.clear();
            activeKeys = Set.of();
            lastLevel = null;
            budgetTick = Long.MIN_VALUE;
            return;
        }

        // The total limit is the smaller of two settings; a new level (compared by reference) or a
        // new limit clears every guide, since retained counts were sized for the old values.
        int nextTotalLimit = Math.min(ModConfig.clientInt("survey.voxelTotalEdgeLimit"),
                ModConfig.clientInt("survey.maximumBeamSegments"));
        if (lastLevel != mc.level || totalEdgeLimit != nextTotalLimit) {
            lastLevel = mc.level;
            totalEdgeLimit = nextTotalLimit;
            GUIDES.clear();
            activeKeys = Set.of();
            budgetTick = Long.MIN_VALUE;
        }
        // The budget refills once per game tick, not per frame, so frames within one tick share
        // it.
        if (budgetTick != mc.level.getGameTime()) {
            budgetTick = mc.level.getGameTime();
            remainingWork = ModConfig.clientInt("survey.voxelScanBudget");
        }

        ArrayList<Request> requests = new ArrayList<>();
        for (BlockPos machine : AreaPreviewSelection.positions("builder")) {
            Snapshot snapshot = null;
            // Sources in priority order: the open menu for this machine, using the screen's draft
            // settings so unsaved edits show; then the loaded block entity. A loaded chunk without
            // a builder forgets the machine, and an unloaded chunk falls back to the cached
            // snapshot.
            if (mc.player.containerMenu instanceof BuilderMenu menu && menu.machinePos().equals(machine)) {
                snapshot = new Snapshot(menu.facing(), mc.screen instanceof BuilderScreen screen
                        ? screen.draftSettings() : menu.settings(), menu.mode());
            } else if (mc.level.hasChunkAt(machine)
                    && mc.level.getBlockEntity(machine) instanceof BuilderBlockEntity machineEntity) {
                snapshot = new Snapshot(machineEntity.facing(), machineEntity.settings(), machineEntity.mode());
            } else if (mc.level.hasChunkAt(machine) && !mc.level.getBlockState(machine).is(ValdaVik.BUILDER.get())) {
                AreaPreviewSelection.forget("builder", machine);
                continue;
            }
            if (snapshot == null) {
                snapshot = AreaPreviewSelection.cached("builder", machine, Snapshot.class);
            }
            if (snapshot != null) {
                // The snapshot is stored again each frame, so the cache holds the latest values
                // seen.
                AreaPreviewSelection.remember("builder", machine, snapshot);
                requests.add(request(machine, snapshot.facing(), snapshot.settings(), snapshot.mode()));
            }
        }
        if (ModConfig.clientFlag("survey.builderPlacementPreview") || AreaPreviewButton.enabled("builder")) {
            // Prefers the main hand when it holds the builder, otherwise checks the off hand; the
            // held check below rejects a hand without one.
            InteractionHand hand = mc.player.getMainHandItem().is(ValdaVik.BUILDER_ITEM.get())
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack held = mc.player.getItemInHand(hand);
            if (held.is(ValdaVik.BUILDER_ITEM.get()) && mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                // Predicts the placement state of the held builder for its preview.
                BlockPlaceContext context = new BlockPlaceContext(mc.player, hand, held, hit);
                BlockState placement = ValdaVik.BUILDER.get().getStateForPlacement(context);
                if (placement != null) {
                    // The placement preview uses default card settings in BUILD mode at the cell
                    // the builder would occupy.
                    requests.add(request(context.getClickedPos(), placement.getValue(BuilderBlock.FACING),
                            ShapeCardData.defaults(), BuilderBlockEntity.BUILD));
                }
            }
        }

        HashSet<Key> nextActive = new HashSet<>();
        for (Request request : requests) {
            nextActive.add(request.key());
        }
        // activeKeys is swapped only when the request set changes, and Set.copyOf makes it
        // immutable.
        if (!nextActive.equals(activeKeys)) {
            activeKeys = Set.copyOf(nextActive);
            // Retry guides that exceeded the total limit once the active set changes.
            GUIDES.entrySet().removeIf(entry -> entry.getValue().totalLimitReached());
        }
        // At most two inactive guides stay cached; extra ones are removed oldest first thanks to
        // the map's access order.
        int inactive = 0;
        for (Key key : GUIDES.keySet()) {
            if (!activeKeys.contains(key)) {
                inactive++;
            }
        }
        Iterator<Map.Entry<Key, Guide>> iterator = GUIDES.entrySet().iterator();
        while (iterator.hasNext() && inactive > 2) {
            if (!activeKeys.contains(iterator.next().getKey())) {
                iterator.remove();
                inactive--;
            }
        }

        // Draw each distinct request once; all guides share the total edge limit.
        remainingRenderEdges = totalEdgeLimit;
        // Several sources can produce the same key, such as an open menu and the held item aimed
        // at the same cell; the set keeps one draw per key.
        HashSet<Key> drawn = new HashSet<>();
        for (Request request : requests) {
            if (drawn.add(request.key())) {
                draw(event, request);
            }
        }
    }

    /**
     * Reads the current client config on each call, so a settings change yields a different Key;
     * immutable() keeps a mutable position from altering the key later.
     */
    private static Request request(BlockPos machine, Direction facing, ShapeCardData settings, int mode) {
        return new Request(new Key(machine.immutable(), facing, settings,
                ModConfig.clientInt("survey.voxelEdgeLimit"), ModConfig.clientInt("survey.beamThicknessPixels"),
                ModConfig.clientInt("survey.beaconDashLengthBlocks"), ModConfig.clientInt("survey.beaconDashGapBlocks")),
                mode);
    }

    private static void draw(ExtractLevelRenderStateEvent event, Request request) {
        Key key = request.key();
        BlockPos machine = key.machine();
        ShapeCardData settings = key.settings();
        int rgb = request.mode() == BuilderBlockEntity.RECLAIM ? 0xF49D33 : 0x05C4CE; // RECLAIM orange / BUILD cyan.

        // computeIfAbsent also marks the guide as most recently used; retained then sums what
        // every cached guide holds, this one included.
        Guide guide = GUIDES.computeIfAbsent(key, Guide::new);
        int retained = 0;
        for (Guide cached : GUIDES.values()) {
            retained += cached.retainedEdges();
        }
        // wanted is the work this guide could use now: the tick budget, capped by its remaining
        // beam allowance, or 0 once it is finished.
        int wanted = guide.lines != null ? 0 : Math.min(remainingWork,
                Math.max(0, key.edgeLimit() - (guide.converting == null ? 0 : guide.converting.size())));
        Iterator<Map.Entry<Key, Guide>> cached = GUIDES.entrySet().iterator();
        // Inactive guides are evicted oldest first until free total capacity covers wanted; active
        // guides are never evicted here.
        while (cached.hasNext() && totalEdgeLimit - retained < wanted) {
            Map.Entry<Key, Guide> entry = cached.next();
            if (!activeKeys.contains(entry.getKey())) {
                retained -= entry.getValue().retainedEdges();
                cached.remove();
            }
        }
        // Capacity is what the guide already holds plus the free total; with total 1000, 700
        // retained overall and 100 in this guide, it gets 100 + 300 = 400.
        guide.advance(guide.retainedEdges() + Math.max(0, totalEdgeLimit - retained));
        // Guides are drawn in request order, so earlier ones use up the frame's allowance first; a
        // later finished guide that no longer fits is labelled as total-limited and not rendered.
        boolean renderLimited = guide.lines != null && guide.lines.size() > remainingRenderEdges;

        String shape = settings.shape().name().toLowerCase(Locale.ROOT);
        String size = shape + " " + (settings.hollow() ? "HOLLOW" : "SOLID")
                + " W" + settings.width() + " H" + settings.height() + " L" + settings.length()
                + (request.mode() == BuilderBlockEntity.RECLAIM ? " RECLAIM" : " BUILD");
        // Label precedence: a total limit first, then the per-guide limit, then progress while
        // unfinished.
        if (guide.totalLimitReached() || renderLimited) {
            size += " // DETAIL LIMIT TOTAL " + totalEdgeLimit + " BEAMS";
        } else if (guide.limitReached()) {
            size += " // DETAIL LIMIT " + key.edgeLimit() + " EDGES/BEAMS";
        } else if (guide.lines == null) {
            size += " // PREVIEW " + guide.progressPercent() + "%";
        }
        // The label and bounds are drawn for every request, even when no beams follow.
        SurveyBeacons.labelOnly(event, settings.bounds(machine, key.facing()), machine,
                SurveyBeacons.label("BUILDER", machine, size), rgb);
        if (guide.lines == null || guide.lines.isEmpty() || renderLimited) {
            return;
        }
        remainingRenderEdges -= guide.lines.size();

        ClientLevel level = Minecraft.getInstance().level;
        // pulse stays between 0.97 and 1.0: sin is mapped to 0..1 and scaled by 0.03, so sin = 1
        // gives 0.97 + 0.03 = 1.0.
        double pulse = ModConfig.clientFlag("survey.pulse") ? 0.97D + 0.03D * (Math.sin(level.getGameTime() * 0.055D) + 1.0D) * 0.5D : 1.0D;
        // alpha is 255 scaled by the opacity percentage and pulse; opacity 50 with pulse 1.0 gives
        // 127.
        int alpha = (int) (255 * ModConfig.clientInt("survey.beaconOpacity") / 100.0D * pulse);
        // Gizmos added inside this block go to the per-frame collection, which try-with-resources
        // closes after the loop.
        try (Gizmos.TemporaryCollection ignored = event.getLevelRenderer().collectPerFrameGizmos()) {
            for (PreviewBeamGeometry.Prism line : guide.lines) {
                // The alpha byte is shifted above the 24-bit RGB colour to form one ARGB value.
                PreviewBeamRenderer.draw(line, (alpha << 24) | rgb);
            }
        }
    }

    /**
     * Only static state and methods; never instantiated.
     */
    private BuilderPreview() {
    }
}
