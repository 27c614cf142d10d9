/*
 * Runs a server with AE2 loaded and checks that an export bus whose config key is a filter module
 * exports only the stacks its rules match. The JUnit test only sets the extra-mod property and
 * launches this class's main in a transforming class loader. main writes one logs-tag rule into a
 * module through the edit payload. It then backs the bus with a KeyCounter-based storage and
 * export strategy and compares what was moved for each key. The storage hands out a fresh snapshot
 * on each read, while the strategy changes the live counter.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import appeng.api.behaviors.StackExportStrategy;
import appeng.api.behaviors.StackTransferContext;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.KeyCounter;
import appeng.parts.automation.ExportBusPart;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.valdavik.FilterRules.Kind;
import dev.valdavik.FilterRules.Rule;

/** With AE2 loaded, the mod's mixin in the export bus: a filter module in its config exports by the module's rules. */
class ExportBusTest {
    @TempDir static Path dir;

    @Test
    void aFilterModuleInTheBusConfigExportsOnlyWhatItsRulesMatch() throws Throwable {
        // Set before the launch so that game loads ae2 along with this mod.
        System.setProperty("standin.extraMods", "ae2@1.0.0");
        // The start in its transforming class loader, where the mixin lands in ExportBusPart; main runs there.
        StandInLoader.launch(ExportBusTest.class.getName(), dir.toString());
    }

    public static void main(String[] args) {
        MinecraftServer server = StartedGame.server(Path.of(args[0]));
        ServerPlayer player = StartedGame.player(server, server.overworld(), "exporter");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ValdaVik.FILTER.get()));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // Action 0 adds the encoded rule, here an include of the minecraft:logs item tag.
        NetworkRegistry.sendToServer(player, new FilterEditPayload(player.containerMenu.containerId, 0,
            FilterRules.encode(new Rule(Kind.ITEM_TAG, "minecraft:logs", "", false))));
        player.closeContainer();

        // The network's storage, exported from by the strategy; its cached inventory is a snapshot, as AE2's is.
        AEKey oak = AEItemKey.of(Items.OAK_LOG), birch = AEItemKey.of(Items.BIRCH_LOG), stone = AEItemKey.of(Items.STONE);
        AEKey blank = AEItemKey.of(ValdaVik.FILTER.get());
        KeyCounter stored = new KeyCounter(), exported = new KeyCounter();
        // Ten each of oak, birch and stone, plus one filter module.
        for (AEKey key : List.of(oak, birch, stone, blank)) stored.add(key, key == blank ? 1 : 10);
        StackExportStrategy strategy = (context, what, amount) -> {
            // Moves at most what is stored, so asking for 64 of a key holding 10 moves 10, which
            // is returned as the amount moved.
            long moved = Math.min(amount, stored.get(what));
            stored.remove(what, moved);
            exported.add(what, moved);
            return moved;
        };
        IStorageService storage = () -> {
            KeyCounter snapshot = new KeyCounter();
            stored.forEach(entry -> snapshot.add(entry.getKey(), entry.getLongValue()));
            return snapshot;
        };
        StackTransferContext context = new StackTransferContext() {
            @Override public IStorageService getInternalStorage() { return storage; }
            @Override public boolean isKeyTypeEnabled(AEKeyType type) { return true; }
        };

        // The config key is the module from the hand, now holding the logs rule.
        ExportBusPart logs = new ExportBusPart(server.overworld(), strategy, AEItemKey.of(player.getMainHandItem()), null);
        // 20 = 10 oak + 10 birch; stone and the module do not match the logs tag.
        assertEquals(20, logs.doBusWork(context, null, 64));
        assertEquals(List.of(10L, 10L, 0L, 0L), List.of(oak, birch, stone, blank).stream().map(exported::get).toList());
        // A filter with no rules exports nothing, not even the filter module stored in the network.
        ExportBusPart none = new ExportBusPart(server.overworld(), strategy, blank, null);
        assertEquals(0, none.doBusWork(context, null, 64));
        // Stone still 10 and the module still 1: nothing left the storage.
        assertEquals(List.of(10L, 1L), List.of(stone, blank).stream().map(stored::get).toList());
    }
}
