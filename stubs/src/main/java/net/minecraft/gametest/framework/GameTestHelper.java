// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** What a running test sees: its level, its origin, scheduling and the pass/fail calls. */
public class GameTestHelper {
    private record Task(long due, Runnable task) {}

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Task> tasks = new ArrayList<>();
    long tick;
    boolean succeeded;

    GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() { return level; }

    public BlockPos absolutePos(BlockPos relative) {
        return new BlockPos(origin.getX() + relative.getX(), origin.getY() + relative.getY(), origin.getZ() + relative.getZ());
    }

    /** Stops the test: it is reported failed with this message. */
    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    /** Marks the test passed; tasks still scheduled are dropped. */
    public void succeed() {
        succeeded = true;
    }

    public void runAfterDelay(long ticks, Runnable task) {
        tasks.add(new Task(tick + ticks, task));
    }

    /** Advances one tick and runs the tasks now due, in the order they were scheduled. */
    void tick() {
        tick++;
        for (int i = 0; i < tasks.size() && !succeeded; ) {
            Task task = tasks.get(i);
            if (task.due() <= tick) {
                tasks.remove(i);
                task.task().run();
            } else i++;
        }
    }
}
