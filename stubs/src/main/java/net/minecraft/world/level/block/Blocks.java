// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the mod names, with plain hardness / resistance. */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", Block::new, Properties.of().air().noCollision().replaceable());
    public static final Block STONE = register("stone", Block::new, stone(1.5F, 6));
    public static final Block SMOOTH_STONE = register("smooth_stone", Block::new, stone(2, 6));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, stone(2, 6));
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().strength(-1, 3600000));
    public static final Block OBSIDIAN = register("obsidian", Block::new, stone(50, 1200));
    public static final Block DIRT = register("dirt", Block::new, Properties.of().strength(0.5F));
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, Properties.of().strength(0.5F));
    public static final Block ROOTED_DIRT = register("rooted_dirt", Block::new, Properties.of().strength(0.5F));
    /**
     * This is a plain Block here, so it neither spreads nor decays even though it takes random
     * ticks; the game uses GrassBlock.
     */
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, Properties.of().strength(0.6F).randomTicks());
    public static final Block DIRT_PATH = register("dirt_path", Block::new, Properties.of().strength(0.65F));
    public static final Block FARMLAND = register("farmland", FarmlandBlock::new, Properties.of().strength(0.6F).randomTicks());
    /**
     * Sand and gravel are plain blocks here and never fall, unlike the game's falling-block
     * classes.
     */
    public static final Block SAND = register("sand", Block::new, Properties.of().strength(0.5F));
    public static final Block GRAVEL = register("gravel", Block::new, Properties.of().strength(0.6F));
    public static final Block SOUL_SAND = register("soul_sand", Block::new, Properties.of().strength(0.5F));
    public static final Block GLASS = register("glass", TransparentBlock::new, Properties.of().strength(0.3F).noOcclusion());
    public static final Block GLOWSTONE = register("glowstone", Block::new, Properties.of().strength(0.3F));
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, Properties.of().strength(2, 3));
    public static final Block OAK_LOG = register("oak_log", RotatedPillarBlock::new, Properties.of().strength(2));
    public static final Block BIRCH_LOG = register("birch_log", RotatedPillarBlock::new, Properties.of().strength(2));
    public static final Block OAK_SLAB = register("oak_slab", SlabBlock::new, Properties.of().strength(2, 3));
    public static final Block OAK_STAIRS = register("oak_stairs", p -> new StairBlock(OAK_PLANKS.defaultBlockState(), p), Properties.of().strength(2, 3));
    public static final Block OAK_DOOR = register("oak_door", DoorBlock::new, Properties.of().strength(3).noOcclusion());
    public static final Block WHITE_BED = register("white_bed", BedBlock::new, Properties.of().strength(0.2F).noOcclusion());
    public static final Block SUNFLOWER = register("sunflower", DoublePlantBlock::new, Properties.of().instabreak().noCollision().replaceable());
    public static final Block HANGING_ROOTS = register("hanging_roots", Block::new, Properties.of().instabreak().noCollision().replaceable());
    public static final Block COAL_ORE = register("coal_ore", DropExperienceBlock::new, stone(3, 3));
    public static final Block IRON_ORE = register("iron_ore", DropExperienceBlock::new, stone(3, 3));
    public static final Block COPPER_ORE = register("copper_ore", DropExperienceBlock::new, stone(3, 3));
    public static final Block GOLD_ORE = register("gold_ore", DropExperienceBlock::new, stone(3, 3));
    public static final Block DIAMOND_ORE = register("diamond_ore", DropExperienceBlock::new, stone(3, 3));
    public static final Block GOLD_BLOCK = register("gold_block", Block::new, stone(3, 6));
    /**
     * This is a plain block that gives no redstone signal, unlike the game's powered block.
     */
    public static final Block REDSTONE_BLOCK = register("redstone_block", Block::new, stone(5, 6));
    /**
     * This is a plain Block with no power or connection state, unlike the game's redstone wire.
     */
    public static final Block REDSTONE_WIRE = register("redstone_wire", Block::new, Properties.of().instabreak().noCollision());
    /**
     * This is a plain Block, so using it opens no crafting menu as the game's does.
     */
    public static final Block CRAFTING_TABLE = register("crafting_table", Block::new, Properties.of().strength(2.5F));
    /**
     * This is a plain Block with no facing or extended state, and it never pushes, unlike the
     * game's piston.
     */
    public static final Block PISTON = register("piston", Block::new, Properties.of().strength(1.5F));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), Properties.of().strength(100).noCollision().replaceable());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), Properties.of().strength(100).noCollision().replaceable());
    /**
     * Fire and soul fire are plain blocks here that neither spread nor burn out, unlike the game's
     * fire.
     */
    public static final Block FIRE = register("fire", Block::new, Properties.of().instabreak().noCollision().replaceable());
    public static final Block SOUL_FIRE = register("soul_fire", Block::new, Properties.of().instabreak().noCollision().replaceable());
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().strength(2.5F));
    public static final Block HOPPER = register("hopper", HopperBlock::new, stone(3, 4.8F).noOcclusion());
    public static final Block FURNACE = register("furnace", p -> new FurnaceBlock(() -> BlockEntityType.FURNACE, p), stone(3.5F, 3.5F));
    public static final Block BLAST_FURNACE = register("blast_furnace", p -> new FurnaceBlock(() -> BlockEntityType.BLAST_FURNACE, p), stone(3.5F, 3.5F));
    public static final Block WHEAT = register("wheat", p -> new CropBlock(p, "wheat"), crop());
    public static final Block CARROTS = register("carrots", p -> new CropBlock(p, "carrot"), crop());
    public static final Block POTATOES = register("potatoes", p -> new CropBlock(p, "potato"), crop());
    public static final Block BEETROOTS = register("beetroots", BeetrootBlock::new, crop());
    public static final Block NETHER_WART = register("nether_wart", NetherWartBlock::new, crop());

    private static Properties stone(float hardness, float resistance) { return Properties.of().strength(hardness, resistance).requiresCorrectToolForDrops(); }
    private static Properties crop() { return Properties.of().instabreak().noCollision().randomTicks(); }

    private static <B extends Block> B register(String id, Function<Properties, B> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(id));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
