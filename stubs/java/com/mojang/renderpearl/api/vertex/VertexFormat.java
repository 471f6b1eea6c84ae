// Stand-in for Renderpearl's VertexFormat: a named vertex layout.
package com.mojang.renderpearl.api.vertex;

public record VertexFormat(String name) {
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");
}
