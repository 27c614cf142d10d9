// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * A dimension's blocks: loaded chunks hold sparse sections (air wherever nothing was set), block
 * entities sit in a map by position; every chunk counts as generated and loads when touched.
 */
public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");

    private static ResourceKey<Level> key(String id) { return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(id)); }

    /** Shared by a level and its client-side views. */
    protected static final class Storage {
        final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
        final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
        final Data data = new Data();
        final WorldBorder border = new WorldBorder();
    }

    private static final class Data implements ServerLevelData {
        long gameTime, dayTime;
        @Override public long getGameTime() { return gameTime; }
        @Override public long getDayTime() { return dayTime; }
        @Override public void setGameTime(long time) { gameTime = time; }
        @Override public void setDayTime(long time) { dayTime = time; }
    }

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final int minY, height;
    protected final Storage storage;
    protected final RandomSource random = RandomSource.create();
    private final TickRateManager tickRateManager = new TickRateManager();
    protected final List<Entity> entities = new ArrayList<>();
    public boolean captureBlockSnapshots;
    public boolean restoringBlockSnapshots;
    public ArrayList<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) { this(dimension, clientSide, new Storage()); }
    /** A view of another level's blocks (the client side of the integrated server). */
    protected Level(Level viewOf, boolean clientSide) { this(viewOf.dimension, clientSide, viewOf.storage); }
    private Level(ResourceKey<Level> dimension, boolean clientSide, Storage storage) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.storage = storage;
        boolean nether = dimension.equals(NETHER);
        minY = nether ? 0 : -64;
        height = nether ? 256 : 384;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public MinecraftServer getServer() { return null; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public RandomSource getRandom() { return random; }
    public WorldBorder getWorldBorder() { return storage.border; }
    public LevelData getLevelData() { return storage.data; }
    public long getGameTime() { return storage.data.gameTime; }
    public long getDayTime() { return storage.data.dayTime; }
    public TickRateManager tickRateManager() { return tickRateManager; }
    public FuelValues fuelValues() { return FuelValues.STANDARD; }
    public RecipeAccess recipeAccess() { return RecipeAccess.EMPTY; }
    @Override public int getMinY() { return minY; }
    @Override public int getHeight() { return height; }

    // Chunks

    @Override public boolean hasChunk(int chunkX, int chunkZ) { return storage.chunks.containsKey(ChunkPos.pack(chunkX, chunkZ)); }
    public boolean shouldTickBlocksAt(BlockPos pos) { return hasChunkAt(pos); }
    public boolean shouldTickBlocksAt(long chunkPos) { return storage.chunks.containsKey(chunkPos); }
    /** Loads (and so "generates") the chunk when needed. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        LevelChunk chunk = storage.chunks.get(key);
        if (chunk == null) storage.chunks.put(key, chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
        return chunk;
    }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    protected LevelChunk getChunkNow(int chunkX, int chunkZ) { return storage.chunks.get(ChunkPos.pack(chunkX, chunkZ)); }

    // Blocks

    @Override public BlockState getBlockState(BlockPos pos) {
        // Positions above or below the build range give plain air here, where the game returns
        // void air, so a test for void air never matches in this stub.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /** Changes one block: removal hooks for what leaves, a new block entity for what arrives. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockSnapshot snapshot = null;
        if (captureBlockSnapshots && !clientSide) capturedBlockSnapshots.add(snapshot = BlockSnapshot.create(dimension, this, pos, flags));
        BlockState old = getChunkAt(pos).setBlockState(pos, state);
        if (old == null || old == state) {
            if (snapshot != null) capturedBlockSnapshots.remove(snapshot);
            return false;
        }
        boolean sameBlock = old.is(state.getBlock()), moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        BlockEntity oldEntity = storage.blockEntities.get(pos);
        if (oldEntity != null && (!sameBlock || !state.hasBlockEntity())) {
            if (!clientSide && (flags & Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0) oldEntity.preRemoveSideEffects(pos, old);
            removeBlockEntity(pos);
        }
        if (!sameBlock && this instanceof ServerLevel server) old.affectNeighborsAfterRemoval(server, pos, moved);
        if (state.hasBlockEntity()) {
            BlockEntity entity = storage.blockEntities.get(pos);
            if (entity == null) {
                entity = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (entity != null) setBlockEntity(entity);
            } else {
                entity.setBlockState(state);
                tickers.remove(pos);
            }
        }
        if (!sameBlock) invalidateCapabilities(pos);
        if (!clientSide && (flags & Block.UPDATE_SKIP_ON_PLACE) == 0) state.onPlace(this, pos, old, moved);
        // Unlike the game, the change never reaches neighbours, shape updates, lighting or
        // markAndNotifyBlock, and recursionLeft goes unused, so for any flags only onPlace and the
        // removal hooks above run.
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        // The game's destroyBlock also plays the break effect and emits a block-destroy game
        // event; neither happens here.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    public void markAndNotifyBlock(BlockPos pos, LevelChunk chunk, BlockState oldState, BlockState newState, int flags, int recursionLeft) {
        // Only forwards to sendBlockUpdated, which is empty here; the game's version also updates
        // neighbours and shapes according to the flags.
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, oldState, newState, flags);
    }
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    /**
     * Empty here; in the game it marks the chunk holding pos as unsaved.
     */
    public void blockEntityChanged(BlockPos pos) {}

    // Block entities

    private final Map<BlockPos, Optional<BlockEntityTicker<BlockEntity>>> tickers = new HashMap<>();

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return storage.blockEntities.get(pos); }
    /** The loaded block entities. */
    public Collection<BlockEntity> blockEntities() { return Collections.unmodifiableCollection(storage.blockEntities.values()); }
    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        BlockEntity previous = storage.blockEntities.put(pos, entity);
        if (previous != null && previous != entity) previous.setRemoved();
        tickers.remove(pos);
        entity.setLevel(this);
        entity.clearRemoved();
        entity.onLoad();
    }
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = storage.blockEntities.remove(pos);
        tickers.remove(pos);
        if (entity != null) entity.setRemoved();
    }
    /** Runs each loaded block entity's ticker, taken from its block's getTicker and kept until its state changes. */
    @SuppressWarnings("unchecked")
    protected void tickBlockEntities() {
        for (BlockEntity entity : new ArrayList<>(storage.blockEntities.values())) {
            if (entity.isRemoved() || storage.blockEntities.get(entity.getBlockPos()) != entity) continue;
            BlockPos pos = entity.getBlockPos();
            Optional<BlockEntityTicker<BlockEntity>> ticker = tickers.computeIfAbsent(pos, p -> {
                BlockState state = entity.getBlockState();
                return state.getBlock() instanceof EntityBlock block
                        ? Optional.ofNullable(block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) entity.getType()))
                        : Optional.empty();
            });
            ticker.ifPresent(t -> t.tick(this, pos, entity.getBlockState(), entity));
        }
    }

    // Capabilities

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, BlockState state, BlockEntity entity, C context) {
        if (state == null) state = getBlockState(pos);
        if (entity == null && state.hasBlockEntity()) entity = getBlockEntity(pos);
        return capability.getCapability(this, pos, state, entity, context);
    }
    public void invalidateCapabilities(BlockPos pos) { BlockCapabilityCache.invalidate(this, pos); }

    // Entities

    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.removeIf(Entity::isRemoved);
        entities.add(entity);
        return true;
    }
    public List<Entity> getAllEntities() { entities.removeIf(Entity::isRemoved); return entities; }
    public List<? extends Player> players() { return List.of(); }

    public boolean mayInteract(Entity entity, BlockPos pos) { return getWorldBorder().isWithinBounds(pos); }
    public boolean noCollision(AABB box) { return noCollision(null, box, false); }
    public boolean noCollision(Entity entity, AABB box) { return noCollision(entity, box, false); }
    /** True when no block's collision boxes intersect box. */
    public boolean noCollision(Entity entity, AABB box, boolean checkLiquid) {
        // Only block collision shapes are tested; the game's noCollision also counts colliding
        // entities and the world border.
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY) - 1; y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) continue;
                    if (checkLiquid && !state.getFluidState().isEmpty() && box.intersects(new AABB(pos))) return false;
                    VoxelShape shape = state.getCollisionShape(this, pos);
                    for (AABB part : shape.toAabbs()) if (part.move(pos).intersects(box)) return false;
                }
        return true;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.identifier() + "]"; }
}
