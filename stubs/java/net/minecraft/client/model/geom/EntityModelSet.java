// Stand-in for Minecraft's EntityModelSet: the baked vanilla layers; vanilla models here bake their own.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
