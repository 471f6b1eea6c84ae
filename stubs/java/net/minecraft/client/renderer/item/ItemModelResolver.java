// Stand-in for Minecraft's ItemModelResolver: item models resolve to nothing drawable.
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
