/*
 * Short game test of the configuration. It checks that both configs are loaded, that a changed
 * server value is read back, and it checks the replacement block and side rules. It restores the
 * changed value and marks the test as succeeded.
 */
package dev.valdavik;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.ModConfigSpec;

/** The short configuration run: the configs loaded, and a changed server value is read back. */
public final class ConfigurationSmokeChecks {
    private static void check(boolean condition, String message) { if (!condition) throw new AssertionError(message); }

    public static void run(GameTestHelper helper) {
        check(ModConfig.STARTUP_SPEC.isLoaded() && ModConfig.SERVER_SPEC.isLoaded(), "Startup and server configs are loaded");
        ModConfigSpec.IntValue ticks = ModConfig.setting("miner.baseOperationTicks");
        int previous = ticks.get();
        try {
            // Raising the value by one gives a result that must differ from the old one, so a
            // stale read fails the check.
            ticks.set(previous + 1);
            ticks.clearCache();
            check(ModConfig.baseOperationTicks() == previous + 1, "A changed server value is read back");
        } finally {
            // This runs in finally, so the original tick count comes back even if the check
            // throws.
            ticks.set(previous);
            ticks.clearCache();
        }
        check(!ModConfig.replacementState().is(Blocks.AIR), "The replacement block setting resolves to a block");
        // A null side must be refused as a port.
        check(!ModConfig.allowedSide("storage.fluidAccess", null), "A missing side is never an automation port");
        System.out.println("CONFIGURATION SMOKE CHECK PASSED: configs loaded, server values read back, replacement block and side rules.");
        // This run ends the test itself with succeed().
        helper.succeed();
    }

    private ConfigurationSmokeChecks() {}
}
