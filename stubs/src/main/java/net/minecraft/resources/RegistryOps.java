// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;

/** A format used with the registries. In the stand-in every registry is a built-in one, so codecs look entries up there and this only delegates. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    protected RegistryOps(DynamicOps<T> delegate) { this.delegate = delegate; }

    /**
     * Here the registries argument is ignored, so codecs see only the plain format; the game keeps
     * a lookup from it for registry-aware codecs.
     */
    public static <T> RegistryOps<T> create(DynamicOps<T> ops, HolderLookup.Provider registries) {
        return new RegistryOps<>(ops instanceof RegistryOps<T> r ? r.delegate : ops);
    }

    public T empty() { return delegate.empty(); }
    public T createNumeric(Number n) { return delegate.createNumeric(n); }
    public T createBoolean(boolean b) { return delegate.createBoolean(b); }
    public T createString(String s) { return delegate.createString(s); }
    public T createList(Stream<T> values) { return delegate.createList(values); }
    public T createMap(Map<String, T> values) { return delegate.createMap(values); }
    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    public DataResult<Map<String, T>> getMapValues(T input) { return delegate.getMapValues(input); }
    public <U> U convertTo(DynamicOps<U> out, T input) { return delegate.convertTo(out instanceof RegistryOps<U> r ? r.delegate : out, input); }
    @Override public String toString() { return "RegistryOps[" + delegate + "]"; }
}
