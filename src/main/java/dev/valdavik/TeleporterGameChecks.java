/*
 * Runs one GameTest pass over the teleporter block, its block entity and the per-level
 * TeleporterLinks reservation store, all inside a live ServerLevel. run checks the registry and
 * config defaults, opens a Fixture, pins three config values, then calls five scenario methods,
 * each on its own strip of blocks 48 blocks further east. Fixture logs every block it overwrites,
 * every setting it changes and every pad it creates, and its close releases those pads'
 * reservations and writes the logged blocks and settings back. All scenarios share one fake player
 * as owner and one TeleporterLinks store, so pads left linked by one scenario stay reserved for
 * the next unless unlinked. Any failed expectation throws from check and ends the run before the
 * success line is printed.
 */
package dev.valdavik;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Neo-backed GameTest coverage for the dedicated teleporter's persistence,
 * identity, collision, security, optional power and portable-removal rules.
 */
public final class TeleporterGameChecks {
    /**
     * Throws an AssertionError prefixed with "Teleporter: " when ok is false. Most calls join
     * several conditions with &&, so a failure reports only the shared message and not which term
     * was false.
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError("Teleporter: " + message);
        }
    }

    /**
     * Undo log for one test run. previous and settings are LinkedHashMaps, so close can walk them
     * in insertion order. putIfAbsent keeps the value from before the first change when a key is
     * written twice. pads holds every pad made through pad(), so close can release each
     * reservation.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        final Map<String, Integer> settings = new LinkedHashMap<>();
        final List<TeleporterBlockEntity> pads = new ArrayList<>();

        Fixture(ServerLevel level) {
            this.level = level;
        }

        /**
         * The value saved is the one read before this fixture's first change to the key, and close
         * writes it back. clearCache after set makes later get() calls read the new value, not a
         * cached one.
         */
        void config(String key, int value) {
            ModConfigSpec.IntValue setting = ModConfig.setting("teleporter." + key);
            settings.putIfAbsent(key, setting.get());
            setting.set(value);
            setting.clearCache();
        }

        void set(BlockPos pos, BlockState state) {
            // immutable() stops a mutable BlockPos passed in from changing the map key afterwards.
            // Only the state before the first write is kept, so writing to the same position twice
            // still restores the original block.
            previous.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            level.setBlock(pos, state, 16);
        }

        /**
         * Places the registered teleporter through set, so the block is restored on close. It then
         * fetches and casts the block entity the block created. The pad is added to pads before
         * the owner is assigned, so cleanup releases it even if a later step fails.
         */
        TeleporterBlockEntity pad(BlockPos pos, UUID owner) {
            set(pos, ValdaVik.TELEPORTER.get().defaultBlockState());
            TeleporterBlockEntity pad = (TeleporterBlockEntity) level.getBlockEntity(pos);
            check(pad != null, "Registered block creates its native block entity");
            pads.add(pad);
            pad.setOwner(owner);
            return pad;
        }

        /**
         * Sets the three blocks above pos to air, which gives the landing checks a known empty
         * standing volume above the pad.
         */
        void clearHeadroom(BlockPos pos) {
            for (int y = 1; y <= 3; y++) {
                set(pos.above(y), Blocks.AIR.defaultBlockState());
            }
        }

        /**
         * Replaces the pad's fields from a raw tag, the same way a reload would. The discarding
         * reporter drops decode problems silently. The level's registry access lets icon item
         * components decode.
         */
        void load(TeleporterBlockEntity pad, CompoundTag data) {
            pad.loadWithComponents(TagValueInput.create(
                    ProblemReporter.DISCARDING, level.registryAccess(), data));
        }

        void unlinkOwned(Player player) {
            // Fixture endpoints sometimes deliberately reuse valid positions to
            // simulate duplicated saves. Only a live endpoint can restore its
            // state; a rejected clone must not renounce the authoritative one.
            for (TeleporterBlockEntity pad : pads) {
                // The == test on the block entity at the pad's position skips any pad object that
                // is no longer the one the level holds there, for example after its block was
                // replaced.
                if (pad.canConfigure(player) && !pad.isRemoved()
                        && level.getBlockEntity(pad.getBlockPos()) == pad) {
                    pad.unlink(player);
                }
            }
        }

        @Override
        public void close() {
            // Reservations are released first, while the pad objects in the list are still usable.
            // Only then are the blocks rewritten.
            for (TeleporterBlockEntity pad : pads) {
                TeleporterLinks.get(level).release(pad);
            }

            // Every touched position is first set to air, newest first, and only then given back
            // its original state. A restored block is therefore written over air and not over a
            // teleporter still standing there.
            java.util.ArrayList<Map.Entry<BlockPos, BlockState>> entries =
                    new java.util.ArrayList<>(previous.entrySet());
            Collections.reverse(entries);
            for (Map.Entry<BlockPos, BlockState> entry : entries) {
                level.setBlock(entry.getKey(), Blocks.AIR.defaultBlockState(), 16);
            }
            for (Map.Entry<BlockPos, BlockState> entry : entries) {
                level.setBlock(entry.getKey(), entry.getValue(), 16);
            }
            // Settings are restored after the blocks, so the config is back to its pre-test values
            // once the fixture closes.
            settings.forEach((key, value) -> {
                ModConfigSpec.IntValue setting = ModConfig.setting("teleporter." + key);
                setting.set(value);
                setting.clearCache();
            });
        }
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A single fake player is the owner and actor for every scenario, so all pads share one
        // owner UUID in the links store.
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        // Converts a coordinate relative to the test structure into absolute level coordinates.
        // Only its X and Z are used below.
        BlockPos origin = helper.absolutePos(new BlockPos(524288, 0, 524288));
        // Keep the test height below the level's build limit.
        BlockPos pos = new BlockPos(origin.getX(), Math.min(220, level.getMaxY() - 12), origin.getZ());

        // Checks that the block's registry key, the item-to-block link and the default config
        // values match what the scenarios below assume.
        check(BuiltInRegistries.BLOCK.getKey(ValdaVik.TELEPORTER.get())
                .equals(Identifier.fromNamespaceAndPath("valdavik", "teleporter_pad")),
                "Native block registry ID");
        check(ValdaVik.TELEPORTER_ITEM.get().getBlock() == ValdaVik.TELEPORTER.get(),
                "Registered item places the same block");
        // getDefault is checked, not the live value, because the fixture rewrites the live values
        // right afterwards.
        check(ModConfig.setting("teleporter.maximumChannels").getDefault() == 32
                && ModConfig.setting("teleporter.standTicks").getDefault() == 5
                && ModConfig.setting("teleporter.energyCost").getDefault() == 0,
                "Default paired channels, brief contact and free travel");

        // try-with-resources runs Fixture.close even when a check throws, so blocks and config are
        // restored on failure as well.
        try (Fixture world = new Fixture(level)) {
            // These are pinned whatever the loaded config holds. For example, channel 32 being the
            // maximum and free travel both depend on them. A capacity of 100_000 also sets up the
            // excess-energy case in removalAndPortable.
            world.config("maximumChannels", 32);
            world.config("energyCost", 0);
            world.config("energyCapacity", 100_000);

            // Each scenario starts 48 blocks further east than the one before it, which keeps
            // their pads, headroom and offsets apart.
            channelsAndIcons(world, pos, player);
            identityAndPersistence(world, pos.east(48), player);
            safetyAndPower(world, pos.east(96), player);
            removalAndPortable(world, pos.east(144), player);
            movingWorldResolver(world, pos.east(192), player);
        }

        // Printed only when every check above returned without throwing.
        System.out.println("TELEPORTER BACKEND CHECKS PASSED: registry, half-height collision, "
                + "private paired channels, skip-full selection, ghost components, saved UUID reservations, "
                + "loaded/unloaded duplicate refusal, trusted relocation, stale identity rejection, safe "
                + "headroom/fluids/border, optional FE, portable identity isolation and validated moving-world transforms");
    }

    /**
     * Traces channel selection for one owner. A fresh pad sits at channel 0, unlinked. +1 picks
     * channel 1. Two pads fill channel 1, so the next +1 goes to 2. With the limit at 2 and both
     * channels full, +1 fails and leaves the pad at 0. -1 from unlinked wraps to the maximum, 32.
     */
    private static void channelsAndIcons(Fixture world, BlockPos pos, ServerPlayer player) {
        TeleporterBlockEntity first = world.pad(pos, player.getUUID());
        TeleporterBlockEntity second = world.pad(pos.east(3), player.getUUID());
        TeleporterLinks links = TeleporterLinks.get(world.level);
        check(first.channel() == 0 && second.channel() == 0 && first.status() == TeleporterBlockEntity.UNLINKED,
                "Fresh pads remain unlinked at channel0");
        check(first.changeChannel(player, 1) && first.channel() == 1, "Next from unlinked selects channel1");
        // A tick is needed to recompute status. With only one pad on channel 1 it moves to
        // WAITING.
        first.tick();
        check(first.status() == TeleporterBlockEntity.WAITING, "A single endpoint waits for its partner");
        check(second.changeChannel(player, 1) && second.channel() == 1
                && links.count(player.getUUID(), 1) == 2, "Two real pads reserve one private channel");
        // Both pads are ticked so that each one sees its partner and reports READY. Energy cost is
        // 0 here.
        first.tick();
        second.tick();
        check(first.status() == TeleporterBlockEntity.READY && second.status() == TeleporterBlockEntity.READY, "Free paired pads are ready without FE");

        TeleporterBlockEntity third = world.pad(pos.east(6), player.getUUID());
        TeleporterBlockEntity fourth = world.pad(pos.east(9), player.getUUID());
        check(third.changeChannel(player, 1) && third.channel() == 2
                && fourth.changeChannel(player, 1) && fourth.channel() == 2,
                "Arrow selection skips a full channel without stealing either endpoint");
        // The limit is lowered only for this one placement and is set back to 32 straight
        // afterwards.
        world.config("maximumChannels", 2);
        TeleporterBlockEntity blocked = world.pad(pos.east(12), player.getUUID());
        check(!blocked.changeChannel(player, 1) && blocked.channel() == 0
                && links.count(player.getUUID(), 1) == 2 && links.count(player.getUUID(), 2) == 2,
                "All channels full leaves another pad unlinked");
        world.config("maximumChannels", 32);

        TeleporterBlockEntity high = world.pad(pos.east(15), player.getUUID());
        check(high.changeChannel(player, -1) && high.channel() == 32,
                "Previous from unlinked reaches the maximum channel");
        // After lowering the limit, only high's stored channel and its single reservation on 32
        // are checked. The channel is not clamped.
        world.config("maximumChannels", 2);
        check(high.channel() == 32 && links.count(player.getUUID(), 32) == 1,
                "Lowered UI limit preserves an existing higher channel identity");
        world.config("maximumChannels", 32);

        UUID otherOwner = UUID.randomUUID();
        TeleporterBlockEntity foreign = world.pad(pos.east(18), otherOwner);
        // The channel is written into the saved tag and reloaded, not set with changeChannel,
        // because the fake player is not this pad's owner and its edits are refused, as the next
        // check shows.
        CompoundTag data = foreign.saveWithoutMetadata(world.level.registryAccess());
        data.putInt("channel", 1);
        world.load(foreign, data);
        check(foreign.registerEndpoint() && links.count(otherOwner, 1) == 1
                && links.count(player.getUUID(), 1) == 2,
                "Another owner has an independent channel1");
        check(!foreign.changeChannel(player, 1)
                && !foreign.setIcon(player, Items.STONE.getDefaultInstance())
                && !foreign.unlink(player), "Only the owner can edit channel or icon");

        // The sample has a count of 17, a custom name and custom data. The icon must keep every
        // component but hold a count of 1 and leave the sample's count unchanged.
        ItemStack sample = new ItemStack(Items.DIAMOND, 17);
        sample.set(DataComponents.CUSTOM_NAME, Component.literal("Mining return"));
        CustomData.update(DataComponents.CUSTOM_DATA, sample, tag -> {
            tag.putString("route", "home");
            tag.putInt("grade", 7);
        });
        check(first.setIcon(player, sample) && sample.getCount() == 17
                && first.icon().getCount() == 1
                && ItemStack.isSameItemSameComponents(first.icon(), sample),
                "Icon copies every component and consumes no sample item");
        // Zeroing the returned stack must not affect a later icon() call. This shows the accessor
        // returns a copy.
        ItemStack exposed = first.icon();
        exposed.setCount(0);
        check(first.icon().getCount() == 1, "Icon accessor does not expose mutable storage");
        // second gets the same icon as first. The partner lookup still returns second's padId,
        // because pairing follows owner and channel, not icon.
        check(second.setIcon(player, sample)
                && links.partner(first).padId().equals(second.padId()),
                "Matching visual icons never choose or alter links");

        // The dirty flag is cleared first, so the check covers only the two repeated
        // registerEndpoint calls.
        links.setDirty(false);
        check(first.registerEndpoint() && first.registerEndpoint() && !links.isDirty(),
                "Unchanged endpoint heartbeats do not dirty saved data");

        CompoundTag save = first.saveWithoutMetadata(world.level.registryAccess());
        // A new block entity at the same position, given the level but not placed in it, stands in
        // for a reloaded copy of first.
        TeleporterBlockEntity restored = new TeleporterBlockEntity(first.getBlockPos(), first.getBlockState());
        restored.setLevel(world.level);
        world.load(restored, save);
        check(restored.padId().equals(first.padId()) && restored.owner().equals(first.owner())
                && restored.channel() == first.channel()
                && ItemStack.isSameItemSameComponents(restored.icon(), sample),
                "BE persistence preserves link identity and full icon components");

        check(first.setIcon(player, ItemStack.EMPTY), "Owner clears ghost icon");
        // Loading the update tag into restored, which still holds the sample icon, must clear that
        // icon. The tag has to carry the empty icon, not leave the field out.
        CompoundTag update = first.getUpdateTag(world.level.registryAccess());
        world.load(restored, update);
        check(restored.icon().isEmpty(), "Native update tag clears a previous client icon");

        // Encodes the whole store to JSON and parses it back with registry-aware ops. Both owners'
        // channel 1 counts and first's endpoint must survive.
        RegistryOps<com.google.gson.JsonElement> ops =
                RegistryOps.create(JsonOps.INSTANCE, world.level.registryAccess());
        com.google.gson.JsonElement saved = TeleporterLinks.CODEC.encodeStart(ops, links).getOrThrow();
        TeleporterLinks decoded = TeleporterLinks.CODEC.parse(ops, saved).getOrThrow();
        check(decoded.count(player.getUUID(), 1) == 2
                && decoded.count(otherOwner, 1) == 1
                && decoded.endpoint(first.padId()).equals(links.endpoint(first.padId())),
                "SavedData codec preserves separate owners and paired endpoint locations");

        // Unlinking first sets its channel to 0 and drops channel 1's count from 2 to 1, leaving
        // second reserved.
        check(first.unlink(player) && first.channel() == 0
                && links.count(player.getUUID(), 1) == 1, "Unlink explicitly frees exactly one endpoint");
        world.unlinkOwned(player);
    }

    /**
     * Checks that a pad's UUID belongs to exactly one live location. Clones loaded from the same
     * tag are refused, an unloaded saved location is never given up, and an explicit relocation
     * moves the saved location while keeping the UUID.
     */
    private static void identityAndPersistence(Fixture world, BlockPos pos, ServerPlayer player) {
        TeleporterBlockEntity source = world.pad(pos, player.getUUID());
        TeleporterLinks links = TeleporterLinks.get(world.level);
        // -1 from unlinked selects the highest channel, as the first scenario showed.
        source.changeChannel(player, -1);
        CompoundTag saved = source.saveWithoutMetadata(world.level.registryAccess());

        TeleporterBlockEntity duplicate = world.pad(pos.east(4), player.getUUID());
        // duplicate now carries source's pad_id, owner and channel at a position 4 blocks east.
        world.load(duplicate, saved);
        TeleporterLinks.Endpoint original = links.endpoint(source.padId());
        check(!duplicate.registerEndpoint() && !links.notifyRelocated(duplicate)
                && links.endpoint(source.padId()).equals(original),
                "A loaded clone cannot steal a live endpoint, even through the movement hook");
        // Runs the removal hook on the refused clone. source's endpoint must be unchanged
        // afterwards.
        duplicate.preRemoveSideEffects(duplicate.getBlockPos(), duplicate.getBlockState());
        check(links.endpoint(source.padId()).equals(original),
                "Removing a rejected clone cannot release the original reservation");

        // An unloaded reservation is an absolute dimension/position lease, not a
        // disposable cache. Ordinary loading must fail closed instead of forcing
        // the chunk or appropriating the remembered location.
        BlockPos unseen = new BlockPos(25_000_000, pos.getY(), 25_000_000);
        // Checks that the far position's chunk is not loaded, so the lease below really refers to
        // an unloaded location.
        check(!world.level.hasChunkAt(unseen),
                "Unloaded reservation fixture does not load or generate its canonical chunk");
        // An endpoint record with source's UUID (via duplicate) that points at the unloaded
        // position.
        TeleporterLinks.Endpoint oldEndpoint = new TeleporterLinks.Endpoint(duplicate.padId(),
                duplicate.owner(), duplicate.channel(), world.level.dimension(), unseen);
        RegistryOps<com.google.gson.JsonElement> ops =
                RegistryOps.create(JsonOps.INSTANCE, world.level.registryAccess());
        // The store codec parses a bare array of endpoint entries, so one encoded entry builds a
        // store that holds only this reservation.
        com.google.gson.JsonArray entries = new com.google.gson.JsonArray();
        entries.add(TeleporterLinks.Endpoint.CODEC.encodeStart(ops, oldEndpoint).getOrThrow());
        TeleporterLinks unloaded = TeleporterLinks.CODEC.parse(ops, entries).getOrThrow();
        // register is called twice to show that a second attempt is still refused and the saved
        // position stays put.
        check(!unloaded.register(duplicate) && !unloaded.register(duplicate)
                && unloaded.endpoint(duplicate.padId()).pos().equals(unseen),
                "Ordinary load cannot replace an unloaded canonical UUID; repeated load order is stable");
        TeleporterBlockEntity otherClone = world.pad(pos.east(8), player.getUUID());
        world.load(otherClone, saved);
        check(!unloaded.register(otherClone) && unloaded.count(source.owner(), source.channel()) == 1
                && unloaded.endpoint(source.padId()).pos().equals(unseen),
                "Another clone still cannot appropriate a saved unloaded endpoint");

        // A chunk unload and a detached setRemoved() must both keep the
        // position reservation for later travel.
        source.onChunkUnloaded();
        // source is marked removed while still holding its reservation. The reservation must stay
        // after both calls.
        source.setRemoved();
        check(links.endpoint(source.padId()).equals(original),
                "Chunk unload and detached BE removal retain their reservation");
        // Unlike the earlier attempt, relocation now succeeds because source is unloaded and
        // removed. The endpoint then points at duplicate's position under the same UUID.
        check(links.notifyRelocated(duplicate) && duplicate.registerEndpoint()
                && links.endpoint(source.padId()).pos().equals(duplicate.getBlockPos()),
                "Trusted movement updates the saved location while retaining the same UUID");
        // Resolving the pre-move endpoint record must give null, so travel cannot reach the old
        // position.
        check(links.resolveLoaded(world.level.getServer(), original) == null,
                "A stale old location never resolves after relocation");
        // clearRemoved brings the old object back as if reloaded. Its registration must fail while
        // the endpoint stays at duplicate's position.
        source.clearRemoved();
        check(!source.registerEndpoint()
                && links.endpoint(source.padId()).pos().equals(duplicate.getBlockPos()),
                "Reloading the old serialized copy cannot steal identity from the moved live endpoint");

        // A SavedData round trip must keep the moved position and the unchanged UUID.
        com.google.gson.JsonElement encoded =
                TeleporterLinks.CODEC.encodeStart(ops, links).getOrThrow();
        TeleporterLinks decoded = TeleporterLinks.CODEC.parse(ops, encoded).getOrThrow();
        check(decoded.endpoint(source.padId()).pos().equals(duplicate.getBlockPos())
                && decoded.endpoint(source.padId()).padId().equals(source.padId()),
                "Moved identity and new location survive a SavedData round trip");
        world.unlinkOwned(player);
    }

    /**
     * Checks the landing rules against the real collision shape, fluids and world border. It then
     * checks how reloaded statuses interact with idle ticks, a wrong partner UUID and the optional
     * energy cost.
     */
    private static void safetyAndPower(Fixture world, BlockPos pos, ServerPlayer player) {
        TeleporterBlockEntity source = world.pad(pos, player.getUUID());
        TeleporterBlockEntity target = world.pad(pos.east(4), player.getUUID());
        source.changeChannel(player, 1);
        target.changeChannel(player, 1);

        // Collision is a half slab, but arrival still checks the player's actual
        // standing volume.
        world.clearHeadroom(target.getBlockPos());
        // Landing is checked with the headroom above the target set to air.
        check(TeleporterTravel.safeLanding(player, target),
                "Clear half-slab arrival provides native standing headroom");
        // The collision box of the placed state must span y 0.0 to 0.5 at the target.
        AABB bounds = target.getBlockState()
                .getCollisionShape(world.level, target.getBlockPos()).bounds();
        check(bounds.minY == 0.0D && bounds.maxY == 0.5D,
                "Native collision is exactly half a block tall");

        // Stone, then water, is placed directly above the target, and each must be refused. The
        // air written afterwards restores the clear headroom.
        world.set(target.getBlockPos().above(), Blocks.STONE.defaultBlockState());
        check(!TeleporterTravel.safeLanding(player, target),
                "Solid head obstruction is refused");
        world.set(target.getBlockPos().above(), Blocks.WATER.defaultBlockState());
        check(!TeleporterTravel.safeLanding(player, target),
                "Fluid in the arrival volume is refused");
        world.set(target.getBlockPos().above(), Blocks.AIR.defaultBlockState());
        // The world border belongs to the whole level, so its center and size are saved here and
        // put back in the finally block.
        WorldBorder border = world.level.getWorldBorder();
        double x = border.getCenterX();
        double z = border.getCenterZ();
        double size = border.getSize();
        try {
            // Shrink the border around the target so the arrival box lies outside it.
            border.setCenter(target.getBlockPos().getX() + 0.5D,
                    target.getBlockPos().getZ() + 0.5D);
            // A border 0.1 blocks wide, centered on the target's middle, is narrower than any
            // player box, so the arrival volume is partly outside it.
            border.setSize(0.1D);
            check(!TeleporterTravel.safeLanding(player, target),
                    "An arrival box outside the actual world border is refused");
        } finally {
            border.setCenter(x, z);
            border.setSize(size);
        }

        // Exercise the real reloaded BE rather than only this one in-memory
        // object. A reloaded obstruction status is not repainted READY by an
        // idle tick.
        CompoundTag stable = source.saveWithoutMetadata(world.level.registryAccess());
        // The status is forced to OBSTRUCTED through a reload. A tick with nothing changed must
        // keep it.
        stable.putInt("status", TeleporterBlockEntity.OBSTRUCTED);
        world.load(source, stable);
        check(source.registerEndpoint(), "Reloaded source recovers its own reservation");
        source.tick();
        check(source.status() == TeleporterBlockEntity.OBSTRUCTED, "Known obstruction is not repainted READY by an idle tick");

        CompoundTag actualTarget = target.saveWithoutMetadata(world.level.registryAccess());
        // A copy of target's tag with a random pad_id makes the loaded target a pad the source's
        // link does not expect. The source is reloaded as READY to show that the tick lowers it to
        // UNAVAILABLE.
        CompoundTag wrong = actualTarget.copy();
        wrong.putString("pad_id", UUID.randomUUID().toString());
        world.load(target, wrong);
        stable.putInt("status", TeleporterBlockEntity.READY);
        world.load(source, stable);
        source.registerEndpoint();
        source.tick();
        check(source.status() == TeleporterBlockEntity.UNAVAILABLE, "Loaded wrong UUID is unavailable rather than READY");
        // The real target tag is reloaded and re-registered, so the energy checks below start from
        // a valid pair.
        world.load(target, actualTarget);
        target.registerEndpoint();

        // Worked case: the cost is 37 and the stored energy is 36, so the status becomes NO_POWER
        // and the energy stays at 36.
        world.config("energyCost", 37);
        source.energy.set(36);
        source.tick();
        check(source.status() == TeleporterBlockEntity.NO_POWER && source.energy.getAmountAsLong() == 36,
                "Optional source cost rejects insufficient power without spending FE");
        // With exactly 37 stored and the status reloaded as NO_POWER, one tick returns READY. This
        // contrasts with OBSTRUCTED above, which a tick keeps. The energy stays at 37, because
        // validation charges nothing.
        source.energy.set(37);
        stable = source.saveWithoutMetadata(world.level.registryAccess());
        stable.putInt("status", TeleporterBlockEntity.NO_POWER);
        world.load(source, stable);
        source.registerEndpoint();
        source.tick();
        check(source.status() == TeleporterBlockEntity.READY && source.energy.getAmountAsLong() == 37,
                "Exact optional FE permits readiness and idle validation spends nothing");

        // The block energy capability on all six faces must be the same object as source.energy.
        for (Direction side : Direction.values()) {
            check(world.level.getCapability(Capabilities.Energy.BLOCK,
                    source.getBlockPos(), side) == source.energy,
                    "Optional FE automation is available on every side");
        }
        // Free travel is restored for the later scenarios. The fixture also resets the value on
        // close.
        world.config("energyCost", 0);
    }

    /**
     * Checks that removal frees reservations. It also checks that a broken pad drops one item
     * carrying only its energy, and that placing that item yields a new unlinked identity.
     */
    private static void removalAndPortable(Fixture world, BlockPos pos, ServerPlayer player) {
        TeleporterBlockEntity pad = world.pad(pos, player.getUUID());
        pad.changeChannel(player, 1);
        TeleporterLinks links = TeleporterLinks.get(world.level);
        UUID id = pad.padId();
        int channel = pad.channel();

        // setRemoved runs before the removal hook here, so the release cannot depend on the store
        // still seeing a live pad object.
        pad.setRemoved();
        pad.preRemoveSideEffects(pos, pad.getBlockState());
        check(links.endpoint(id) == null && links.count(player.getUUID(), channel) <= 1,
                "Removal releases its canonical reservation even after setRemoved detached the live reference");

        TeleporterBlockEntity actual = world.pad(pos.east(4), player.getUUID());
        actual.changeChannel(player, 1);
        UUID actualId = actual.padId();
        // Overwriting the block with air through the level is the real replacement path. The
        // endpoint must be gone afterwards.
        world.set(actual.getBlockPos(), Blocks.AIR.defaultBlockState());
        check(links.endpoint(actualId) == null,
                "Actual world block replacement frees its endpoint reservation");

        TeleporterBlockEntity source = world.pad(pos.east(8), player.getUUID());
        source.changeChannel(player, 1);
        // 333_333 is more than the energyCapacity of 100_000 pinned in run, so this pad holds more
        // energy than its capacity.
        source.energy.set(333_333);
        source.setIcon(player, Items.EMERALD.getDefaultInstance());
        BlockState state = source.getBlockState();
        // Computes drops as if the fake player mined with a wooden pickaxe. The block entity is
        // passed so its data can reach the dropped item.
        List<ItemStack> drops = Block.getDrops(state, world.level, source.getBlockPos(), source, player,
                Items.WOODEN_PICKAXE.getDefaultInstance());
        check(drops.size() == 1 && drops.getFirst().is(ValdaVik.TELEPORTER_ITEM.get()),
                "Native loot yields exactly one teleporter block");
        // Custom data is read with an empty fallback. getIntOr below then gives 0 when the energy
        // field is missing.
        CompoundTag portable = drops.getFirst().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        check(portable.getIntOr("stored_fe", 0) == 333_333 && !portable.contains("pad_id")
                && !portable.contains("owner") && !portable.contains("channel"),
                "Ordinary drops carry FE but no reusable endpoint identity or owner channel");

        TeleporterBlockEntity replacement = world.pad(pos.east(12), player.getUUID());
        // The dropped stack is applied to a freshly placed pad the way a placement would. The pad
        // must keep the 333_333 but get a new UUID, channel 0 and no icon.
        ValdaVik.TELEPORTER.get().setPlacedBy(world.level, replacement.getBlockPos(),
                replacement.getBlockState(), player, drops.getFirst());
        check(!replacement.padId().equals(source.padId()) && replacement.channel() == 0
                && replacement.icon().isEmpty() && replacement.energy.getAmountAsLong() == 333_333,
                "Portable replacement retains excess FE but starts as a fresh unlinked identity");
        // Holding more than the capacity, the pad must accept 0 of 1 offered unit. The root
        // transaction is closed by try-with-resources without a commit call.
        try (Transaction tx = Transaction.openRoot()) {
            check(replacement.energy.insert(1, tx) == 0,
                    "Existing excess FE remains stored without accepting further energy");
        }
    }

    /**
     * Registers a position resolver that reports a landing point and dimension apart from the
     * pad's block. It checks which overlays resolveWorld and supporting accept and which they drop
     * in favor of the ordinary position.
     */
    private static void movingWorldResolver(Fixture world, BlockPos pos, ServerPlayer player) {
        TeleporterBlockEntity pad = world.pad(pos, player.getUUID());
        TeleporterBlockEntity decoy = world.pad(pos.east(4), player.getUUID());
        check(pad.changeChannel(player, 1), "Moving-world fixture reserves an ordinary endpoint");
        TeleporterLinks links = TeleporterLinks.get(world.level);
        TeleporterLinks.Endpoint endpoint = links.endpoint(pad.padId());
        MinecraftServer server = world.level.getServer();

        GlobalPos logical = GlobalPos.of(world.level.dimension(), pos);
        // ordinary is the block center at y + 0.5, the top of the half-height pad. physical is
        // shifted 12 blocks east and 2 up.
        Vec3 ordinary = new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        Vec3 physical = new Vec3(pos.getX() + 12.5D, pos.getY() + 2.5D, pos.getZ() + 0.5D);
        // A one-element array lets the anonymous resolver read overlays swapped in later. A
        // captured local variable would have to stay effectively final.
        TeleporterLinks.WorldPad[] offered = { new TeleporterLinks.WorldPad(logical, world.level.dimension(), physical) };
        Identifier id = Identifier.fromNamespaceAndPath("valdavik", "test_world_position_resolver");
        // The player's position and on-ground flag are saved because the checks move the fake
        // player, and the finally block puts both back.
        Vec3 previous = player.position();
        boolean grounded = player.onGround();
        TeleporterLinks.registerWorldPositionResolver(id, new TeleporterLinks.WorldPositionResolver() {
            @Override
            public Optional<TeleporterLinks.WorldPad> resolve(MinecraftServer ignored, UUID padId) {
                // An overlay is offered only for this pad's UUID. supporting offers the current
                // overlay whatever player is asked.
                return padId.equals(pad.padId()) ? Optional.of(offered[0]) : Optional.empty();
            }

            @Override
            public Optional<TeleporterLinks.WorldPad> supporting(ServerPlayer ignored) {
                return Optional.of(offered[0]);
            }
        });
        try {
            // The UUID still belongs to the ordinary endpoint. This resolver
            // only changes where an actual player is sampled in the owning world.
            TeleporterLinks.ResolvedPad resolved = links.resolveWorld(server, endpoint);
            check(resolved != null && resolved.pad() == pad && resolved.level() == world.level
                    && resolved.topCenter().equals(physical),
                    "An adapter preserves actual logical UUID while resolving a separate physical landing position");
            // Feet exactly at the physical top center count as standing on the pad. Moving 3
            // blocks sideways or 0.5 blocks up must not.
            player.setPos(physical.x, physical.y, physical.z);
            TeleporterLinks.ResolvedPad support = links.supporting(player);
            check(support != null && support.pad() == pad
                    && support.topCenter().equals(physical),
                    "Transformed source support accepts matching physical feet and dimension");
            player.setPos(physical.x + 3.0D, physical.y, physical.z);
            check(links.supporting(player) == null,
                    "Transformed support rejects another horizontal position");
            player.setPos(physical.x, physical.y + 0.5D, physical.z);
            check(links.supporting(player) == null,
                    "Transformed support rejects feet above the pad surface");
            player.setPos(physical.x, physical.y, physical.z);
            // Picks a dimension that differs from the test level, whichever one the level is.
            ResourceKey<Level> otherDimension = world.level.dimension().equals(Level.NETHER)
                    ? Level.OVERWORLD : Level.NETHER;
            offered[0] = new TeleporterLinks.WorldPad(logical, otherDimension, physical);
            check(links.supporting(player) == null,
                    "Transformed source support rejects a different physical dimension");

            // A stale or malformed overlay is discarded in favor of the
            // ordinary endpoint instead of accepting the wrong UUID.
            offered[0] = new TeleporterLinks.WorldPad(GlobalPos.of(world.level.dimension(), decoy.getBlockPos()),
                    world.level.dimension(), physical);
            resolved = links.resolveWorld(server, endpoint);
            check(resolved != null && resolved.pad() == pad && resolved.topCenter().equals(ordinary),
                    "A resolver naming another logical UUID is ignored in favor of the valid ordinary endpoint");

            // A NaN X coordinate must be ignored for resolving and must never support the standing
            // player.
            offered[0] = new TeleporterLinks.WorldPad(logical, world.level.dimension(),
                    new Vec3(Double.NaN, physical.y, physical.z));
            resolved = links.resolveWorld(server, endpoint);
            check(resolved != null && resolved.pad() == pad && resolved.topCenter().equals(ordinary)
                    && links.supporting(player) == null,
                    "Non-finite transformed coordinates cannot replace a valid ordinary endpoint or support a player");
            // An X coordinate 32 blocks past the border's maximum must be ignored in the same way,
            // and the ordinary endpoint must stay valid.
            offered[0] = new TeleporterLinks.WorldPad(logical, world.level.dimension(),
                    new Vec3(world.level.getWorldBorder().getMaxX() + 32.0D, physical.y, physical.z));
            resolved = links.resolveWorld(server, endpoint);
            check(resolved != null && resolved.pad() == pad && resolved.topCenter().equals(ordinary)
                    && links.supporting(player) == null,
                    "An out-of-border transform is ignored without invalidating its ordinary endpoint reservation");
        } finally {
            // The resolver is removed and the player restored even if a check above threw, so
            // later code sees neither the overlay nor the moved player.
            TeleporterLinks.removeWorldPositionResolver(id);
            player.setPos(previous.x, previous.y, previous.z);
            player.setOnGround(grounded);
        }
        // With the resolver gone, resolution must fall back to the block's own top center.
        TeleporterLinks.ResolvedPad restored = links.resolveWorld(server, endpoint);
        check(restored != null && restored.pad() == pad && restored.topCenter().equals(ordinary),
                "Removing an adapter restores ordinary world position resolution");
    }

    /**
     * Private constructor, since every member is static.
     */
    private TeleporterGameChecks() {
    }
}
