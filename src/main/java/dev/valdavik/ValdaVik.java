/*
 * Declares every block, item, block entity type, menu, particle, ticket type, recipe serializer,
 * ingredient type, game test function and creative tab of the valdavik mod through deferred
 * registers. The constructor attaches each register to the mod event bus, so the suppliers passed
 * to register() run only when the game fires the matching registry event; the static holders
 * become usable through get() after that. The constructor also registers the three config files,
 * the payload and compat listeners, and a handler that exposes energy, item and fluid handlers per
 * block entity and side. The static helpers at the end map upgrade and module item stacks to
 * numeric family codes and tiers, and slot acceptance and the module test build on those codes.
 */
package dev.valdavik;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.crafting.IngredientType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

@Mod(ValdaVik.ID)
public final class ValdaVik {
    /**
     * Namespace shared by every register, tag key and identifier below; changing it renames every
     * registry entry.
     */
    public static final String ID = "valdavik";

    /**
     * Deferred block register; each block entry's properties function runs when the block is built
     * during registration.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ID);

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);

    /**
     * Registers below are created with their target registry key, and nothing in them exists until
     * the constructor attaches them to the bus.
     */
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, ID);
    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, ID);
    /**
     * The false argument leaves this particle subject to the client's normal particle limiter.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TELEPORTER_SPARK = PARTICLES.register(
        "teleporter_spark", () -> new SimpleParticleType(false));
    public static final DeferredRegister<TicketType> TELEPORTER_TICKETS = DeferredRegister.create(
        Registries.TICKET_TYPE, ID);
    /**
     * The supplier hands back the static instance held by TeleporterTravel, so the ticket object
     * that code uses is the same one that gets this registry id.
     */
    public static final DeferredHolder<TicketType, TicketType> TELEPORTER_TICKET = TELEPORTER_TICKETS.register("teleporter",
        () -> TeleporterTravel.LOADING_TICKET);
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
        DeferredRegister.create(Registries.TEST_FUNCTION, ID);
    /**
     * The supplier yields a method reference to StorageGameChecks.run; gameTests later looks this
     * function up by getKey(), which is only valid once this holder is registered.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> STORAGE_TEST = TEST_FUNCTIONS.register(
        "storage", () -> StorageGameChecks::run);
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);

    /**
     * Hardness and resistance come from startup config keys read when the properties function runs
     * during registration; block properties are fixed once built, so a changed value needs a
     * restart. The matching item is registered further down as MINER_ITEM.
     */
    public static final DeferredBlock<MinerBlock> MINER = BLOCKS.registerBlock("chunk_miner", MinerBlock::new,
        properties -> properties.strength(ModConfig.startup("blocks.minerHardness"), ModConfig.startup("blocks.minerResistance"))
            .noOcclusion()
            .requiresCorrectToolForDrops());
    /**
     * Storage blocks share the storage hardness keys and, unlike the machines, do not require the
     * correct tool for drops.
     */
    public static final DeferredBlock<TechStorageBlock> CHEST = BLOCKS.registerBlock("storage_chest", TechStorageBlock::new,
        properties -> properties.strength(ModConfig.startup("blocks.storageHardness"), ModConfig.startup("blocks.storageResistance"))
            .noOcclusion());
    public static final DeferredBlock<TankBlock> FLUID_TANK = BLOCKS.registerBlock(
        "fluid_tank", TankBlock::new,
        properties -> properties.strength(ModConfig.startup("blocks.storageHardness"), ModConfig.startup("blocks.storageResistance"))
            .noOcclusion());
    /**
     * The interdimensional variants reuse the plain TechStorageBlock and TankBlock classes; they
     * differ here only by registry name.
     */
    public static final DeferredBlock<TechStorageBlock> INTERDIMENSIONAL_CHEST = BLOCKS
        .registerBlock("interdimensional_chest", TechStorageBlock::new,
            properties -> properties.strength(ModConfig.startup("blocks.storageHardness"),
                ModConfig.startup("blocks.storageResistance")).noOcclusion());
    public static final DeferredBlock<TankBlock> INTERDIMENSIONAL_TANK = BLOCKS.registerBlock("interdimensional_tank",
        TankBlock::new, properties -> properties.strength(ModConfig.startup("blocks.storageHardness"),
            ModConfig.startup("blocks.storageResistance")).noOcclusion());
    /**
     * Each simple block item shares its block's registry name, so block and item ids match.
     */
    public static final DeferredItem<BlockItem> CHEST_ITEM = ITEMS.registerSimpleBlockItem("storage_chest", CHEST);
    public static final DeferredItem<BlockItem> FLUID_TANK_ITEM = ITEMS.registerSimpleBlockItem("fluid_tank", FLUID_TANK);
    public static final DeferredItem<BlockItem> LINKED_CHEST_ITEM = ITEMS.registerSimpleBlockItem("interdimensional_chest", INTERDIMENSIONAL_CHEST);
    public static final DeferredItem<BlockItem> LINKED_TANK_ITEM = ITEMS.registerSimpleBlockItem("interdimensional_tank", INTERDIMENSIONAL_TANK);
    /**
     * One block entity type covers all four storage blocks. The supplier calls get() on each block
     * holder, so it only works once blocks are registered. The capability handler tells chests
     * from tanks through isTank().
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StorageBlockEntity>> STORAGE_ENTITY = ENTITIES.register(
        "storage", () -> new BlockEntityType<>(StorageBlockEntity::new, CHEST.get(), FLUID_TANK.get(),
            INTERDIMENSIONAL_CHEST.get(), INTERDIMENSIONAL_TANK.get()));
    /**
     * The client side rebuilds the menu from the extra data buffer, reading a block position;
     * whatever opens this menu on the server must write that position first.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<StorageMenu>> STORAGE_MENU = MENUS.register("storage",
        () -> IMenuTypeExtension.create((id, inv, data) -> new StorageMenu(id, inv, data.readBlockPos())));
    /**
     * Each machine below follows the same pattern: block with config-driven strength, block item,
     * block entity type bound to that one block, and a menu that reads the block position from the
     * open buffer.
     */
    public static final DeferredBlock<ProcessorBlock> PROCESSOR = BLOCKS.registerBlock("fluid_processor", ProcessorBlock::new,
        properties -> properties.strength(ModConfig.startup("blocks.processorHardness"),
            ModConfig.startup("blocks.processorResistance")).noOcclusion()
            .requiresCorrectToolForDrops());
    public static final DeferredItem<BlockItem> PROCESSOR_ITEM = ITEMS.registerSimpleBlockItem("fluid_processor", PROCESSOR);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ProcessorBlockEntity>> PROCESSOR_ENTITY = ENTITIES.register(
        "fluid_processor", () -> new BlockEntityType<>(ProcessorBlockEntity::new, PROCESSOR.get()));
    public static final DeferredHolder<MenuType<?>, MenuType<ProcessorMenu>> PROCESSOR_MENU = MENUS.register("fluid_processor",
        () -> IMenuTypeExtension.create((id, inv, data) -> new ProcessorMenu(id, inv, data.readBlockPos())));
    public static final DeferredBlock<MillBlock> MILL = BLOCKS.registerBlock("processing_mill", MillBlock::new,
        properties -> properties.strength(ModConfig.startup("blocks.millHardness"), ModConfig.startup("blocks.millResistance"))
            .noOcclusion()
            .requiresCorrectToolForDrops());
    public static final DeferredItem<BlockItem> MILL_ITEM = ITEMS.registerSimpleBlockItem("processing_mill", MILL);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MillBlockEntity>> MILL_ENTITY = ENTITIES.register(
        "processing_mill", () -> new BlockEntityType<>(MillBlockEntity::new, MILL.get()));
    public static final DeferredHolder<MenuType<?>, MenuType<MillMenu>> MILL_MENU = MENUS.register("processing_mill",
        () -> IMenuTypeExtension.create((id, inv, data) -> new MillMenu(id, inv, data.readBlockPos())));
    public static final DeferredBlock<HarvesterBlock> HARVESTER = BLOCKS.registerBlock("harvester", HarvesterBlock::new,
        properties -> properties.strength(ModConfig.startup("blocks.harvesterHardness"),
            ModConfig.startup("blocks.harvesterResistance")).noOcclusion().requiresCorrectToolForDrops());
    public static final DeferredItem<BlockItem> HARVESTER_ITEM = ITEMS.registerSimpleBlockItem("harvester", HARVESTER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HarvesterBlockEntity>> HARVESTER_ENTITY = ENTITIES.register(
        "harvester", () -> new BlockEntityType<>(HarvesterBlockEntity::new, HARVESTER.get()));
    public static final DeferredHolder<MenuType<?>, MenuType<HarvesterMenu>> HARVESTER_MENU = MENUS.register("harvester",
        () -> IMenuTypeExtension.create((id, inv, data) -> new HarvesterMenu(id, inv, data.readBlockPos())));
    public static final DeferredBlock<BuilderBlock> BUILDER = BLOCKS.registerBlock("builder_reclaimer", BuilderBlock::new,
        properties -> properties.strength(ModConfig.startup("blocks.builderHardness"), ModConfig.startup("blocks.builderResistance"))
            .noOcclusion()
            .requiresCorrectToolForDrops());
    public static final DeferredItem<BlockItem> BUILDER_ITEM = ITEMS.registerSimpleBlockItem("builder_reclaimer", BUILDER);
    /**
     * Shape cards stack to one.
     */
    public static final DeferredItem<Item> SHAPE_CARD = ITEMS.registerSimpleItem("shape_card", properties -> properties.stacksTo(1));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BuilderBlockEntity>> BUILDER_ENTITY = ENTITIES.register(
        "builder_reclaimer", () -> new BlockEntityType<>(BuilderBlockEntity::new, BUILDER.get()));
    public static final DeferredHolder<MenuType<?>, MenuType<BuilderMenu>> BUILDER_MENU = MENUS.register("builder_reclaimer",
        () -> IMenuTypeExtension.create((id, inv, data) -> new BuilderMenu(id, inv, data.readBlockPos())));
    /**
     * Item tag keys only; which items they contain comes from data files, not from this code.
     */
    public static final TagKey<Item> BASIC_MACHINES = TagKey.create(
        Registries.ITEM, Identifier.fromNamespaceAndPath(ID, "basic_machines"));
    public static final TagKey<Item> ADVANCED_MACHINES = TagKey.create(
        Registries.ITEM, Identifier.fromNamespaceAndPath(ID, "advanced_machines"));
    public static final DeferredBlock<SmelterBlock> SMELTER = BLOCKS.registerBlock("electric_smelter", SmelterBlock::new,
        properties -> properties.strength(ModConfig.startup("blocks.smelterHardness"), ModConfig.startup("blocks.smelterResistance"))
            .noOcclusion().requiresCorrectToolForDrops());
    public static final DeferredItem<BlockItem> SMELTER_ITEM = ITEMS.registerSimpleBlockItem("electric_smelter", SMELTER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmelterBlockEntity>> SMELTER_ENTITY = ENTITIES.register(
        "electric_smelter", () -> new BlockEntityType<>(SmelterBlockEntity::new, SMELTER.get()));
    public static final DeferredHolder<MenuType<?>, MenuType<SmelterMenu>> SMELTER_MENU = MENUS.register("electric_smelter",
        () -> IMenuTypeExtension.create((id, inv, data) -> new SmelterMenu(id, inv, data.readBlockPos())));
    public static final DeferredBlock<CompactorBlock> COMPACTOR = BLOCKS.registerBlock("compactor", CompactorBlock::new,
        properties -> properties.strength(ModConfig.startup("blocks.compactorHardness"), ModConfig.startup("blocks.compactorResistance"))
            .noOcclusion().requiresCorrectToolForDrops());
    public static final DeferredItem<BlockItem> COMPACTOR_ITEM = ITEMS.registerSimpleBlockItem("compactor", COMPACTOR);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CompactorBlockEntity>> COMPACTOR_ENTITY = ENTITIES.register(
        "compactor", () -> new BlockEntityType<>(CompactorBlockEntity::new, COMPACTOR.get()));
    public static final DeferredHolder<MenuType<?>, MenuType<CompactorMenu>> COMPACTOR_MENU = MENUS.register("compactor",
        () -> IMenuTypeExtension.create((id, inv, data) -> new CompactorMenu(id, inv, data.readBlockPos())));
    public static final DeferredBlock<TeleporterBlock> TELEPORTER = BLOCKS.registerBlock("teleporter_pad", TeleporterBlock::new,
        properties -> properties.strength(ModConfig.startup("blocks.teleporterHardness"), ModConfig.startup("blocks.teleporterResistance"))
            .noOcclusion().requiresCorrectToolForDrops());
    public static final DeferredItem<BlockItem> TELEPORTER_ITEM = ITEMS.registerSimpleBlockItem("teleporter_pad", TELEPORTER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TeleporterBlockEntity>> TELEPORTER_ENTITY = ENTITIES.register(
        "teleporter_pad", () -> new BlockEntityType<>(TeleporterBlockEntity::new, TELEPORTER.get()));
    public static final DeferredHolder<MenuType<?>, MenuType<TeleporterMenu>> TELEPORTER_MENU = MENUS.register("teleporter_pad",
        () -> IMenuTypeExtension.create((id, inv, data) -> new TeleporterMenu(id, inv, data.readBlockPos())));
    /**
     * Crafting components take their max stack size from a startup config integer, read when the
     * item is built during registration.
     */
    public static final DeferredItem<Item> COMPRESSED_IRON_PLATE = ITEMS.registerSimpleItem("compressed_iron_plate",
        properties -> properties.stacksTo(ModConfig.startupInt("items.craftingComponentStackSize")));
    public static final DeferredItem<Item> COMPRESSED_DIAMOND_PLATE = ITEMS.registerSimpleItem("compressed_diamond_plate",
        properties -> properties.stacksTo(ModConfig.startupInt("items.craftingComponentStackSize")));
    public static final DeferredItem<Item> BASIC_CIRCUIT = ITEMS.registerSimpleItem("basic_control_circuit",
        properties -> properties.stacksTo(ModConfig.startupInt("items.craftingComponentStackSize")));
    public static final DeferredItem<Item> ADVANCED_CIRCUIT = ITEMS.registerSimpleItem("advanced_control_circuit",
        properties -> properties.stacksTo(ModConfig.startupInt("items.craftingComponentStackSize")));
    public static final DeferredItem<Item> BASIC_CORE = ITEMS.registerSimpleItem("basic_machine_core",
        properties -> properties.stacksTo(ModConfig.startupInt("items.craftingComponentStackSize")));
    public static final DeferredItem<Item> ADVANCED_CORE = ITEMS.registerSimpleItem("advanced_machine_core",
        properties -> properties.stacksTo(ModConfig.startupInt("items.craftingComponentStackSize")));
    /**
     * Dust items use the default item properties, so their stack size is the game's default.
     */
    public static final DeferredItem<Item> IRON_DUST = ITEMS.registerSimpleItem("iron_dust");
    public static final DeferredItem<Item> GOLD_DUST = ITEMS.registerSimpleItem("gold_dust");
    public static final DeferredItem<Item> COPPER_DUST = ITEMS.registerSimpleItem("copper_dust");
    public static final DeferredItem<Item> MATERIAL_DUST = ITEMS.registerSimpleItem("material_dust");
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
        DeferredRegister.create(Registries.RECIPE_SERIALIZER, ID);
    /**
     * The serializer instances live in MaterialDustSmelting and MaterialDustBlasting; the
     * suppliers return those static objects so recipes using these ids are read by them.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<SmeltingRecipe>> DUST_SMELTING =
        RECIPE_SERIALIZERS.register("material_dust_smelting", () -> MaterialDustSmelting.SERIALIZER);
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<BlastingRecipe>> DUST_BLASTING =
        RECIPE_SERIALIZERS.register("material_dust_blasting", () -> MaterialDustBlasting.SERIALIZER);
    public static final DeferredItem<BlockItem> MINER_ITEM = ITEMS.registerSimpleBlockItem("chunk_miner", MINER);
    /**
     * Single-slot upgrades and modules use stacksTo(1), while tiered and tank upgrades share the
     * stackableUpgradeSize config value.
     */
    public static final DeferredItem<Item> RECOVERY = ITEMS.registerSimpleItem("fluid_recovery",
        properties -> properties.stacksTo(1));
    public static final DeferredItem<Item> TANK = ITEMS.registerSimpleItem("tank_expansion",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> AREA = ITEMS.registerSimpleItem("area_upgrade",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> SPEED = ITEMS.registerSimpleItem("speed_upgrade",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> EFFICIENCY = ITEMS.registerSimpleItem("energy_efficiency",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> SPEED_DIAMOND = ITEMS.registerSimpleItem("diamond_speed_upgrade",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> SPEED_NETHERITE = ITEMS.registerSimpleItem("netherite_speed_upgrade",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> EFFICIENCY_DIAMOND = ITEMS.registerSimpleItem("diamond_efficiency_upgrade",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> EFFICIENCY_NETHERITE = ITEMS.registerSimpleItem(
        "netherite_efficiency_upgrade", properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    /**
     * Custom ingredient type register on NeoForge's ingredient type registry, holding one entry
     * whose codec comes from BookIngredient.
     */
    public static final DeferredRegister<IngredientType<?>> INGREDIENTS =
        DeferredRegister.create(NeoForgeRegistries.Keys.INGREDIENT_TYPES, ID);
    public static final DeferredHolder<IngredientType<?>, IngredientType<BookIngredient>> BOOK_INGREDIENT =
        INGREDIENTS.register("enchanted_book", () -> new IngredientType<>(BookIngredient.CODEC));
    public static final DeferredItem<Item> SILK_TOUCH = ITEMS.registerSimpleItem("silk_touch_upgrade",
        properties -> properties.stacksTo(1));
    public static final DeferredItem<Item> FORTUNE_1 = ITEMS.registerSimpleItem("fortune_1_upgrade",
        properties -> properties.stacksTo(1));
    public static final DeferredItem<Item> FORTUNE_2 = ITEMS.registerSimpleItem("fortune_2_upgrade",
        properties -> properties.stacksTo(1));
    public static final DeferredItem<Item> FORTUNE_3 = ITEMS.registerSimpleItem("fortune_3_upgrade",
        properties -> properties.stacksTo(1));
    public static final DeferredItem<Item> DIRT_REPLACEMENT = ITEMS.registerSimpleItem("dirt_replacement_upgrade",
        properties -> properties.stacksTo(1));
    public static final DeferredItem<Item> AREA_DIAMOND = ITEMS.registerSimpleItem("diamond_area_upgrade",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> AREA_NETHERITE = ITEMS.registerSimpleItem("netherite_area_upgrade",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> AREA_IRON = ITEMS.registerSimpleItem("iron_area_upgrade",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> AREA_GOLD = ITEMS.registerSimpleItem("gold_area_upgrade",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> SPEED_IRON = ITEMS.registerSimpleItem("iron_speed_upgrade",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> SPEED_GOLD = ITEMS.registerSimpleItem("gold_speed_upgrade",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> EFFICIENCY_IRON = ITEMS.registerSimpleItem("iron_efficiency_upgrade",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> EFFICIENCY_GOLD = ITEMS.registerSimpleItem("gold_efficiency_upgrade",
        properties -> properties.stacksTo(ModConfig.startupInt("items.stackableUpgradeSize")));
    public static final DeferredItem<Item> SAND_CRUSHER = ITEMS.registerSimpleItem("sand_crusher_upgrade",
        properties -> properties.stacksTo(1));
    public static final DeferredItem<Item> GRAVEL_CRUSHER = ITEMS.registerSimpleItem("gravel_crusher_upgrade",
        properties -> properties.stacksTo(1));
    public static final DeferredItem<Item> FERTILIZER = ITEMS.registerSimpleItem("fertilizer_module",
        properties -> properties.stacksTo(1));
    public static final DeferredItem<Item> IRRIGATION = ITEMS.registerSimpleItem("irrigation_module",
        properties -> properties.stacksTo(1));
    public static final DeferredItem<Item> ELECTRIC_CONVERSION = ITEMS.registerSimpleItem("electric_conversion_upgrade",
        properties -> properties.stacksTo(1));
    /**
     * Filter and void modules share the FilterModuleItem class and differ only by registry name
     * and family code.
     */
    public static final DeferredItem<FilterModuleItem> FILTER = ITEMS.registerItem("filter_module", FilterModuleItem::new);
    public static final DeferredItem<FilterModuleItem> VOID = ITEMS.registerItem("void_module", FilterModuleItem::new);
    /**
     * Unlike the machine menus, this one reads a var-int from the open buffer instead of a block
     * position, so the opener must write that integer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FilterMenu>> FILTER_MENU = MENUS.register("filter_module",
        () -> IMenuTypeExtension.create((id, inv, data) -> new FilterMenu(id, inv, data.readVarInt())));
    public static final DeferredItem<Item> OBSIDIAN = ITEMS.registerSimpleItem("obsidian_upgrade",
        properties -> properties.stacksTo(1));
    /**
     * Registered after the menu and item entries, but order within this file does not matter
     * because creation waits for the registry events.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MinerBlockEntity>> MINER_ENTITY = ENTITIES.register(
        "chunk_miner", () -> new BlockEntityType<>(MinerBlockEntity::new, MINER.get()));
    public static final DeferredHolder<MenuType<?>, MenuType<MinerMenu>> MINER_MENU = MENUS.register("chunk_miner",
        () -> IMenuTypeExtension.create((id, inv, data) -> new MinerMenu(id, inv, data.readBlockPos())));
    /**
     * The icon supplier is evaluated lazily, after MINER_ITEM exists; the tab's contents are
     * filled by CreativeCatalog.populate each time the tab builds its display list.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("main",
        () -> CreativeModeTab.builder().title(Component.translatable("itemGroup.valdavik"))
            .icon(() -> MINER_ITEM.get().getDefaultInstance()).displayItems((parameters, output) -> CreativeCatalog.populate(output))
            .build());

    /**
     * Wires everything to the mod event bus passed in by the loader; the game event bus
     * (NeoForge.EVENT_BUS) is used only for tooltips.
     */
    public ValdaVik(IEventBus eventBus, ModContainer container) {
        // Startup, server and client configs each get their own file name; the startup values are
        // the ones read by the properties functions of blocks and items above.
        container.registerConfig(net.neoforged.fml.config.ModConfig.Type.STARTUP, ModConfig.STARTUP_SPEC,
            "valdavik-startup.toml");
        container.registerConfig(net.neoforged.fml.config.ModConfig.Type.SERVER, ModConfig.SERVER_SPEC, "valdavik-server.toml");
        container.registerConfig(net.neoforged.fml.config.ModConfig.Type.CLIENT, ModConfig.CLIENT_SPEC, "valdavik-client.toml");
        // Client config loading is routed to a handler in the mod's own ModConfig class, not the
        // loader's class of the same name referenced fully qualified above.
        eventBus.addListener(ModConfig::onClientConfigLoading);
        // Attaching each register to the bus makes its entries get created during the matching
        // registry event; a register left out here would leave its holders unbound and get() would
        // fail.
        RECIPE_SERIALIZERS.register(eventBus);
        INGREDIENTS.register(eventBus);
        BLOCKS.register(eventBus);
        ITEMS.register(eventBus);
        ENTITIES.register(eventBus);
        MENUS.register(eventBus);
        TABS.register(eventBus);
        TEST_FUNCTIONS.register(eventBus);
        TELEPORTER_TICKETS.register(eventBus);
        // The particle register is attached like the others; the ValdaVik prefix makes no
        // difference inside this class.
        ValdaVik.PARTICLES.register(eventBus);
        // Game tests register through gameTests, which returns early unless a system property is
        // set.
        eventBus.addListener(this::gameTests);
        // Payload types for the filter edit, builder edit and teleporter effect messages register
        // through their own static handlers.
        eventBus.addListener(FilterEditPayload::register);
        eventBus.addListener(BuilderEditPayload::register);
        eventBus.addListener(TeleporterEffectPayload::register);
        NeoForge.EVENT_BUS.addListener(ModuleTooltips::show);
        // The compat listener is added only when the modularrouters mod is present, so
        // RouterFilterCompat is not used otherwise.
        if (ModList.get().isLoaded("modularrouters")) {
            eventBus.addListener(RouterFilterCompat::register);
        }
        // Capability providers are registered in capabilities below; without this listener no
        // handler is exposed to pipes or cables.
        eventBus.addListener(this::capabilities);
        // Teleporter travel hooks itself up through its own static register call, separate from
        // the mod bus listeners above.
        TeleporterTravel.register();
    }

    private void gameTests(RegisterGameTestsEvent event) {
        // Boolean.getBoolean is true only when the JVM property valdavik.storageChecks equals
        // "true" ignoring case, for example when the game is started with
        // -Dvaldavik.storageChecks=true; otherwise no environment or test is registered.
        if (!Boolean.getBoolean("valdavik.storageChecks")) {
            return;
        }
        // The environment id and the test id share the path storage but are separate
        // registrations.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(Identifier.fromNamespaceAndPath(ID, "storage"));
        // The test runs the STORAGE_TEST function, looked up by its registry key, in the structure
        // valdavik:empty. 200 is the tick limit, 0 the setup ticks, and true marks the test as
        // required.
        event.registerTest(Identifier.fromNamespaceAndPath(ID, "storage"), data -> 
            new FunctionGameTestInstance(STORAGE_TEST.getKey(), data),
            new TestData(environment, Identifier.fromNamespaceAndPath(ID, "empty"), 200, 0, true));
    }

    /**
     * Each provider receives the block entity and the queried side as context and returns the
     * handler, or null to expose nothing on that side.
     */
    private void capabilities(RegisterCapabilitiesEvent event) {
        // Teleporter and builder expose only energy, on every side.
        event.registerBlockEntity(Capabilities.Energy.BLOCK, TELEPORTER_ENTITY.get(),
            (teleporter, context) -> teleporter.energy);
        // Smelter, compactor, harvester and mill expose energy on every side, while their item
        // handler is picked by the block entity from the side context.
        event.registerBlockEntity(Capabilities.Energy.BLOCK, SMELTER_ENTITY.get(),
            (smelter, context) -> smelter.energy);
        event.registerBlockEntity(Capabilities.Item.BLOCK, SMELTER_ENTITY.get(),
            (smelter, context) -> smelter.itemHandler(context));
        event.registerBlockEntity(Capabilities.Energy.BLOCK, COMPACTOR_ENTITY.get(),
            (compactor, context) -> compactor.energy);
        event.registerBlockEntity(Capabilities.Item.BLOCK, COMPACTOR_ENTITY.get(),
            (compactor, context) -> compactor.itemHandler(context));
        event.registerBlockEntity(Capabilities.Energy.BLOCK, BUILDER_ENTITY.get(),
            (builder, context) -> builder.energy);
        event.registerBlockEntity(Capabilities.Energy.BLOCK, HARVESTER_ENTITY.get(),
            (harvester, context) -> harvester.energy);
        event.registerBlockEntity(Capabilities.Item.BLOCK, HARVESTER_ENTITY.get(),
            (harvester, context) -> harvester.itemHandler(context));
        event.registerBlockEntity(Capabilities.Energy.BLOCK, MILL_ENTITY.get(),
            (mill, context) -> mill.energy);
        event.registerBlockEntity(Capabilities.Item.BLOCK, MILL_ENTITY.get(),
            (mill, context) -> mill.itemHandler(context));
        event.registerBlockEntity(Capabilities.Energy.BLOCK, PROCESSOR_ENTITY.get(),
            (processor, context) -> processor.energy);
        // The processor splits sides: fluid only where fluidSide accepts the context and items
        // only where itemSide does, so one face never gives both unless both checks pass.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, PROCESSOR_ENTITY.get(),
            (processor, context) -> ProcessorBlockEntity.fluidSide(context) ? processor.fluidInput : null);
        event.registerBlockEntity(Capabilities.Item.BLOCK, PROCESSOR_ENTITY.get(),
            (processor, context) -> ProcessorBlockEntity.itemSide(context) ? processor.itemOutput : null);
        // Chests expose items and never fluids; tanks expose fluids only on sides allowed by the
        // storage.fluidAccess server setting, and never items.
        event.registerBlockEntity(Capabilities.Item.BLOCK, STORAGE_ENTITY.get(),
            (storage, context) -> storage.isTank() ? null : storage.itemHandler);
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, STORAGE_ENTITY.get(),
            (storage, context) -> storage.isTank() && ModConfig.allowedSide("storage.fluidAccess", context)
                ? storage.fluidHandler : null);
        // The miner exposes energy, item output and fluid output through the same isAutomationSide
        // check, so all three appear or vanish together per side.
        event.registerBlockEntity(Capabilities.Energy.BLOCK, MINER_ENTITY.get(),
            (miner, context) -> miner.isAutomationSide(context) ? miner.energy : null);
        event.registerBlockEntity(Capabilities.Item.BLOCK, MINER_ENTITY.get(),
            (miner, context) -> miner.isAutomationSide(context) ? miner.itemOutput : null);
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, MINER_ENTITY.get(),
            (miner, context) -> miner.isAutomationSide(context) ? miner.fluidOutput : null);

    }

    /**
     * Gives the tier of a stack within families 3 (area), 4 (speed) or 5 (efficiency): 0 for the
     * base item, 1 iron, 2 gold, 3 diamond, 4 netherite, and -1 when the stack is not in that
     * family or the family is any other number. For example a gold speed upgrade gives 2 with
     * family 4 but -1 with family 3.
     */
    public static int upgradeTier(ItemStack stack, int family) {
        // Each family block checks distinct items, so the highest-first order does not change the
        // result.
        if (family == 3) {
            if (stack.is(AREA_NETHERITE.get())) {
                return 4;
            }
            if (stack.is(AREA_DIAMOND.get())) {
                return 3;
            }
            if (stack.is(AREA_GOLD.get())) {
                return 2;
            }
            if (stack.is(AREA_IRON.get())) {
                return 1;
            }
            if (stack.is(AREA.get())) {
                return 0;
            }
        }
        if (family == 4) {
            if (stack.is(SPEED_NETHERITE.get())) {
                return 4;
            }
            if (stack.is(SPEED_DIAMOND.get())) {
                return 3;
            }
            if (stack.is(SPEED_GOLD.get())) {
                return 2;
            }
            if (stack.is(SPEED_IRON.get())) {
                return 1;
            }
            if (stack.is(SPEED.get())) {
                return 0;
            }
        }
        if (family == 5) {
            if (stack.is(EFFICIENCY_NETHERITE.get())) {
                return 4;
            }
            if (stack.is(EFFICIENCY_DIAMOND.get())) {
                return 3;
            }
            if (stack.is(EFFICIENCY_GOLD.get())) {
                return 2;
            }
            if (stack.is(EFFICIENCY_IRON.get())) {
                return 1;
            }
            if (stack.is(EFFICIENCY.get())) {
                return 0;
            }
        }
        // Reached for families other than 3 to 5 and for stacks matching none of the family's five
        // items.
        return -1;
    }

    // Maps an upgrade or module item to its family code; -1 when the stack is none of them.
    public static int upgradeFamily(ItemStack stack) {
        // Empty stacks are rejected first, so the item checks below only see real items.
        if (stack.isEmpty()) {
            return -1;
        }
        // Fluid recovery is family 0 and tank expansion family 1; code 2 is never returned.
        if (stack.is(RECOVERY.get())) {
            return 0;
        }
        if (stack.is(TANK.get())) {
            return 1;
        }
        // Families 3 to 5 are found by asking upgradeTier for each, so a new tiered item must be
        // added there to get a family here.
        for (int family = 3; family <= 5; family++) {
            if (upgradeTier(stack, family) >= 0) {
                return family;
            }
        }
        // Silk touch and all three fortune levels share code 42, so they count as one family.
        if (stack.is(SILK_TOUCH.get()) || stack.is(FORTUNE_1.get())
            || stack.is(FORTUNE_2.get()) || stack.is(FORTUNE_3.get())) {
            return 42;
        }
        if (stack.is(DIRT_REPLACEMENT.get())) {
            return 43;
        }
        // Both crusher upgrades share code 44; code 45 is never returned.
        if (stack.is(SAND_CRUSHER.get()) || stack.is(GRAVEL_CRUSHER.get())) {
            return 44;
        }
        if (stack.is(FILTER.get())) {
            return 46;
        }
        if (stack.is(VOID.get())) {
            return 47;
        }
        if (stack.is(FERTILIZER.get())) {
            return 48;
        }
        if (stack.is(IRRIGATION.get())) {
            return 49;
        }
        if (stack.is(ELECTRIC_CONVERSION.get())) {
            return 50;
        }
        // Items without a code here, such as the obsidian upgrade, fall through to -1.
        return -1;
    }

    /**
     * True for fluid recovery (0) and for codes 42 and up except electric conversion (50); &&
     * binds tighter than ||, so the test reads family == 0 or (family >= 42 and family != 50). For
     * example fortune (42) gives true, speed (4) false, electric conversion false, and an unknown
     * stack (-1) false.
     */
    public static boolean isModule(ItemStack stack) {
        int family = upgradeFamily(stack);
        return family == 0 || family >= 42 && family != 50;
    }

    /**
     * Accepts any known family in slots 0 to 5, except fertilizer (48), irrigation (49) and
     * electric conversion (50). For example an iron area upgrade in slot 2 is accepted, the same
     * item in slot 6 is not, and a fertilizer module is refused in every slot.
     */
    public static boolean acceptsUpgrade(int slot, ItemStack stack) {
        int family = upgradeFamily(stack);
        return slot >= 0 && slot < 6 && family >= 0 && family != 48 && family != 49 && family != 50;
    }

}
