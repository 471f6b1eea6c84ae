/*
 * Edits the profile's allowed-biome set in place. layout builds the search field, the scrolling
 * list, a clear button and a back button. rebuild refills the list from the choices that match the
 * search text, one toggle button per biome. Each toggle click flips membership and calls rebuild
 * again, so check marks and the count stay current. The header shows either the "all" text or the
 * number of allowed biomes.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Spawn-biome whitelist editor. Empty means no restriction. Search narrows the
 * row list; clicking a row toggles its membership.
 */
final class BiomeEditorScreen extends BaseMenuScreen {

	private final Screen parent;
	private final GatewayConfig.DifficultyConfig profile;
	private final List<PickerScreen.Choice> choices;
	private EditBox searchField;
	private WidgetListWidget list;

	BiomeEditorScreen(Screen parent, GatewayConfig.DifficultyConfig profile) {
		super(Component.translatable("doom.menu.biomes.title"));
		this.parent = parent;
		this.profile = profile;
		choices = Pickers.biomeChoices(profile.getAllowedBiomes());
	}

	@Override
	protected void layout() {
		int cx = width / 2;
		// Rows are capped at 500 pixels. Otherwise the width leaves a 50-pixel margin, so a
		// 400-wide screen gets 350-pixel rows.
		int rowWidth = Math.min(500, width - 16 - 34);
		int searchY = contentTop() + 25;
		searchField = ScreenHelpers.field(font, cx - rowWidth / 2, searchY, rowWidth, 18, "");
		searchField.setResponder(value -> rebuild());
		addDrawableChild(searchField);
		setInitialFocus(searchField);

		int listTop = searchY + 25;
		int listBottom = contextHelpTop() - 26;
		// The list is at least 26 pixels high, room for one row, even on very short screens.
		list = new WidgetListWidget(minecraft, width, Math.max(26, listBottom - listTop - 6), listTop, 26, rowWidth);
		addDrawableChild(list);
		rebuild();

		addDrawableChild(Button.builder(Component.translatable("doom.menu.biomes.clear"), button -> {
					profile.getAllowedBiomes().clear();
					rebuild();
				})
				.bounds(cx - rowWidth / 2, listBottom, rowWidth, 20)
				.build());
		addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), button -> minecraft.gui.setScreen(parent))
				.bounds(cx - 100, footerButtonY(), 200, 20)
				.build());
	}

	private void rebuild() {
		// Returns early until the list exists, because the search responder is registered before
		// the list is created.
		if (list == null) {
			return;
		}
		list.clearRows();
		// Trimmed and lower-cased with the ROOT locale, so matching does not depend on the default
		// locale. An empty query shows every choice.
		String query = searchField.getValue().trim().toLowerCase(Locale.ROOT);
		for (PickerScreen.Choice choice : choices) {
			if (!query.isEmpty() && !choice.searchKey().contains(query)) {
				continue;
			}
			boolean selected = profile.getAllowedBiomes().contains(choice.id());
			Component prefix = selected
					? Component.literal("✔ ").withStyle(ChatFormatting.GREEN)
					: Component.empty();
			Component label = prefix.copy().append(choice.label().copy()).append(Component.literal("  " + choice.id()).withStyle(ChatFormatting.GRAY));
			Button toggle = Button.builder(label, button -> {
				// remove returns false when the id was absent, and only then is it added, so one
				// click toggles membership.
				if (!profile.getAllowedBiomes().remove(choice.id())) {
					profile.getAllowedBiomes().add(choice.id());
				}
				rebuild();
			}).bounds(0, 0, list.getRowWidth() - 8, 20).build();
			// Once 4096 biomes are allowed, unselected rows are disabled. Selected rows stay
			// active so they can still be removed.
			toggle.active = selected || profile.getAllowedBiomes().size() < 4096;
			list.addRow(new WidgetListWidget.Row().add(toggle, 4, 2));
		}
	}

	@Override
	protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
		drawMenuTitle(ctx);
		// The key is picked by whether the set is empty, since an empty set means no restriction.
		// The size is passed as the argument.
		Component status = Component.translatable(profile.getAllowedBiomes().isEmpty()
				? "doom.menu.biomes.all"
				: "doom.menu.biomes.count", profile.getAllowedBiomes().size());
		ctx.centeredText(font, status, width / 2, contentTop() + 7, DoomUi.MUTED);
		drawContextHelpBar(ctx, "doom.menu.biomes.help");
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(parent);
	}

}
