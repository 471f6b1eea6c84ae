/*
 * Edits the boss settings of one difficulty profile. Every control writes straight into the
 * captured BossConfig. The mob picker, the per-entry settings editor and the guard editor each
 * receive this screen as their parent, so they can return here. The back button returns to the
 * screen that opened this one.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BossEditorScreen extends BaseMenuScreen {

	private final GatewayConfig editing;
	private final Screen parent;
	private final String diff;
	private final GatewayConfig.BossConfig boss;

	public BossEditorScreen(GatewayConfig editing, Screen parent, String diff) {
		super(Component.translatable("doom.menu.section.boss"));
		this.editing = editing;
		this.parent = parent;
		this.diff = diff;
		// The BossConfig is captured once, and every button below mutates this same object.
		this.boss = editing.getProfile(diff).getBoss();
	}

	@Override
	protected void layout() {
		int cx = width / 2;
		int y = contentTop() + 14;
		// The toggle's start value is read from boss.isEnabled() at layout time.
		addDrawableChild(CycleButton.onOffBuilder(boss.isEnabled())
				.create(cx - 150, y, 300, 20, Component.translatable("doom.menu.boss.enabled"), (b, v) -> boss.setEnabled(v)));
		y += 38;
		// The picker receives boss::setMobType and writes the chosen mob through it. The button
		// label is read at layout time.
		addDrawableChild(Button.builder(ScreenHelpers.mobName(boss.getMobType()), b ->
				minecraft.gui.setScreen(Pickers.mobs(this, boss.getMobType(), boss::setMobType)))
				.bounds(cx - 220, y, 250, 20).build());
		// The same per-entry editor the mob list uses.
		addDrawableChild(Button.builder(Component.translatable("doom.menu.mob_settings.open"), b ->
				minecraft.gui.setScreen(new MobEntryEditorScreen(this, boss)))
				.bounds(cx + 38, y, 142, 20).build());
		// After disabling the boss, the layout is rebuilt so the on/off button, which reads
		// boss.isEnabled(), shows off.
		addDrawableChild(Button.builder(Component.literal("✕"), b -> {
			boss.setEnabled(false);
			rebuildLayout();
		}).bounds(cx + 188, y, 20, 20).build());
		// The guard count in the label is taken from the guard list when the layout is built.
		addDrawableChild(Button.builder(Component.translatable("doom.menu.boss.guards",
				boss.getGuards().size()), b ->
				minecraft.gui.setScreen(new GuardEditorScreen(editing, this, diff)))
				.bounds(cx - 150, y + 36, 300, 20).build());

		addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), b -> minecraft.gui.setScreen(parent))
				.bounds(cx - 100, footerButtonY(), 200, 20).build());
	}

	@Override
	protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
		drawMenuTitle(ctx);
		drawContextHelpBar(ctx, "doom.menu.mob_settings.default_help");
	}

}
