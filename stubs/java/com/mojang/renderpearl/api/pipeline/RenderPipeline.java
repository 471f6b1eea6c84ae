// Stand-in for Renderpearl's RenderPipeline: the description of a pipeline, built from snippets; never compiled.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.resources.Identifier;

/**
 * Holds a pipeline description only. builder runs each snippet's setup on one Builder in argument
 * order, so a later snippet overwrites earlier single settings and shaders of the same stage, and
 * adds to defines and bind group layouts. build copies the maps and lists and always sets fill
 * mode, culling on, quads topology and zero push-constant size and sort key.
 */
public class RenderPipeline {
    private final Identifier location;
    private final Map<ShaderType, Identifier> shaders;
    private final Map<String, Float> defines;
    private final List<String> bindGroupLayouts;
    private final List<ColorTargetState> colorTargets;
    private final DepthStencilState depthStencil;
    private final String polygonMode;
    private final boolean cull;
    private final List<VertexFormat> vertexFormats;
    private final String topology;
    private final int pushConstantSize;
    private final int sortKey;

    public RenderPipeline(Identifier location, Map<ShaderType, Identifier> shaders, Map<String, Float> defines,
            List<String> bindGroupLayouts, ColorTargetState[] colorTargets, DepthStencilState depthStencil,
            String polygonMode, boolean cull, VertexFormat[] vertexFormats, String topology, int pushConstantSize,
            int sortKey) {
        this.location = location;
        this.shaders = shaders;
        this.defines = defines;
        this.bindGroupLayouts = bindGroupLayouts;
        this.colorTargets = List.of(colorTargets);
        this.depthStencil = depthStencil;
        this.polygonMode = polygonMode;
        this.cull = cull;
        this.vertexFormats = List.of(vertexFormats);
        this.topology = topology;
        this.pushConstantSize = pushConstantSize;
        this.sortKey = sortKey;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) snippet.setup.accept(builder);
        return builder;
    }

    public Identifier getLocation() { return location; }
    public Map<ShaderType, Identifier> getShaders() { return shaders; }
    public Map<String, Float> getShaderDefines() { return defines; }
    public List<String> getBindGroupLayouts() { return bindGroupLayouts; }
    public List<ColorTargetState> getColorTargetStates() { return colorTargets; }
    public DepthStencilState getDepthStencilState() { return depthStencil; }
    public String getPolygonMode() { return polygonMode; }
    public boolean isCull() { return cull; }
    public List<VertexFormat> getVertexFormatBindings() { return vertexFormats; }
    public String getPrimitiveTopology() { return topology; }
    public int pushConstantSize() { return pushConstantSize; }
    public int getSortKey() { return sortKey; }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    public record Snippet(Consumer<Builder> setup) {
    }

    public static final class Builder {
        private Identifier location;
        private final Map<ShaderType, Identifier> shaders = new EnumMap<>(ShaderType.class);
        private final Map<String, Float> defines = new LinkedHashMap<>();
        private final List<String> bindGroupLayouts = new ArrayList<>();
        private ColorTargetState colorTarget = ColorTargetState.DEFAULT;
        private DepthStencilState depthStencil = DepthStencilState.DEFAULT;
        private VertexFormat vertexFormat = VertexFormat.NEW_ENTITY;

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(Identifier shader) { shaders.put(ShaderType.VERTEX, shader); return this; }
        public Builder withFragmentShader(Identifier shader) { shaders.put(ShaderType.FRAGMENT, shader); return this; }
        public Builder withShaderDefine(String name, float value) { defines.put(name, value); return this; }
        public Builder withBindGroupLayout(String layout) { bindGroupLayouts.add(layout); return this; }
        public Builder withColorTargetState(ColorTargetState state) { colorTarget = state; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { depthStencil = state; return this; }
        public Builder withVertexFormat(VertexFormat format) { vertexFormat = format; return this; }

        public RenderPipeline build() {
            return new RenderPipeline(location, Map.copyOf(shaders), Map.copyOf(defines), List.copyOf(bindGroupLayouts),
                    new ColorTargetState[] {colorTarget}, depthStencil, "fill", true, new VertexFormat[] {vertexFormat},
                    "quads", 0, 0);
        }
    }
}
