package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's data files at work: a crafting recipe, the pickaxe tag and a machine's loot table. */
class ResourcesTest {
    @TempDir static Path dir;

    private static ItemStack craft(ServerLevel level, ItemStack... grid) {
        CraftingInput input = CraftingInput.of(3, 3, List.of(grid));
        return level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
            .map(recipe -> recipe.value().assemble(input)).orElse(ItemStack.EMPTY);
    }

    @Test
    void recipeFilesCraftTheirItemsAndTheBookCentreMustCarryItsEnchantment() {
        ServerLevel level = StartedGame.server(dir).overworld();
        ItemStack sugar = new ItemStack(Items.SUGAR), plate = new ItemStack(ValdaVik.COMPRESSED_IRON_PLATE.get());
        ItemStack circuit = new ItemStack(ValdaVik.BASIC_CIRCUIT.get());
        assertTrue(craft(level, sugar, plate, sugar, circuit, sugar, circuit, sugar, plate, sugar).is(ValdaVik.SPEED.get()));

        ItemStack iron = new ItemStack(Items.IRON_INGOT), advanced = new ItemStack(ValdaVik.ADVANCED_CIRCUIT.get());
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        assertTrue(craft(level, iron, plate, iron, advanced, book, advanced, iron, plate, iron).isEmpty(), "a plain book crafts nothing");
        book.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH), 1);
        assertTrue(craft(level, iron, plate, iron, advanced, book, advanced, iron, plate, iron).is(ValdaVik.SILK_TOUCH.get()));
    }

    @Test
    void millBrokenWithAPickaxeDropsItsItemCarryingItsEnergy() {
        ServerLevel level = StartedGame.server(dir).overworld();
        ServerPlayer player = StartedGame.player(level.getServer(), level, "miner");
        BlockPos pos = new BlockPos(8, 70, 8);
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        StartedGame.place(player, ValdaVik.MILL_ITEM.get(), pos);
        assertTrue(level.getBlockState(pos).is(BlockTags.MINEABLE_WITH_PICKAXE));
        try (Transaction tx = Transaction.openRoot()) {
            level.getCapability(Capabilities.Energy.BLOCK, pos, Direction.UP).insert(4321, tx);
            tx.commit();
        }

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        assertTrue(player.getMainHandItem().isCorrectToolForDrops(level.getBlockState(pos)));
        player.gameMode.destroyBlock(pos);
        ItemEntity drop = level.getAllEntities().stream().filter(e -> e instanceof ItemEntity i && i.getItem().is(ValdaVik.MILL_ITEM.get()))
            .map(e -> (ItemEntity) e).findFirst().orElseThrow();
        assertEquals(4321, drop.getItem().get(DataComponents.CUSTOM_DATA).copyTag().getIntOr("stored_fe", 0));

        BlockPos again = pos.east(4);
        level.setBlock(again.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        StartedGame.place(player, drop.getItem(), again);
        assertEquals(4321, ((MillBlockEntity) level.getBlockEntity(again)).energy.getAmountAsLong());
    }
}
