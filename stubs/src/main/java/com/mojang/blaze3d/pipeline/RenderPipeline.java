// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** The description of a draw pipeline; nothing is compiled, the settings are kept for inspection. */
public record RenderPipeline(Identifier location, String vertexShader, String fragmentShader,
        Map<String, UniformType> uniforms, ColorTargetState colorTargetState, Optional<?> depthStencilState,
        boolean cull, VertexFormat vertexFormat, VertexFormat.Mode vertexFormatMode) {

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Identifier location;
        private String vertex, fragment;
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();
        private ColorTargetState color = new ColorTargetState(null);
        private Optional<?> depth = Optional.of("lequal");
        private boolean cull = true;
        private VertexFormat format;
        private VertexFormat.Mode mode;

        public Builder withLocation(Identifier id) { location = id; return this; }
        public Builder withVertexShader(String s) { vertex = s; return this; }
        public Builder withFragmentShader(String s) { fragment = s; return this; }
        public Builder withUniform(String name, UniformType type) { uniforms.put(name, type); return this; }
        public Builder withColorTargetState(ColorTargetState state) { color = state; return this; }
        public Builder withDepthStencilState(Optional<?> state) { depth = state; return this; }
        public Builder withCull(boolean c) { cull = c; return this; }
        public Builder withVertexFormat(VertexFormat f, VertexFormat.Mode m) { format = f; mode = m; return this; }
        public RenderPipeline build() {
            // Only the location and vertex format are checked here, so shader names and draw mode
            // may stay null; the game's builder also rejects a missing vertex shader, fragment
            // shader or draw mode.
            if (location == null || format == null) throw new IllegalStateException("Pipeline needs a location and a vertex format");
            return new RenderPipeline(location, vertex, fragment, Map.copyOf(uniforms), color, depth, cull, format, mode);
        }
    }
}
