// Stand-in for Mod Menu's config screen factory: builds a mod's config screen over its parent screen.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

public interface ConfigScreenFactory {
    Screen create(Screen parent);
}
