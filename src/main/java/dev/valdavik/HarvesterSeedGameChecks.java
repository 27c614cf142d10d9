/*
 * Runs the harvester's seed-input handling against a real server level. Each scenario builds a
 * harvester block entity over a four-cell farmland plot, ticks it by hand, and compares slots,
 * energy, hoe damage and the world crop against the loot the machine saved under pending_drops.
 * The Fixture records every block it overwrites and every machine it creates, and closing it
 * restores the world and empties those machines. A reload is simulated by saving a machine and
 * loading the tag into a fresh instance, and savedLoot edits that tag to inject a chosen pending
 * harvest.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Actual-world harvest/replant cycles for the persistent seed-input inventory. */
public final class HarvesterSeedGameChecks {
    /**
     * Throwing AssertionError fails the game test at the first broken condition and skips the
     * remaining scenarios; the Fixture is still closed and the config is still restored on the way
     * out.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    /**
     * The harvester is only attached through setLevel and is never added to the level as a block,
     * so these direct calls are what advance its progress.
     */
    private static void ticks(HarvesterBlockEntity be, int count) {
        for (int i = 0; i < count; i++) be.tick();
    }

    /**
     * Sums matching stacks over the half-open range [start, end); for example, slots holding 64
     * and 3 wheat seeds give 67.
     */
    private static int count(HarvesterBlockEntity be, Item item, int start, int end) {
        int count = 0;
        for (int i = start; i < end; i++) {
            if (be.getItem(i).is(item)) count += be.getItem(i).getCount();
        }
        return count;
    }

    /**
     * The totals below imply nine input slots, 6 through 14: 576 fills all of them, and slots 7 to
     * 14 give 512.
     */
    private static int inputs(HarvesterBlockEntity be, Item item) {
        return count(be, item, HarvesterBlockEntity.SEED_START, HarvesterBlockEntity.OUTPUT_START);
    }

    /**
     * The full-output total of 1152 implies eighteen output slots, and slot 15 is the first of
     * them, since clearing it leaves 1088 cobblestone.
     */
    private static int outputs(HarvesterBlockEntity be, Item item) {
        return count(be, item, HarvesterBlockEntity.OUTPUT_START, HarvesterBlockEntity.OUTPUT_END);
    }

    /**
     * Counts one item however it is split into stacks; an empty list gives zero.
     */
    private static int count(List<ItemStack> drops, Item item) {
        return drops.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Reads the rolled but uncommitted loot by saving the entity and decoding its pending_drops
     * list; orElseThrow fails if the save has no such entry. The checks treat this list as the
     * loot left after the replant seed is reserved, so a commit returns it in full.
     */
    private static List<ItemStack> pending(HarvesterBlockEntity be) {
        return TagValueInput.create(ProblemReporter.DISCARDING, be.getLevel().registryAccess(), be.saveWithoutMetadata(be.getLevel().registryAccess()))
                .read("pending_drops", ItemStack.CODEC.listOf()).orElseThrow();
    }

    /**
     * The new entity has the same position, state and level, and it loads the source's complete
     * saved tag. The source object keeps working unless the caller stops it, which Fixture.load
     * does.
     */
    private static HarvesterBlockEntity reload(HarvesterBlockEntity source) {
        HarvesterBlockEntity be = new HarvesterBlockEntity(source.getBlockPos(), source.getBlockState());
        be.setLevel(source.getLevel());
        be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, source.getLevel().registryAccess(),
                source.saveWithoutMetadata(source.getLevel().registryAccess())));
        return be;
    }

    /**
     * Only cell 0 is inspected, because it is the cell each fixture makes mature. Nether wart is
     * not a CropBlock, so its AGE property is read instead.
     */
    private static void young(HarvesterBlockEntity be) {
        BlockState crop = be.getLevel().getBlockState(be.cell(0));
        check(crop.getBlock() instanceof CropBlock c ? c.getAge(crop) == 0
                : crop.is(Blocks.NETHER_WART) && crop.getValue(NetherWartBlock.AGE) == 0,
                "Committed harvest leaves the actual world crop at age zero");
    }

    /**
     * Holds the world edits of every scenario. previous keeps each touched position with the state
     * it had before its first edit, in insertion order, and machines gathers every created or
     * reloaded entity for cleanup.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        final List<HarvesterBlockEntity> machines = new ArrayList<>();

        Fixture(ServerLevel level) {
            this.level = level;
        }

        /**
         * putIfAbsent keeps the earliest state, so a cell set to wheat and then to a mature crop
         * is still restored to what stood there first. Flag 3 notifies both neighbours and
         * clients.
         */
        void set(BlockPos pos, BlockState state) {
            previous.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            level.setBlock(pos, state, 3);
        }

        /**
         * Every plot cell gets moist farmland with young wheat, and then cell 0 gets the tested
         * crop at full age, on soul sand for nether wart. Cell 0 is therefore the only mature crop
         * on the plot.
         */
        HarvesterBlockEntity machine(BlockPos pos, Block crop) {
            HarvesterBlockEntity be = new HarvesterBlockEntity(pos, ValdaVik.HARVESTER.get().defaultBlockState());
            be.setLevel(level);
            machines.add(be);
            // The four-cell loop below relies on a side of 2, which gives a 2 by 2 plot.
            check(be.plotSide() == 2, "Seed tests use the bounded base plot");
            for (int i = 0; i < 4; i++) {
                set(be.cell(i).below(), Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7));
                set(be.cell(i), Blocks.WHEAT.defaultBlockState());
            }
            if (crop == Blocks.NETHER_WART) {
                set(be.cell(0).below(), Blocks.SOUL_SAND.defaultBlockState());
                set(be.cell(0), crop.defaultBlockState().setValue(NetherWartBlock.AGE, 3));
            } else {
                set(be.cell(0), ((CropBlock) crop).getStateForAge(((CropBlock) crop).getMaxAge()));
            }
            // The netherite hoe starts at damage 0 and the energy starts at capacity, which are
            // the baselines the later hoe and energy checks compare against.
            be.setItem(HarvesterBlockEntity.HOE_SLOT, Items.NETHERITE_HOE.getDefaultInstance());
            be.energy.set(ModConfig.value("harvester.energyCapacity"));
            be.setRunning(true);
            return be;
        }

        /**
         * The old instance is stopped so that only the reloaded copy acts on the shared world.
         * Both instances stay in machines, so cleanup empties the stale copy as well.
         */
        HarvesterBlockEntity load(HarvesterBlockEntity be) {
            HarvesterBlockEntity loaded = HarvesterSeedGameChecks.reload(be);
            machines.add(loaded);
            be.setRunning(false);
            return loaded;
        }

        @Override
        public void close() {
            // Slots are emptied for every machine, including stale copies from before a reload.
            for (HarvesterBlockEntity be : machines) be.clearContent();
            // Reversing puts the most recently recorded positions first.
            var entries = new ArrayList<>(previous.entrySet());
            Collections.reverse(entries);
            // Every recorded cell is first set to air with client updates only, so neighbours are
            // not notified while the fixture's crops and supports vanish. The next loop then puts
            // each original state back with full updates.
            for (var entry : entries) level.setBlock(entry.getKey(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (var entry : entries) level.setBlock(entry.getKey(), entry.getValue(), 3);
        }
    }

    /**
     * The scenarios share one Fixture in a fixed order, and their plots are spaced 32 blocks apart
     * east or south of first.
     */
    public static void run(GameTestHelper helper, BlockPos first) {
        ModConfigSpec.BooleanValue auto = ModConfig.booleanSetting("harvester.autoOutput");
        boolean oldAuto = auto.get();
        try (Fixture world = new Fixture(helper.getLevel())) {
            // The slot totals in every check assume that nothing moves items out automatically.
            // clearCache drops the cached value so that later reads see the change.
            auto.set(false);
            auto.clearCache();
            actualLoot(world, first);
            emptyInputCycle(world, first.east(32));
            cropKinds(world, first.east(64));
            fullBuffers(world, first.east(160));
            suppliedSeedFreesSpace(world, first.east(192));
            mergingBeforeEmpty(world, first.east(224));
            lateSeedWhileOutputFull(world, first.south(64));
        } finally {
            auto.set(oldAuto);
            auto.clearCache();
        }
        System.out.println("HARVESTER SEED CHECK PASSED: real seed-input replenishment and empty-input harvest/replant/plant cycles, unsupported harvest into air with reserved seed returned, wheat/carrot/potato/beetroot/wart support, "
                + "input-first routing, lossless seed overflow, exact saved pending loot under full buffers, late supplied seeds, supplied-seed slot reuse, matching-stack planning and committed-only FE/tool wear.");
    }

    private static void actualLoot(Fixture world, BlockPos pos) {
        HarvesterBlockEntity be = world.machine(pos, Blocks.WHEAT);
        be.setItem(6, new ItemStack(Items.WHEAT_SEEDS, 5));
        // Stopping one tick short leaves the harvest rolled and saved as pending but not
        // committed, so its loot can be read now and compared after the commit.
        ticks(be, be.operationTicks() - 1);
        List<ItemStack> drops = pending(be);
        int fe = (int) be.energy.getAmountAsLong();
        // -9 is only a default for a missing key; the check requires -1, which the message ties to
        // a replant seed reserved from the rolled loot.
        check(be.saveWithoutMetadata(world.level.registryAccess()).getIntOr("pending_seed_slot", -9) == -1,
                "Actual mature wheat reserves its replanting seed from rolled loot");
        var storedDrops = be.saveWithoutMetadata(world.level.registryAccess()).get("pending_drops");
        // UPDATE_KNOWN_SHAPE suppresses neighbour shape updates, so the mature wheat stays on the
        // stone instead of breaking before the machine acts. The position is already recorded, so
        // the Fixture still restores it.
        world.level.setBlock(be.cell(0).below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE);
        be = world.load(be);
        check(storedDrops.equals(be.saveWithoutMetadata(world.level.registryAccess()).get("pending_drops")),
                "Reload preserves exact prepared loot before an unsupported harvest");
        be.tick(); // invalid replant support: no replacement seed is consumed.
        // For example, with 2 seeds in the loot, input ends at 8: the 5 supplied seeds, the
        // reserved seed and the 2 surplus seeds. No seed reaches output.
        check(world.level.getBlockState(be.cell(0)).isAir() && inputs(be, Items.WHEAT_SEEDS) == 6 + count(drops, Items.WHEAT_SEEDS)
                && outputs(be, Items.WHEAT_SEEDS) == 0 && outputs(be, Items.WHEAT) == count(drops, Items.WHEAT),
                "Invalid replant support commits the exact harvest into air and returns both reserved and surplus seeds to input");
        // fe was read before the reload, so the check shows the commit costs one energyCost and
        // one configured hoe use even without a replant.
        check(be.energy.getAmountAsLong() == fe - be.energyCost()
                && be.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == ModConfig.value("harvester.hoeDamagePerOperation"),
                "A committed harvest without replanting charges one operation and one configured hoe use");
        world.level.setBlock(be.cell(0).below(), Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7), Block.UPDATE_KNOWN_SHAPE);
        // A full operation is needed to plant the empty cell. With 2 loot seeds, input falls from
        // 8 to 7, and wheat output stays at the loot count, which shows the harvest is not
        // repeated.
        ticks(be, be.operationTicks());
        young(be);
        check(inputs(be, Items.WHEAT_SEEDS) == 5 + count(drops, Items.WHEAT_SEEDS)
                && outputs(be, Items.WHEAT) == count(drops, Items.WHEAT),
                "Restored support lets a returned seed plant the empty cell without repeating the harvest");
        check(be.energy.getAmountAsLong() == fe - 2 * be.energyCost()
                && be.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 2 * ModConfig.value("harvester.hoeDamagePerOperation"),
                "Later planting charges its own operation and configured hoe use");
        be.setRunning(false);
    }

    private static void emptyInputCycle(Fixture world, BlockPos pos) {
        HarvesterBlockEntity be = world.machine(pos, Blocks.CARROTS);
        // No seeds are supplied, so any replant must come from the carrots in the rolled loot.
        ticks(be, be.operationTicks() - 1);
        List<ItemStack> drops = pending(be);
        // A positive count means the loot holds surplus carrots beyond the reserved one; carrots
        // serve both as produce and as the planting item.
        check(inputs(be, Items.CARROT) == 0 && count(drops, Items.CARROT) > 0,
                "Real mature carrot loot supplies both its reserved replant and surplus without supplied seeds");
        be.tick();
        young(be);
        int carrots = inputs(be, Items.CARROT);
        // Every surplus carrot lands in input and none in output, because input is tried first.
        check(carrots == count(drops, Items.CARROT) && outputs(be, Items.CARROT) == 0,
                "Empty seed input receives the full surplus after one seed is reserved for replanting");
        // Going through world.set records the cell for restoration, and clearing it gives the
        // machine an empty cell to plant next.
        world.set(be.cell(1), Blocks.AIR.defaultBlockState());
        ticks(be, be.operationTicks());
        BlockState planted = world.level.getBlockState(be.cell(1));
        // The new carrot crop must have drawn exactly one carrot from the returned surplus.
        check(planted.is(Blocks.CARROTS) && ((CropBlock) Blocks.CARROTS).getAge(planted) == 0
                && inputs(be, Items.CARROT) == carrots - 1 && outputs(be, Items.CARROT) == 0,
                "Returned harvest seeds actually plant the next empty cell without any external refill");
        be.setRunning(false);
    }

    private static void cropKinds(Fixture world, BlockPos first) {
        // The two arrays are parallel, pairing each crop with its planting item; the plots lie at
        // first and at 32 and 64 blocks east of it.
        Block[] crops = {Blocks.POTATOES, Blocks.BEETROOTS, Blocks.NETHER_WART};
        Item[] seeds = {Items.POTATO, Items.BEETROOT_SEEDS, Items.NETHER_WART};
        for (int i = 0; i < crops.length; i++) {
            HarvesterBlockEntity be = world.machine(first.east(i * 32), crops[i]);
            ticks(be, be.operationTicks() - 1);
            List<ItemStack> drops = pending(be);
            be.tick();
            young(be);
            // Each planting item returns wholly to input, and none reaches output.
            check(inputs(be, seeds[i]) == count(drops, seeds[i]) && outputs(be, seeds[i]) == 0,
                    "Vanilla crop planting items return to seed input after an actual harvest");
            if (crops[i] == Blocks.BEETROOTS) check(outputs(be, Items.BEETROOT) == count(drops, Items.BEETROOT), "Beetroot produce remains harvest output");
            // Poisonous potatoes cannot be planted, so they must stay in output.
            if (crops[i] == Blocks.POTATOES) check(outputs(be, Items.POISONOUS_POTATO) == count(drops, Items.POISONOUS_POTATO), "Nonplantable poisonous potatoes remain harvest output");
            be.setRunning(false);
        }
    }

    private static void fullBuffers(Fixture world, BlockPos pos) {
        HarvesterBlockEntity be = world.machine(pos, Blocks.CARROTS);
        // Nine input slots of 64 wheat seeds make 576, and full cobblestone output leaves no room
        // anywhere for a carrot.
        for (int i = HarvesterBlockEntity.SEED_START; i < HarvesterBlockEntity.OUTPUT_START; i++) be.setItem(i, new ItemStack(Items.WHEAT_SEEDS, 64));
        for (int i = HarvesterBlockEntity.OUTPUT_START; i < HarvesterBlockEntity.OUTPUT_END; i++) be.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        int fe = (int) be.energy.getAmountAsLong();
        ticks(be, be.operationTicks());
        List<ItemStack> drops = pending(be);
        var savedDrops = be.saveWithoutMetadata(world.level.registryAccess()).get("pending_drops");
        // With nowhere to put the loot, the machine must report OUTPUT_FULL and commit nothing:
        // the crop stays mature, and energy and hoe are untouched.
        check(be.status() == HarvesterBlockEntity.OUTPUT_FULL && ((CropBlock) Blocks.CARROTS).isMaxAge(world.level.getBlockState(be.cell(0)))
                && inputs(be, Items.WHEAT_SEEDS) == 576 && outputs(be, Items.CARROT) == 0
                && be.energy.getAmountAsLong() == fe && be.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 0,
                "Full input and output preserve mature crop, all items, energy and hoe");
        be = world.load(be);
        // Two whole operation periods after the reload must neither reroll the saved loot nor
        // partly insert it.
        ticks(be, be.operationTicks() * 2);
        check(savedDrops.equals(be.saveWithoutMetadata(world.level.registryAccess()).get("pending_drops"))
                && inputs(be, Items.WHEAT_SEEDS) == 576 && outputs(be, Items.CARROT) == 0,
                "Waiting through reload never rerolls pending loot or partially inserts seeds");
        // Clearing output slot 15 frees 64 spaces. Input is still full of wheat seeds, so every
        // surplus carrot must overflow there.
        be.setItem(15, ItemStack.EMPTY);
        ticks(be, be.operationTicks());
        young(be);
        check(inputs(be, Items.WHEAT_SEEDS) == 576 && inputs(be, Items.CARROT) == 0
                && outputs(be, Items.CARROT) == count(drops, Items.CARROT)
                && be.energy.getAmountAsLong() == fe - be.energyCost(),
                "When seed input is full all exact surplus seeds overflow into newly available output without loss");
        be.setRunning(false);
        // This second plot, 32 blocks south, has empty input and full output, so the loot fits
        // only if all surplus goes to input.
        HarvesterBlockEntity inputOnly = world.machine(pos.south(32), Blocks.CARROTS);
        for (int i = HarvesterBlockEntity.OUTPUT_START; i < HarvesterBlockEntity.OUTPUT_END; i++) inputOnly.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        ticks(inputOnly, inputOnly.operationTicks());
        young(inputOnly);
        // 1152 is 18 stacks of 64, which confirms no output slot changed.
        check(inputs(inputOnly, Items.CARROT) > 0 && outputs(inputOnly, Items.CARROT) == 0
                && outputs(inputOnly, Items.COBBLESTONE) == 1152,
                "Full output allows a lossless carrot harvest when all surplus fits seed input");
        inputOnly.setRunning(false);
    }

    /**
     * Injects a chosen pending harvest by editing the saved tag and loading it back into the same
     * entity. Progress and cursor restart at zero, the pending state is cell 0's current block,
     * the next state is young wheat, the reserved seed is one wheat seed, and the drops are the
     * given stacks. seedSlot is stored as given: slot 6, or -1 or -2 in the callers.
     */
    private static HarvesterBlockEntity savedLoot(Fixture world, HarvesterBlockEntity be, List<ItemStack> drops, int seedSlot) {
        CompoundTag tag = be.saveWithoutMetadata(world.level.registryAccess());
        // Registry-aware ops let the block and item codecs write registry references into NBT.
        RegistryOps<Tag> ops = world.level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        tag.putInt("pending_cursor", 0);
        tag.putInt("pending_seed_slot", seedSlot);
        tag.putInt("pending_seed_plan_version", 0);
        tag.putInt("progress", 0);
        tag.put("pending_state", BlockState.CODEC.encodeStart(ops, world.level.getBlockState(be.cell(0))).getOrThrow());
        tag.put("pending_next", BlockState.CODEC.encodeStart(ops, Blocks.WHEAT.defaultBlockState()).getOrThrow());
        tag.put("pending_seed", ItemStack.CODEC.encodeStart(ops, Items.WHEAT_SEEDS.getDefaultInstance()).getOrThrow());
        tag.put("pending_drops", ItemStack.CODEC.listOf().encodeStart(ops, drops).getOrThrow());
        be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, world.level.registryAccess(), tag));
        return be;
    }

    /**
     * Slot 6 holds the single wheat seed named as the reserved seed slot, slots 7 to 14 and all
     * output are full, and the loot is one carrot. The carrot fits only if the reserved seed
     * leaves slot 6 first; 8 × 64 = 512 seeds then remain.
     */
    private static void suppliedSeedFreesSpace(Fixture world, BlockPos pos) {
        HarvesterBlockEntity be = world.machine(pos, Blocks.WHEAT);
        be.setItem(6, Items.WHEAT_SEEDS.getDefaultInstance());
        for (int i = 7; i < 15; i++) be.setItem(i, new ItemStack(Items.WHEAT_SEEDS, 64));
        for (int i = HarvesterBlockEntity.OUTPUT_START; i < HarvesterBlockEntity.OUTPUT_END; i++) be.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        savedLoot(world, be, List.of(Items.CARROT.getDefaultInstance()), 6);
        ticks(be, be.operationTicks());
        young(be);
        check(be.getItem(6).is(Items.CARROT) && be.getItem(6).getCount() == 1
                && inputs(be, Items.WHEAT_SEEDS) == 512 && outputs(be, Items.COBBLESTONE) == 1152,
                "Seed reservation frees its slot before room planning and transactional harvest insertion");
        be.setRunning(false);
    }

    /**
     * Slot 7 holds 63 carrots, slots 8 to 14 and all output are full, and slot 6 is empty, while
     * the loot is one carrot and one potato. Both fit only if the carrot tops slot 7 up to 64 and
     * the potato takes slot 6. If the carrot claimed slot 6, the potato would have no room.
     */
    private static void mergingBeforeEmpty(Fixture world, BlockPos pos) {
        HarvesterBlockEntity be = world.machine(pos, Blocks.WHEAT);
        be.setItem(7, new ItemStack(Items.CARROT, 63));
        for (int i = 8; i < 15; i++) be.setItem(i, new ItemStack(Items.WHEAT_SEEDS, 64));
        for (int i = HarvesterBlockEntity.OUTPUT_START; i < HarvesterBlockEntity.OUTPUT_END; i++) be.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        savedLoot(world, be, List.of(Items.CARROT.getDefaultInstance(), Items.POTATO.getDefaultInstance()), -1);
        ticks(be, be.operationTicks());
        young(be);
        check(be.getItem(7).getCount() == 64 && be.getItem(6).is(Items.POTATO) && outputs(be, Items.COBBLESTONE) == 1152,
                "Capacity planning and committed insertion both merge existing seeds before claiming an empty slot");
        be.setRunning(false);
    }

    /**
     * Output is full and no seeds are present, while the injected loot is 2 wheat, which is
     * produce rather than a planting item. The first check's message calls this harvest seedless.
     */
    private static void lateSeedWhileOutputFull(Fixture world, BlockPos pos) {
        HarvesterBlockEntity be = world.machine(pos, Blocks.WHEAT);
        for (int i = HarvesterBlockEntity.OUTPUT_START; i < HarvesterBlockEntity.OUTPUT_END; i++) be.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        savedLoot(world, be, List.of(new ItemStack(Items.WHEAT, 2)), -2);
        int fe = (int) be.energy.getAmountAsLong();
        ticks(be, be.operationTicks());
        var exactDrops = be.saveWithoutMetadata(world.level.registryAccess()).get("pending_drops");
        // The wait is blamed on output alone, and the crop stays mature with no energy or hoe use.
        check(be.status() == HarvesterBlockEntity.OUTPUT_FULL && ((CropBlock) Blocks.WHEAT).isMaxAge(world.level.getBlockState(be.cell(0)))
                && inputs(be, Items.WHEAT_SEEDS) == 0 && be.energy.getAmountAsLong() == fe && be.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 0,
                "A seedless harvest waits only for full output and preserves crop, FE and hoe");
        be = world.load(be);
        ticks(be, be.operationTicks() * 2);
        check(be.status() == HarvesterBlockEntity.OUTPUT_FULL && exactDrops.equals(be.saveWithoutMetadata(world.level.registryAccess()).get("pending_drops")),
                "Seedless full-output work keeps its exact persisted loot through reload and repeated ticks");
        // A seed placed during the wait must stay at count 1 in slot 6, with the loot, energy and
        // hoe unchanged.
        be.setItem(6, Items.WHEAT_SEEDS.getDefaultInstance());
        ticks(be, be.operationTicks());
        check(be.status() == HarvesterBlockEntity.OUTPUT_FULL && be.getItem(6).getCount() == 1 && be.energy.getAmountAsLong() == fe
                && be.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 0
                && exactDrops.equals(be.saveWithoutMetadata(world.level.registryAccess()).get("pending_drops")),
                "A seed supplied during an output wait is retained with unchanged rolled loot until commit");
        // A second reload shows that the late seed and the pending loot both persist.
        be = world.load(be);
        // Freeing output slot 15 lets the 2 wheat in, leaving 1152 - 64 = 1088 cobblestone. The
        // late seed replants cell 0, and exactly one energyCost and one hoe use are charged.
        be.setItem(15, ItemStack.EMPTY);
        ticks(be, be.operationTicks());
        young(be);
        check(be.getItem(6).isEmpty() && outputs(be, Items.WHEAT) == 2 && outputs(be, Items.COBBLESTONE) == 1088
                && be.energy.getAmountAsLong() == fe - be.energyCost()
                && be.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == ModConfig.value("harvester.hoeDamagePerOperation"),
                "Opening output after a late seed arrives harvests the original exact loot and replants once after reload");
        be.setRunning(false);
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private HarvesterSeedGameChecks() {}
}
