/*
 * Builds an editor for one difficulty profile's reward list, where each widget writes its value
 * back into the profile as the user types or clicks. layout() adds a reward-mode cycle button and
 * a help button, and in random-pool mode also roll-count fields and a duplicates toggle. It then
 * adds a scrolling list with one row per reward, built by buildRow, and footer add/back buttons.
 * Actions that change which widgets exist (switching mode, adding, removing) call refresh to
 * rebuild the whole layout. Widgets with help text are registered in hoverHelp during layout, and
 * renderForeground looks up the key under the mouse each frame to fill the context help bar.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Reward editor with per-reward hover help and drop mode information.
 */
public class RewardEditorScreen extends BaseMenuScreen {
    /**
     * Width handed to the list for each row; the child offsets in buildRow reach 570 + 20 = 590,
     * so every row fits inside 600.
     */
    private static final int ROW_WIDTH = 600;
    private final GatewayConfig editing;
    private final Screen parent;
    private final String profileId;
    /**
     * Resolved once from profileId at construction; every widget on this screen reads and writes
     * this same object.
     */
    private final GatewayConfig.DifficultyConfig profile;
    /**
     * headerY and listTop are set by layout according to the mode and read by renderForeground, so
     * the header text follows the list's position.
     */
    private int headerY;
    private int listTop;
    /**
     * Rebuilt on every layout; registration order matters because hoverHelpKeyAt returns the first
     * widget that matches.
     */
    private final List<HoverHelp> hoverHelp = new ArrayList<>();

    public RewardEditorScreen(GatewayConfig editing, Screen parent, String profileId) {
        super(Component.translatable("doom.menu.section.rewards"));
        this.editing = editing;
        this.parent = parent;
        this.profileId = profileId;
        this.profile = editing.getProfile(profileId);
    }

    @Override
    protected int preferredPanelWidth() {
        return 690;
    }

    @Override
    protected void layout() {
        // Cleared first because refresh runs layout again; otherwise widgets from the previous
        // build would stay registered and could still match the cursor.
        hoverHelp.clear();
        int screenWidth = width;
        int cx = screenWidth / 2;
        int y = contentTop() + 8;

        // The help key is a supplier, so the hint shown on hover matches the mode at that moment
        // rather than the mode at build time.
        CycleButton<GatewayConfig.RewardMode> mode = withHelp(CycleButton.builder((GatewayConfig.RewardMode value) ->
                        Component.translatable(value == GatewayConfig.RewardMode.FIXED
                                ? "doom.menu.reward.mode.fixed"
                                : "doom.menu.reward.mode.random"), profile.getRewardMode())
                .withValues(GatewayConfig.RewardMode.values())
                .create(cx - 260, y, 392, 20, Component.translatable("doom.menu.reward.mode"),
                        (b, v) -> {
                            profile.setRewardMode(v);
                            // Rebuild is needed because the mode decides whether the roll fields
                            // exist and whether rows show a weight or a drop-chance column.
                            refresh();
                        }),
                () -> profile.getRewardMode() == GatewayConfig.RewardMode.RANDOM_POOL
                        ? "doom.menu.reward.hint.random" : "doom.menu.reward.hint.fixed");
        addDrawableChild(mode);
        addDrawableChild(Button.builder(Component.translatable("doom.menu.reward.help_button"),
                b -> minecraft.gui.setScreen(new RewardHelpScreen(this))).bounds(cx + 138, y, 122, 20).build());

        // Random-pool mode adds a second control row at y + 38, so the header and list move 30 px
        // further down (y + 66 instead of y + 36).
        if (profile.getRewardMode() == GatewayConfig.RewardMode.RANDOM_POOL) {
            EditBox min = withHelp(ScreenHelpers.field(font, cx - 250, y + 38, 100, 18,
                    String.valueOf(profile.getMinRewardRolls())),
                    "doom.menu.reward.help.card2.line1");
            min.setResponder(v -> profile.setMinRewardRolls(ScreenHelpers.parseInt(v, profile.getMinRewardRolls())));
            addDrawableChild(min);

            EditBox max = withHelp(ScreenHelpers.field(font, cx - 135, y + 38, 100, 18,
                    String.valueOf(profile.getMaxRewardRolls())),
                    "doom.menu.reward.help.card2.line1");
            max.setResponder(v -> profile.setMaxRewardRolls(ScreenHelpers.parseInt(v, profile.getMaxRewardRolls())));
            addDrawableChild(max);

            CycleButton<Boolean> duplicates = withHelp(CycleButton.onOffBuilder(profile.isDuplicateRewardsAllowed())
                    .create(cx - 20, y + 38, 270, 18, Component.translatable("doom.menu.reward.duplicates"),
                            (b, v) -> profile.setDuplicateRewardsAllowed(v)),
                    () -> profile.isDuplicateRewardsAllowed()
                            ? "doom.menu.reward.help.card5.line2"
                            : "doom.menu.reward.help.card5.line1");
            addDrawableChild(duplicates);
            headerY = y + 66;
            listTop = y + 82;
        } else {
            headerY = y + 36;
            listTop = y + 52;
        }

        int bottom = footerButtonY();
        // The list fills the space down to the help bar, leaving a 6 px gap, but is never shorter
        // than 40; e.g. listTop 150 with contextHelpTop 170 gives 14, raised to 40.
        int listHeight = Math.max(40, contextHelpTop() - listTop - 6);
        WidgetListWidget list = new WidgetListWidget(minecraft, screenWidth, listHeight, listTop, 26, ROW_WIDTH);
        for (GatewayConfig.RewardEntry reward : profile.getRewards()) {
            list.addRow(buildRow(reward));
        }
        addDrawableChild(list);

        Button add = withHelp(Button.builder(Component.translatable("doom.menu.reward.add"), b -> {
            // New entries start as a diamond with count 1 to 1, 100% chance and weight 10; the
            // rebuild makes the new row appear.
            profile.getRewards().add(new GatewayConfig.RewardEntry("minecraft:diamond", 1, 1, 100.0D, 10));
            refresh();
        }).bounds(cx - 205, bottom, 200, 20).build(), () -> profile.getRewardMode() == GatewayConfig.RewardMode.RANDOM_POOL
                ? "doom.menu.reward.hint.random" : "doom.menu.reward.hint.fixed");
        addDrawableChild(add);
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), b -> minecraft.gui.setScreen(parent))
                .bounds(cx + 5, bottom, 200, 20).build());
    }

    /**
     * Widgets are created at 0,0 and placed by the x offsets passed to row.add: item 8, min 220,
     * max 274, weight or chance 334, share 405, NBT 458, delete 570.
     */
    private WidgetListWidget.Row buildRow(GatewayConfig.RewardEntry reward) {
        WidgetListWidget.Row row = new WidgetListWidget.Row();
        // The picker receives every item type currently in the profile, and setItemType on this
        // entry as the callback for the chosen item.
        Button item = Button.builder(ScreenHelpers.itemName(reward.getItemType()), b ->
                        minecraft.gui.setScreen(Pickers.items(this, profile.getRewards().stream()
                                .map(GatewayConfig.RewardEntry::getItemType).toList(), reward::setItemType)))
                .bounds(0, 0, 205, 20).build();
        row.add(item, 8, 3);

        EditBox minCount = ScreenHelpers.field(font, 0, 0, 48, 20, String.valueOf(reward.getMinCount()));
        minCount.setResponder(v -> reward.setMinCount(ScreenHelpers.parseInt(v, reward.getMinCount())));
        row.add(withHelp(minCount, "doom.menu.reward.help.card4.line1"), 220, 3);
        EditBox maxCount = ScreenHelpers.field(font, 0, 0, 48, 20, String.valueOf(reward.getMaxCount()));
        maxCount.setResponder(v -> reward.setMaxCount(ScreenHelpers.parseInt(v, reward.getMaxCount())));
        row.add(withHelp(maxCount, "doom.menu.reward.help.card4.line1"), 274, 3);

        if (profile.getRewardMode() == GatewayConfig.RewardMode.RANDOM_POOL) {
            EditBox weight = ScreenHelpers.field(font, 0, 0, 58, 20, String.valueOf(reward.getWeight()));
            weight.setResponder(v -> reward.setWeight(ScreenHelpers.parseInt(v, reward.getWeight())));
            row.add(withHelp(weight, "doom.menu.reward.help.card3.line1"), 334, 3);
            // The label takes a supplier, so the share percentage is recomputed when it is drawn
            // and follows weight edits without a rebuild.
            row.dynamicLabel(() -> Component.translatable("doom.menu.reward.share_value",
                    format(profile.getRewardSharePercent(reward))), 405, 9, 0xFFA0A8B4);
        } else {
            EditBox chance = ScreenHelpers.field(font, 0, 0, 58, 20, format(reward.getDropChancePercent()));
            chance.setResponder(v -> reward.setDropChancePercent(ScreenHelpers.parseDouble(v, reward.getDropChancePercent())));
            row.add(withHelp(chance, "doom.menu.reward.help.card1.line1"), 334, 3);
        }

        EditBox nbt = new EditBox(font, 0, 0, 104, 20, Component.empty());
        // The length limit is raised before setValue, because EditBox otherwise truncates text
        // beyond its small default limit.
        nbt.setMaxLength(8192);
        nbt.setValue(reward.getNbt());
        nbt.setResponder(reward::setNbt);
        row.add(withHelp(nbt, "doom.menu.reward.nbt.hint"), 458, 3);

        row.add(Button.builder(Component.literal("\u00d7"), b -> {
            // The entry is removed from the profile's list, then the layout is rebuilt so its row
            // disappears.
            profile.getRewards().remove(reward);
            refresh();
        }).bounds(0, 0, 20, 20).build(), 570, 3);
        return row;
    }

    private void refresh() {
        rebuildLayout();
    }

    /**
     * Whole numbers print with no decimals, and others print with one decimal using Locale.ROOT,
     * which forces '.'; e.g. 100.0 gives "100" and 12.345 gives "12.3".
     */
    private static String format(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        // Must match the y used in layout so the roll labels at y + 26 sit just above their fields
        // at y + 38.
        int y = contentTop() + 8;
        drawMenuTitle(ctx);
        if (profile.getRewardMode() == GatewayConfig.RewardMode.RANDOM_POOL) {
            ctx.text(font, Component.translatable("doom.menu.reward.min_rolls"), width / 2 - 250, y + 26, 0xFFE39499, false);
            ctx.text(font, Component.translatable("doom.menu.reward.max_rolls"), width / 2 - 135, y + 26, 0xFFE39499, false);
        }
        ctx.centeredText(font, Component.translatable(profile.getRewardMode() == GatewayConfig.RewardMode.RANDOM_POOL
                ? "doom.menu.reward.header.random" : "doom.menu.reward.header.fixed"), width / 2, headerY, 0xFFE39499);
        // A null key means no registered widget is under the cursor.
        drawContextHelpBar(ctx, hoverHelpKeyAt(mouseX, mouseY));
    }

    private <T extends AbstractWidget> T withHelp(T widget, String translationKey) {
        return withHelp(widget, () -> translationKey);
    }

    /**
     * Returns the widget itself so registration can wrap a builder expression inline.
     */
    private <T extends AbstractWidget> T withHelp(T widget, Supplier<String> translationKey) {
        hoverHelp.add(new HoverHelp(widget, translationKey));
        return widget;
    }

    private String hoverHelpKeyAt(int mouseX, int mouseY) {
        for (HoverHelp target : hoverHelp) {
            if (target.widget().isMouseOver(mouseX, mouseY)) {
                return target.translationKey().get();
            }
        }
        return null;
    }

    private record HoverHelp(AbstractWidget widget,
                             Supplier<String> translationKey) {}
}
