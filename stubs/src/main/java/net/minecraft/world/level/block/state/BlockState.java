// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.*;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One combination of a block's property values. Instances are unique, so == compares states. */
public final class BlockState {
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("Name").forGetter(s -> BuiltInRegistries.BLOCK.getKey(s.owner)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(BlockState::propertyNames)
    ).apply(i, BlockState::fromNames));

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Property<?>, Map<Comparable<?>, BlockState>> neighbours;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = values; }

    public Block getBlock() { return owner; }
    public Holder<Block> getBlockHolder() { return owner.builtInRegistryHolder(); }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return getBlockHolder().is(tag); }
    public boolean is(Holder<Block> block) { return block.value() == owner; }
    public boolean isAir() { return owner.properties().isAir; }

    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }
    public <T extends Comparable<T>> T getValueOrElse(Property<T> property, T fallback) {
        return hasProperty(property) ? getValue(property) : fallback;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        return with(property, value);
    }
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        List<T> all = property.getPossibleValues();
        return with(property, all.get((all.indexOf(getValue(property)) + 1) % all.size()));
    }

    private BlockState with(Property<?> property, Comparable<?> value) {
        if (values.get(property).equals(value)) return this;
        if (neighbours == null) neighbours = new HashMap<>();
        Map<Comparable<?>, BlockState> row = neighbours.computeIfAbsent(property, p -> {
            Map<Comparable<?>, BlockState> m = new HashMap<>();
            for (Comparable<?> v : p.getPossibleValues()) {
                Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(values);
                key.put(p, v);
                m.put(v, owner.getStateDefinition().lookup(key));
            }
            return m;
        });
        BlockState next = row.get(value);
        if (next == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        return next;
    }

    // Behaviour, answered by the block.
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }
    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }
    /**
     * The game instead counts a state as blocking motion when it is solid, with cobweb and bamboo
     * saplings excepted. Here only the collision flag and air decide it.
     */
    public boolean blocksMotion() { return owner.properties().hasCollision && !isAir(); }
    public boolean isRandomlyTicking() { return owner.isRandomlyTicking(this); }
    public boolean canBeReplaced() { return owner.properties().replaceable || isAir(); }
    public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(this, context); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) { return owner.getCloneItemStack(level, pos, this, includeData); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(this, level, pos, context); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(this, level, pos, context); }
    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
    public net.minecraft.world.MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(this, level, pos); }
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean movedByPiston) { owner.onPlace(this, level, pos, old, movedByPiston); }
    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) { owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston); }

    /**
     * A full cube built from several boxes counts as not full here, while the game checks whether
     * the shape covers the whole cube.
     */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        List<AABB> boxes = getCollisionShape(level, pos).toAabbs();
        return boxes.size() == 1 && boxes.getFirst().equals(new AABB(0, 0, 0, 1, 1, 1));
    }
    /** The state a tool turns this into (a hoe tilling soil), or null; posts BlockToolModificationEvent first. */
    public BlockState getToolModifiedState(UseOnContext context, ItemAbility ability, boolean simulate) {
        BlockEvent.BlockToolModificationEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BlockToolModificationEvent(this, context, ability, simulate));
        if (event.isCanceled()) return null;
        if (event.getFinalState() != this) return event.getFinalState();
        return owner.getToolModifiedState(this, context, ability, simulate);
    }

    private Map<String, String> propertyNames() {
        Map<String, String> names = new LinkedHashMap<>();
        values.forEach((p, v) -> names.put(p.getName(), name(p, v)));
        return names;
    }
    private static BlockState fromNames(Identifier id, Map<String, String> names) {
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> e : names.entrySet()) {
            Property<?> property = block.getStateDefinition().getProperty(e.getKey());
            if (property != null) state = withName(state, property, e.getValue());
        }
        return state;
    }
    private static <T extends Comparable<T>> BlockState withName(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("Block{").append(BuiltInRegistries.BLOCK.getKey(owner)).append('}');
        if (!values.isEmpty()) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            values.forEach((p, v) -> j.add(p.getName() + "=" + name(p, v)));
            b.append(j);
        }
        return b.toString();
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.getName((T) v); }
}
