/*
 * Game test of the harvester's hoe rules. It builds a harvester entity directly on the test level,
 * plants one mature wheat crop on moist farmland in its plot, and fills its energy. It checks that
 * the hoe slot takes only hoes, that the machine reports NEEDS_HOE without one, and that one
 * harvest wears a fresh hoe by the configured damage. It also checks that a fully worn hoe stops
 * counting as a hoe, then clears the machine and the blocks it placed.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;

/** The harvester's hoe: required to work, worn once per operation, useless when worn out. */
public final class HarvesterHoeGameChecks {
    private static void check(boolean condition, String message) { if (!condition) throw new AssertionError(message); }

    public static void run(GameTestHelper test, BlockPos pos) {
        ServerLevel level = test.getLevel();
        // The entity is not placed in the world, so setLevel is needed before cell() and tick()
        // can use the level.
        HarvesterBlockEntity machine = new HarvesterBlockEntity(pos, ValdaVik.HARVESTER.get().defaultBlockState());
        machine.setLevel(level);
        // Cell 0 is used unless it is the machine's own position, in which case cell 1 is used.
        BlockPos crop = machine.cell(0).equals(pos) ? machine.cell(1) : machine.cell(0);
        level.setBlock(crop.below(), Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7), 3);
        // Age 7 is wheat's mature age, so the crop is ready to harvest.
        BlockState mature = ((CropBlock) Blocks.WHEAT).getStateForAge(7);
        level.setBlock(crop, mature, 3);
        machine.energy.set(ModConfig.value("harvester.energyCapacity"));
        machine.setRunning(true);

        check(!machine.canPlaceItem(HarvesterBlockEntity.HOE_SLOT, new ItemStack(Items.STONE)), "Only a hoe fits the hoe slot");
        // One tick with an empty hoe slot must leave the machine in the NEEDS_HOE status.
        machine.tick();
        check(machine.status() == HarvesterBlockEntity.NEEDS_HOE, "A harvester without its hoe waits for one");

        machine.setItem(HarvesterBlockEntity.HOE_SLOT, new ItemStack(Items.IRON_HOE));
        // The loop ticks at most operationTicks + 1 times and stops as soon as the crop block
        // changes, so exactly one harvest runs.
        for (int i = 0; i <= machine.operationTicks() && level.getBlockState(crop).equals(mature); i++) machine.tick();
        // A fresh hoe starts at damage 0, so after one operation its damage must equal the
        // configured per-operation damage.
        check(machine.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == ModConfig.value("harvester.hoeDamagePerOperation"),
            "A harvest wears the hoe by the configured damage");

        ItemStack worn = new ItemStack(Items.IRON_HOE);
        // Damage equal to max durability leaves no uses.
        worn.setDamageValue(worn.getMaxDamage());
        check(!HarvesterBlockEntity.isHoe(worn), "A hoe with no durability left does not count");
        machine.setRunning(false);
        machine.clearContent();
        level.removeBlock(crop, false);
        level.removeBlock(crop.below(), false);
        System.out.println("HARVESTER HOE CHECK PASSED: hoe slot, missing-hoe status, wear per operation and worn-out hoes.");
    }

    private HarvesterHoeGameChecks() {}
}
