package de.selrivik.gateway_of_doom;

import de.selrivik.gateway_of_doom.item.ModItems;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;

/**
 * Represents a gateway difficulty as a serializable enum.
 */
public enum GatewayDifficulty implements StringRepresentable {
    /**
     * Ids and names must stay unique because both lookups return the first match.
     */
    EASY("easy", 0, "blue"),
    MEDIUM("medium", 1, "red"),
    HARD("hard", 2, "violet");

    private final String name;
    private final int id;
    private final String color;

    GatewayDifficulty(String name, int id, String color) {
        this.name = name;
        this.id = id;
        this.color = color;
    }

    @Override
    public String getSerializedName() {
        return this.name;
    }

    public String asString() {
        return this.name;
    }

    public int getId() {
        return this.id;
    }

    public String getColor() {
        return this.color;
    }

    /**
     * Returns the GatewayDifficulty for the given ID.
     * Defaults to EASY for unknown IDs.
     */
    public static GatewayDifficulty fromId(int id) {
        for (GatewayDifficulty diff : values()) {
            if (diff.getId() == id) {
                return diff;
            }
        }
        return EASY;
    }

    /**
     * Returns the GatewayDifficulty for the given serialized name, or null.
     */
    public static GatewayDifficulty fromIdString(String id) {
        for (GatewayDifficulty diff : values()) {
            // Exact, case-sensitive match against the serialized name. A null or unknown id falls
            // through to null, unlike fromId.
            if (diff.asString().equals(id)) {
                return diff;
            }
        }
        return null;
    }

    /**
     * Returns the GatewayDifficulty associated with the given item.
     */
    public static GatewayDifficulty fromItem(Item item) {
        // Any item other than the red or violet eye, including unrelated items, counts as EASY, so
        // fromItem(getItem()) gives back the same difficulty for all three.
        if (item == ModItems.DEVIL_EYE_RED) return MEDIUM;
        if (item == ModItems.DEVIL_EYE_VIOLET) return HARD;
        return EASY;
    }

    /**
     * Returns the Devil's Eye item for this difficulty.
     */
    public Item getItem() {
        if (this == MEDIUM) return ModItems.DEVIL_EYE_RED;
        if (this == HARD) return ModItems.DEVIL_EYE_VIOLET;
        return ModItems.DEVIL_EYE_BLUE;
    }
}
