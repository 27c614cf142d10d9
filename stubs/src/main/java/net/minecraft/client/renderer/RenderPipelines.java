// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/**
 * Only the two GUI pipelines exist here; the game defines many more, for world, entity and
 * particle rendering.
 */
public final class RenderPipelines {
    public static final RenderPipeline GUI = gui("gui", "core/gui", DefaultVertexFormat.POSITION_COLOR);
    public static final RenderPipeline GUI_TEXTURED = gui("gui_textured", "core/position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);

    private static RenderPipeline gui(String name, String shader, VertexFormat format) {
        return RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withVertexShader(shader).withFragmentShader(shader)
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER).withUniform("Projection", UniformType.UNIFORM_BUFFER)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withDepthStencilState(Optional.empty())
                .withVertexFormat(format, VertexFormat.Mode.QUADS).build();
    }

    private RenderPipelines() {}
}
