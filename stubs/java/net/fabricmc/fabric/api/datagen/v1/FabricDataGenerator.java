// Stand-in for Fabric API's FabricDataGenerator: hands out packs to add providers to; generates nothing.
package net.fabricmc.fabric.api.datagen.v1;

public final class FabricDataGenerator {
    public Pack createPack() {
        return new Pack();
    }

    public static final class Pack {
    }
}
