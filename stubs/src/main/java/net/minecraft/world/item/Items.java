// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item;

import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.ItemAbilities;

/**
 * The vanilla items the mod names, registered as minecraft:<id> when this class loads. Block items
 * place the vanilla block of the same id (seeds and crops: their crop block); burn times are
 * furnace fuel ticks.
 */
public final class Items {
    public static final Item AIR = item("air", p -> p);
    // blocks
    public static final Item STONE = block("stone", "stone", p -> p);
    public static final Item COBBLESTONE = block("cobblestone", "cobblestone", p -> p);
    public static final Item SMOOTH_STONE = block("smooth_stone", "smooth_stone", p -> p);
    public static final Item DIRT = block("dirt", "dirt", p -> p);
    public static final Item COARSE_DIRT = block("coarse_dirt", "coarse_dirt", p -> p);
    public static final Item ROOTED_DIRT = block("rooted_dirt", "rooted_dirt", p -> p);
    public static final Item GRASS_BLOCK = block("grass_block", "grass_block", p -> p);
    public static final Item DIRT_PATH = block("dirt_path", "dirt_path", p -> p);
    public static final Item FARMLAND = block("farmland", "farmland", p -> p);
    public static final Item SAND = block("sand", "sand", p -> p);
    public static final Item GRAVEL = block("gravel", "gravel", p -> p);
    public static final Item SOUL_SAND = block("soul_sand", "soul_sand", p -> p);
    public static final Item BEDROCK = block("bedrock", "bedrock", p -> p);
    public static final Item OBSIDIAN = block("obsidian", "obsidian", p -> p);
    public static final Item GLASS = block("glass", "glass", p -> p);
    public static final Item GLOWSTONE = block("glowstone", "glowstone", p -> p);
    public static final Item OAK_LOG = block("oak_log", "oak_log", p -> p.fuel(300));
    public static final Item BIRCH_LOG = block("birch_log", "birch_log", p -> p.fuel(300));
    public static final Item OAK_PLANKS = block("oak_planks", "oak_planks", p -> p.fuel(300));
    public static final Item OAK_SLAB = block("oak_slab", "oak_slab", p -> p.fuel(150));
    public static final Item OAK_DOOR = block("oak_door", "oak_door", p -> p.fuel(200));
    public static final Item GOLD_BLOCK = block("gold_block", "gold_block", p -> p);
    public static final Item REDSTONE_BLOCK = block("redstone_block", "redstone_block", p -> p);
    public static final Item IRON_ORE = block("iron_ore", "iron_ore", p -> p);
    public static final Item GOLD_ORE = block("gold_ore", "gold_ore", p -> p);
    public static final Item COPPER_ORE = block("copper_ore", "copper_ore", p -> p);
    public static final Item DIAMOND_ORE = block("diamond_ore", "diamond_ore", p -> p);
    public static final Item HANGING_ROOTS = block("hanging_roots", "hanging_roots", p -> p);
    public static final Item SUNFLOWER = block("sunflower", "sunflower", p -> p);
    public static final Item CHEST = block("chest", "chest", p -> p.fuel(300));
    public static final Item FURNACE = block("furnace", "furnace", p -> p);
    public static final Item BLAST_FURNACE = block("blast_furnace", "blast_furnace", p -> p);
    public static final Item CRAFTING_TABLE = block("crafting_table", "crafting_table", p -> p.fuel(300));
    public static final Item HOPPER = block("hopper", "hopper", p -> p);
    public static final Item PISTON = block("piston", "piston", p -> p);
    public static final Item REDSTONE = block("redstone", "redstone_wire", p -> p);
    // named only by the mod's recipes
    public static final Item BARREL = block("barrel", "barrel", p -> p.fuel(300));
    public static final Item CAULDRON = block("cauldron", "cauldron", p -> p);
    public static final Item COMPOSTER = block("composter", "composter", p -> p.fuel(300));
    public static final Item GRINDSTONE = block("grindstone", "grindstone", p -> p);
    public static final Item IRON_BARS = block("iron_bars", "iron_bars", p -> p);
    // seeds and crops
    public static final Item WHEAT_SEEDS = block("wheat_seeds", "wheat", p -> p);
    /**
     * Carrot and potato carry no food component in this stub, so they cannot be eaten, unlike in
     * the game, where both are food.
     */
    public static final Item CARROT = block("carrot", "carrots", p -> p);
    public static final Item POTATO = block("potato", "potatoes", p -> p);
    public static final Item BEETROOT_SEEDS = block("beetroot_seeds", "beetroots", p -> p);
    public static final Item NETHER_WART = block("nether_wart", "nether_wart", p -> p);
    public static final Item WHEAT = item("wheat", p -> p);
    /**
     * Beetroot and poisonous potato get no food component here either; in the game both are
     * edible, and the poisonous potato can poison the eater.
     */
    public static final Item BEETROOT = item("beetroot", p -> p);
    public static final Item POISONOUS_POTATO = item("poisonous_potato", p -> p);
    public static final Item BONE_MEAL = item("bone_meal", p -> p);
    // materials
    public static final Item COAL = item("coal", p -> p.fuel(1600));
    public static final Item RAW_IRON = item("raw_iron", p -> p);
    public static final Item RAW_GOLD = item("raw_gold", p -> p);
    public static final Item RAW_COPPER = item("raw_copper", p -> p);
    public static final Item IRON_INGOT = item("iron_ingot", p -> p);
    public static final Item GOLD_INGOT = item("gold_ingot", p -> p);
    public static final Item COPPER_INGOT = item("copper_ingot", p -> p);
    /**
     * Given no fire resistance here, unlike the game, where netherite items survive fire and lava
     * as dropped items; the same holds for the netherite hoe and pickaxe below.
     */
    public static final Item NETHERITE_INGOT = item("netherite_ingot", p -> p);
    public static final Item DIAMOND = item("diamond", p -> p);
    public static final Item EMERALD = item("emerald", p -> p);
    public static final Item QUARTZ = item("quartz", p -> p);
    public static final Item AMETHYST_SHARD = item("amethyst_shard", p -> p);
    public static final Item GLOWSTONE_DUST = item("glowstone_dust", p -> p);
    public static final Item SUGAR = item("sugar", p -> p);
    public static final Item PAPER = item("paper", p -> p);
    public static final Item MAP = item("map", p -> p);
    public static final Item ENDER_PEARL = item("ender_pearl", p -> p.stacksTo(16));
    public static final Item ENCHANTED_BOOK = item("enchanted_book", p -> p.stacksTo(1));
    public static final Item BUCKET = item("bucket", p -> p.stacksTo(16));
    public static final Item WATER_BUCKET = item("water_bucket", p -> p.stacksTo(1).craftRemainder(BUCKET));
    public static final Item LAVA_BUCKET = item("lava_bucket", p -> p.stacksTo(1).craftRemainder(BUCKET).fuel(20000));
    // tools
    public static final Item WOODEN_HOE = item("wooden_hoe", p -> p.tool(mineable("hoe"), 2.0F).durability(59).fuel(200).abilities(ItemAbilities.HOE_TILL));
    public static final Item IRON_HOE = item("iron_hoe", p -> p.tool(mineable("hoe"), 6.0F).durability(250).abilities(ItemAbilities.HOE_TILL));
    public static final Item NETHERITE_HOE = item("netherite_hoe", p -> p.tool(mineable("hoe"), 9.0F).durability(2031).abilities(ItemAbilities.HOE_TILL));
    public static final Item WOODEN_PICKAXE = item("wooden_pickaxe", p -> p.tool(mineable("pickaxe"), 2.0F).durability(59).fuel(200));
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", p -> p.tool(mineable("pickaxe"), 8.0F).durability(1561));
    public static final Item IRON_PICKAXE = item("iron_pickaxe", p -> p.tool(mineable("pickaxe"), 6.0F).durability(250));
    public static final Item NETHERITE_PICKAXE = item("netherite_pickaxe", p -> p.tool(mineable("pickaxe"), 9.0F).durability(2031));
    public static final Item IRON_SHOVEL = item("iron_shovel", p -> p.tool(mineable("shovel"), 6.0F).durability(250));

    private Items() {}

    private static TagKey<Block> mineable(String tool) { return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("mineable/" + tool)); }

    private static Item.Properties props(String id) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(id)));
    }

    private static Item item(String id, UnaryOperator<Item.Properties> p) {
        return Registry.register(BuiltInRegistries.ITEM, "minecraft:" + id, new Item(p.apply(props(id))));
    }

    /** A block item for the registered vanilla block blockId (a plain item if the level stand-in has no such block). */
    private static Item block(String id, String blockId, UnaryOperator<Item.Properties> p) {
        Block air = Blocks.AIR;
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(blockId));
        Item.Properties props = p.apply(props(id));
        // Falls back to a plain Item when the block is unregistered or air, so such an item places
        // nothing. The game always makes a BlockItem for these ids.
        return Registry.register(BuiltInRegistries.ITEM, "minecraft:" + id, block == null || block == air ? new Item(props) : new BlockItem(block, props));
    }
}
