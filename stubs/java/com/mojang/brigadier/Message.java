// Stand-in for Brigadier's Message: text shown to a user (Minecraft's Component is one).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
