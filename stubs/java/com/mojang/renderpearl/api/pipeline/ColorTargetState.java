// Stand-in for Renderpearl's ColorTargetState: the blend function of a colour target (null = none).
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blend) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(null);
}
