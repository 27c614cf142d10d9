/*
 * Turns configured upgrade limits and per-grade values into the miner's numbers: slot stack
 * limits, area size, per-tick block budgets, speed percentages and energy costs. Each method
 * clamps levels into the configured range before use, and the short overloads pass grade 0. Budget
 * carries leftover subticks between calls, so fractional speeds add up to whole blocks instead of
 * being rounded away.
 */
package dev.valdavik;

/** Configurable upgrade calculations. */
public final class UpgradeTuning {
    public static int count(int amount) {
        // Caps at the largest of the three upgrade limits, so one bound covers the speed, area and
        // efficiency slots.
        return Math.clamp(amount, 0, Math.max(
                ModConfig.value("miner.speedUpgradeLimit"),
                Math.max(ModConfig.value("miner.areaUpgradeLimit"), ModConfig.value("miner.efficiencyUpgradeLimit"))));
    }

    public static double speedPercent(int amount) { return speedPercent(amount, 0); }
    public static String speedPercentLabel(int amount) { return speedPercentLabel(amount, 0); }
    public static int energyPerTick(int amount) { return energyPerTick(amount, 0); }

    public static int slotLimit(int slot) {
        // Slot 3 takes the area limit, 4 speed, 5 efficiency, 1 and 2 the tank expansion limit, 0
        // a single item, and any other slot 99.
        return slot >= 3 && slot < 6
                ? slot == 3 ? ModConfig.value("miner.areaUpgradeLimit")
                        : slot == 4 ? ModConfig.value("miner.speedUpgradeLimit")
                        : ModConfig.value("miner.efficiencyUpgradeLimit")
                : slot == 1 || slot == 2 ? ModConfig.value("miner.tankExpansionLimit")
                : slot == 0 ? 1 : 99;
    }

    public static int areaLimit(int level) { return areaLimit(level, 0); }
    public static int areaLimit(int level, int grade) {
        int clamped = Math.clamp(level, 0, ModConfig.value("miner.areaUpgradeLimit"));
        // Level 0 always gives 1; with a base of 3 and a step of 2, level 2 gives 3 + 2·2 = 7,
        // kept within 1 to 128.
        return clamped == 0 ? 1 : Math.clamp(ModConfig.areaBase(grade) + ModConfig.areaStep(grade) * clamped, 1, 128);
    }

    public record Budget(int blocks, int remainder) {}

    /** Exact average speed with fixed-point carry so fractional upgrades cannot round away. */
    public static Budget budget(int level, int remainderSubticks) { return budget(level, remainderSubticks, 0); }
    /**
     * Each call adds 1 subtick plus speedUnits per speed level to the carried remainder and turns
     * every full interval into a block. With an interval of 60 and no upgrades, the remainder
     * climbs by 1 per call and the 60th call yields 1 block with remainder 0, so the caller must
     * pass the remainder back each time.
     */
    public static Budget budget(int level, int remainderSubticks, int grade) {
        int interval = ModConfig.baseOperationTicks();
        long capacity = 1L + (long) speedUnits(grade)
                * Math.clamp(level, 0, ModConfig.value("miner.speedUpgradeLimit")) + Math.clamp(remainderSubticks, 0, interval - 1);
        return new Budget((int) (capacity / interval), (int) (capacity % interval));
    }

    public static int speedUnits(int index) { return ModConfig.speedUnits(index); }
    public static double speedPerUpgrade(int grade) { return (double) speedUnits(grade) / ModConfig.baseOperationTicks(); }
    public static int speedMaximum(int grade) {
        return (int) Math.ceil(1D / ModConfig.baseOperationTicks() + speedPerUpgrade(grade)
                * ModConfig.value("miner.speedUpgradeLimit"));
    }

    public static double speedPercent(int amount, int grade) {
        // The base rate counts as one unit: with 3 units per upgrade, 2 upgrades give 100·(1 + 6)
        // = 700.
        return 100D * (1 + (long) speedUnits(grade) * Math.clamp(amount, 0, ModConfig.value("miner.speedUpgradeLimit")));
    }

    public static String speedPercentLabel(int amount, int grade) {
        double percent = speedPercent(amount, grade);
        return percent == (long) percent ? Long.toString((long) percent) : Double.toString(percent);
    }

    public static int energyPerTick(int level, int grade) {
        int limit = ModConfig.value("miner.efficiencyUpgradeLimit");
        int amount = Math.clamp(level, 0, limit);
        int gradeIndex = Math.clamp(grade, 0, 4);
        int start = amount <= 0 || gradeIndex <= 0 ? ModConfig.value("miner.baseEnergyCost")
                : ModConfig.efficiencyFloor(gradeIndex - 1);
        // Starts from the base cost at grade 0 or with no upgrades, otherwise from the previous
        // grade's floor, then moves linearly toward this grade's floor: start 100, floor 40, 2 of
        // 4 upgrades gives 100 − 60·2/4 = 70.
        return (int) Math.round(start - (double) (start - ModConfig.efficiencyFloor(gradeIndex)) * amount / limit);
    }

    public static int powerDraw(int speedLevel, int speedGrade, int efficiencyLevel, int efficiencyGrade) {
        int base = ModConfig.value("miner.baseEnergyCost");
        int interval = ModConfig.baseOperationTicks();
        long speedAverage = (long) ModConfig.value("miner.extraEnergyPerSpeed") * speedUnits(speedGrade)
                * Math.clamp(speedLevel, 0, ModConfig.value("miner.speedUpgradeLimit"));
        long raw = base + (speedAverage + interval - 1) / interval;
        // Scales the speed-raised cost by the efficiency cost over the base cost and rounds up, so
        // raw 101 with cost 70 on base 100 gives ceil(70.7) = 71; a zero base skips the division.
        double adjusted = base == 0 ? raw : Math.ceil((double) raw
                * energyPerTick(efficiencyLevel, efficiencyGrade) / base);
        return (int) Math.clamp(adjusted, 0D, Integer.MAX_VALUE);
    }

    private UpgradeTuning() {}
}
