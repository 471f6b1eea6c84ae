// Stand-in for Minecraft's ResourceManager: finds pack files (assets/ or data/) on the class path.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public record ResourceManager(String root) {
    public Optional<Resource> getResource(Identifier id) {
        return Optional.ofNullable(ResourceManager.class.getClassLoader().getResource(root + "/" + id.getNamespace() + "/" + id.getPath())).map(Resource::new);
    }
}
