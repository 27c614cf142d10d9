// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/** Prepares the level before a test and restores it afterwards. */
public interface TestEnvironmentDefinition<SetupData> {
    SetupData setup(ServerLevel level);

    default void teardown(ServerLevel level, SetupData data) {}

    /** Applies each definition in order and tears them down in reverse; none at all does nothing. */
    record AllOf(List<TestEnvironmentDefinition<?>> definitions) implements TestEnvironmentDefinition<List<Object>> {
        @Override
        public List<Object> setup(ServerLevel level) {
            List<Object> data = new ArrayList<>();
            for (TestEnvironmentDefinition<?> definition : definitions) data.add(definition.setup(level));
            return data;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void teardown(ServerLevel level, List<Object> data) {
            for (int i = definitions.size() - 1; i >= 0; i--)
                ((TestEnvironmentDefinition<Object>) definitions.get(i)).teardown(level, data.get(i));
        }
    }
}
