// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;

/** One registered test: its data and what it does when run. */
public abstract class GameTestInstance {
    private final TestData<Holder<TestEnvironmentDefinition<?>>> info;

    protected GameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        this.info = info;
    }

    public TestData<Holder<TestEnvironmentDefinition<?>>> info() {
        return info;
    }

    public abstract void run(GameTestHelper helper);
}
