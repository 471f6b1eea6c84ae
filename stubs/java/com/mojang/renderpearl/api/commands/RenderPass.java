// Stand-in for Renderpearl's RenderPass: a draw pass; no GPU work.
package com.mojang.renderpearl.api.commands;

public class RenderPass {
}
