// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** A test whose body is a function registered in the TEST_FUNCTION registry, looked up by key when it runs. */
public class FunctionGameTestInstance extends GameTestInstance {
    private final ResourceKey<Consumer<GameTestHelper>> function;

    public FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function, TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        super(info);
        this.function = function;
    }

    @Override
    public void run(GameTestHelper helper) {
        Consumer<GameTestHelper> body = BuiltInRegistries.TEST_FUNCTION.getValue(function.identifier());
        if (body == null) throw new IllegalStateException("Trying to access missing test function: " + function.identifier());
        body.accept(helper);
    }
}
