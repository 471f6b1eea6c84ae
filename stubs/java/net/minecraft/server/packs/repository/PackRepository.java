// Stand-in for Minecraft's PackRepository: the one selected data pack (the class path).
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

public class PackRepository {
    public Collection<String> getSelectedIds() {
        return List.of("vanilla", "fabric");
    }
}
