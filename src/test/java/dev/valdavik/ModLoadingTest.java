package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's start on the stand-in: registrations, config files, a placed machine that ticks. */
class ModLoadingTest {
    @TempDir static Path dir;

    private static long count(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(ValdaVik.ID)).count();
    }

    @Test
    void startRegistersEverythingAndTicksPlacedMachines() {
        MinecraftServer server = StartedGame.server(dir);
        assertEquals(12, count(BuiltInRegistries.BLOCK));
        assertEquals(53, count(BuiltInRegistries.ITEM));
        assertEquals(9, count(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(10, count(BuiltInRegistries.MENU));
        assertEquals(1, count(BuiltInRegistries.PARTICLE_TYPE));
        assertEquals(1, count(BuiltInRegistries.TICKET_TYPE));
        assertEquals(1, count(BuiltInRegistries.CREATIVE_MODE_TAB));
        assertEquals(2, count(BuiltInRegistries.RECIPE_SERIALIZER));
        assertTrue(Files.exists(dir.resolve("config/valdavik-startup.toml")) && Files.exists(dir.resolve("config/valdavik-server.toml")));

        // A mill placed in the Overworld is ticked through its block's ticker: with raw iron and
        // FE it turns to RUNNING and, after its recipe time, yields dust.
        ServerLevel level = server.overworld();
        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlock(pos, ValdaVik.MILL.get().defaultBlockState(), Block.UPDATE_ALL);
        MillBlockEntity mill = (MillBlockEntity) level.getBlockEntity(pos);
        mill.setItem(0, new ItemStack(Items.RAW_IRON));
        mill.energy.set(ModConfig.millEnergyCapacity());
        StartedGame.ticks(ModConfig.millRecipeTicks() + 2);
        assertTrue(mill.getItem(0).isEmpty() && mill.getItem(1).is(ValdaVik.IRON_DUST.get()), "the mill's ticker ran");
    }
}
