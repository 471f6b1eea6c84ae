// Stand-in for Renderpearl's BlendFunction: named blend modes.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction { TRANSLUCENT }
