package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Config files edited before a (client) start reach blocks, items, a machine's work and the client migration. */
class ConfigTest {
    @TempDir static Path dir;

    @Test
    void editedFilesTakeEffectAtStartAndMissingEntriesAreWrittenWithDefaults() throws Exception {
        Path config = Files.createDirectories(dir.resolve("config"));
        Files.writeString(config.resolve("valdavik-startup.toml"), "[blocks]\nmillHardness = 7.0\n[items]\nstackableUpgradeSize = 16\n");
        Files.writeString(config.resolve("valdavik-server.toml"), "[mill]\nrecipeTicks = 5\nenergyCost = 300\n");
        Files.writeString(config.resolve("valdavik-client.toml"), "[survey]\nbeamThicknessPixels = 3\npreviewStyleVersion = 0\n");
        StandInLoader.startClient(dir);
        MinecraftServer server = StandInLoader.server();
        ServerLevel level = server.overworld();

        // Each file keeps the edited value and gains every other entry at its default.
        String startup = Files.readString(config.resolve("valdavik-startup.toml"));
        String serverToml = Files.readString(config.resolve("valdavik-server.toml"));
        assertTrue(startup.contains("millHardness = 7.0") && startup.contains("minerHardness = 2.0"), startup);
        assertTrue(serverToml.contains("recipeTicks = 5") && serverToml.contains("energyCapacity = 20000000"), serverToml);

        // Startup values: block hardness and the upgrade stack size are set at registration.
        BlockPos pos = new BlockPos(0, 64, 0);
        assertEquals(7F, ValdaVik.MILL.get().defaultBlockState().getDestroySpeed(level, pos));
        assertEquals(2F, ValdaVik.MINER.get().defaultBlockState().getDestroySpeed(level, pos));
        assertEquals(16, new ItemStack(ValdaVik.SPEED.get()).getMaxStackSize());

        // Server values: a placed mill mills in 5 ticks (default 100) for 300 FE (default 1000).
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        StartedGame.place(StartedGame.player(server, level, "cfg"), ValdaVik.MILL_ITEM.get(), pos);
        MillBlockEntity mill = (MillBlockEntity) level.getBlockEntity(pos);
        StartedGame.energize(level, pos, Direction.UP, 1000);
        mill.setItem(0, new ItemStack(Items.RAW_IRON));
        StartedGame.ticks(7);
        assertTrue(mill.getItem(1).is(ValdaVik.IRON_DUST.get()), "milled within the configured 5 ticks");
        assertEquals(700, mill.energy.getAmountAsLong());

        // The client migration ran on load: one-pixel beams, recorded as version 1 in the file.
        String client = Files.readString(config.resolve("valdavik-client.toml"));
        assertEquals(1, ModConfig.clientInt("survey.beamThicknessPixels"));
        assertTrue(client.contains("previewStyleVersion = 1") && client.contains("beamThicknessPixels = 1"), client);
    }
}
