// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus; collects the test environments and tests the mod registers. */
public class RegisterGameTestsEvent extends Event {
    private final Map<Identifier, Holder<TestEnvironmentDefinition<?>>> environments = new LinkedHashMap<>();
    private final Map<Identifier, GameTestInstance> tests = new LinkedHashMap<>();

    /** An environment made of the given definitions, applied in order (none: the level as it is). */
    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier name, TestEnvironmentDefinition<?>... definitions) {
        if (environments.containsKey(name)) throw new IllegalStateException("Duplicate test environment " + name);
        Holder<TestEnvironmentDefinition<?>> holder = Holder.direct(new TestEnvironmentDefinition.AllOf(List.of(definitions)));
        environments.put(name, holder);
        return holder;
    }

    public void registerTest(Identifier name, Function<TestData<Holder<TestEnvironmentDefinition<?>>>, ? extends GameTestInstance> factory,
                             TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        if (tests.containsKey(name)) throw new IllegalStateException("Duplicate game test " + name);
        tests.put(name, factory.apply(data));
    }

    public Map<Identifier, GameTestInstance> getTests() { return tests; }
}
