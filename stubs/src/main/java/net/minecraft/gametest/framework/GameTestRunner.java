// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/**
 * Runs tests in a level, one helper each (origins at y 1, 64 blocks apart on x), advanced by tick()
 * once per server tick. A test passes when it calls succeed, and fails on the first throw or when
 * its tick limit passes first. Its structure must exist as data/<ns>/structure/<path>.nbt.
 */
public final class GameTestRunner {
    public record Result(Identifier id, boolean required, String failure, long ticks) {
        public boolean passed() { return failure == null; }
    }

    private final class Running {
        final Identifier id;
        final GameTestInstance test;
        final GameTestHelper helper;
        long waited;
        boolean started;
        Object setup;

        Running(Identifier id, GameTestInstance test, GameTestHelper helper) {
            this.id = id;
            this.test = test;
            this.helper = helper;
        }
    }

    private final ServerLevel level;
    private final List<Running> running = new ArrayList<>();
    private final List<Result> results = new ArrayList<>();

    public GameTestRunner(ServerLevel level, Map<Identifier, GameTestInstance> tests) {
        this.level = level;
        int i = 0;
        for (Map.Entry<Identifier, GameTestInstance> e : tests.entrySet())
            running.add(new Running(e.getKey(), e.getValue(), new GameTestHelper(level, new BlockPos(64 * i++, 1, 0))));
    }

    public boolean isDone() { return running.isEmpty(); }

    public List<Result> results() { return results; }

    public boolean allRequiredPassed() {
        return results.stream().allMatch(r -> r.passed() || !r.required());
    }

    public void tick() {
        for (Running run : List.copyOf(running)) {
            TestData<Holder<TestEnvironmentDefinition<?>>> data = run.test.info();
            String failure = null;
            try {
                if (!run.started) {
                    if (run.waited++ < data.setupTicks()) continue;
                    Identifier s = data.structure();
                    // Only the presence of the structure file is checked. Unlike the game, nothing
                    // is loaded or placed into the level, so the test starts with whatever blocks
                    // the level already has.
                    if (Thread.currentThread().getContextClassLoader().getResource("data/" + s.getNamespace() + "/structure/" + s.getPath() + ".nbt") == null)
                        throw new GameTestAssertException("Missing test structure: " + s);
                    run.setup = data.environment().value().setup(level);
                    run.started = true;
                    run.test.run(run.helper);
                } else run.helper.tick();
                if (!run.helper.succeeded && run.helper.tick >= data.maxTicks())
                    failure = "Didn't succeed or fail within " + data.maxTicks() + " ticks";
            } catch (Throwable t) {
                failure = t.getMessage() == null ? t.toString() : t.getMessage();
                System.out.println("GAME TEST " + run.id + " threw:");
                t.printStackTrace(System.out);
            }
            if (failure == null && !run.helper.succeeded) continue;
            running.remove(run);
            finish(run, data);
            // Each test runs once here, while the game can rerun a test according to its attempt
            // and required-success settings.
            results.add(new Result(run.id, data.required(), failure, run.helper.tick));
            System.out.println("GAME TEST " + run.id + (failure == null ? " PASSED" : " FAILED: " + failure) + " (" + run.helper.tick + " ticks)");
        }
    }

    @SuppressWarnings("unchecked")
    private void finish(Running run, TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        if (run.started) ((TestEnvironmentDefinition<Object>) data.environment().value()).teardown(level, run.setup);
    }
}
