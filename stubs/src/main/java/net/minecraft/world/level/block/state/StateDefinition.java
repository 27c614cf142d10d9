// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.*;
import net.minecraft.world.level.block.state.properties.Property;

/** All permutations of a block's property values, built once. */
public final class StateDefinition<O, S> {
    public interface Factory<O, S> { S create(O owner, Map<Property<?>, Comparable<?>> values); }

    private final O owner;
    private final List<Property<?>> properties;
    private final List<S> states = new ArrayList<>();
    final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        permute(0, new LinkedHashMap<>(), factory);
    }

    private void permute(int index, LinkedHashMap<Property<?>, Comparable<?>> values, Factory<O, S> factory) {
        if (index == properties.size()) {
            Map<Property<?>, Comparable<?>> copy = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            S state = factory.create(owner, copy);
            states.add(state);
            byValues.put(copy, state);
            return;
        }
        Property<?> property = properties.get(index);
        for (Comparable<?> value : property.getPossibleValues()) {
            values.put(property, value);
            permute(index + 1, values, factory);
        }
        values.remove(property);
    }

    public S any() { return states.getFirst(); }
    public List<S> getPossibleStates() { return Collections.unmodifiableList(states); }
    public Collection<Property<?>> getProperties() { return properties; }
    public Property<?> getProperty(String name) {
        for (Property<?> p : properties) if (p.getName().equals(name)) return p;
        return null;
    }
    S lookup(Map<Property<?>, Comparable<?>> values) { return byValues.get(values); }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... add) {
            for (Property<?> p : add) {
                // Only a repeated name is rejected here; the game's builder also rejects names or
                // values outside lowercase letters, digits and underscore, and properties with
                // fewer than two values.
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException("Duplicate property " + p.getName() + " on " + owner);
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) { return new StateDefinition<>(owner, new ArrayList<>(properties.values()), factory); }
    }
}
