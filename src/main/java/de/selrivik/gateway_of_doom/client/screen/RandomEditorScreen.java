/*
 * Edits the weighted random-wave settings of one difficulty profile: wave and mob count ranges,
 * per-wave growth, a default timer, a per-wave timer list and the pool of mob entries. Each
 * field's responder parses its text and writes into the profile's random config at once, passing
 * the current value to the parse helper as the fallback. Adding or removing a pool entry rebuilds
 * the whole layout, which recreates every widget and the hover-help registry. Hovering any
 * registered widget shows its help key in the context bar drawn each frame.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Editor for the weighted-random wave mode: count ranges, growth, timer, and pool. */
public class RandomEditorScreen extends BaseMenuScreen {

    private final GatewayConfig editing;
    private final Screen parent;
    private final String diff;
    private final GatewayConfig.DifficultyConfig dc;
    /**
     * Random-wave section of the profile that all fields and pool rows read and write.
     */
    private final GatewayConfig.RandomWaveConfig rnd;
    private WidgetListWidget list;
    /**
     * Widgets paired with help keys in registration order; refilled on every layout.
     */
    private final List<HoverHelp> hoverHelp = new ArrayList<>();

    public RandomEditorScreen(GatewayConfig editing, Screen parent, String diff) {
        super(Component.translatable("doom.menu.section.random"));
        this.editing = editing;
        this.parent = parent;
        this.diff = diff;
        this.dc = editing.getProfile(diff);
        this.rnd = dc.getRandom();
    }

    @Override
    protected void layout() {
        // Layout runs again after every pool change, so stale entries pointing at discarded
        // widgets are dropped before the new widgets register.
        hoverHelp.clear();
        int cx = this.width / 2;
        int controlsTop = contentTop() + 14;
        // Two columns of fields, lx on the left and rx on the right; renderForeground draws each
        // label right-aligned 4 pixels to the left of its field.
        int lx = cx - 35;
        int rx = cx + 90;

        addField(lx, controlsTop, String.valueOf(rnd.getMinWaves()),
                v -> rnd.setMinWaves(ScreenHelpers.parseInt(v, rnd.getMinWaves())), "doom.menu.random.help.waves");
        addField(rx, controlsTop, String.valueOf(rnd.getMaxWaves()),
                v -> rnd.setMaxWaves(ScreenHelpers.parseInt(v, rnd.getMaxWaves())), "doom.menu.random.help.waves");
        addField(lx, controlsTop + 22, String.valueOf(rnd.getMinMobsPerWave()),
                v -> rnd.setMinMobsPerWave(ScreenHelpers.parseInt(v, rnd.getMinMobsPerWave())), "doom.menu.random.help.mobs");
        addField(rx, controlsTop + 22, String.valueOf(rnd.getMaxMobsPerWave()),
                v -> rnd.setMaxMobsPerWave(ScreenHelpers.parseInt(v, rnd.getMaxMobsPerWave())), "doom.menu.random.help.mobs");
        // Growth is a double; fmt shows whole values without a trailing .0.
        addField(lx, controlsTop + 44, fmt(rnd.getCountGrowthPerWave()),
                v -> rnd.setCountGrowthPerWave(ScreenHelpers.parseDouble(v, rnd.getCountGrowthPerWave())), "doom.menu.random.help.growth");
        addField(rx, controlsTop + 44, String.valueOf(rnd.getWaveTimeLimitSeconds()),
                v -> rnd.setWaveTimeLimitSeconds(ScreenHelpers.parseInt(v, rnd.getWaveTimeLimitSeconds())), "doom.menu.random.help.timer");
        // Per-wave timers are edited as one comma-separated line, e.g. the list [30, 45, 60] shows
        // as "30, 45, 60".
        EditBox timers = ScreenHelpers.field(this.font, lx, controlsTop + 66, 180, 18,
                rnd.getWaveTimeLimitsSeconds().stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining(", ")));
        // Allows up to 384 characters, while updateWaveTimers separately caps the list at 64
        // entries.
        timers.setMaxLength(384);
        timers.setResponder(this::updateWaveTimers);
        addDrawableChild(withHelp(timers, "doom.menu.random.help.wave_timers"));

        int footerY = footerButtonY();
        // The pool list starts below the header drawn at controlsTop + 98 and fills the space down
        // to the help bar, but is never less than 28 pixels tall.
        int listTop = controlsTop + 114;
        list = new WidgetListWidget(this.minecraft, this.width, Math.max(28, contextHelpTop() - listTop - 6), listTop, 50, 490);
        for (int i = 0; i < rnd.getPool().size(); i++) list.addRow(buildRow(i));
        addDrawableChild(list);

        addDrawableChild(Button.builder(Component.translatable("doom.menu.random.add_pool"), b -> {
            // New entries start as zombies; refresh then rebuilds the layout so the new row
            // appears with its own index.
            rnd.getPool().add(new GatewayConfig.RandomMobEntry("minecraft:zombie", 1, 1, 3));
            refresh();
        }).bounds(cx - 155, footerY, 150, 20).build());
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"),
                b -> this.minecraft.gui.setScreen(parent)).bounds(cx + 5, footerY, 150, 20).build());
    }

    /**
     * Small 55-pixel field with a live responder, registered for hover help under a fixed key.
     */
    private void addField(int x, int y, String initial, Consumer<String> onChange, String helpKey) {
        EditBox f = ScreenHelpers.field(this.font, x, y, 55, 18, initial);
        f.setResponder(onChange);
        addDrawableChild(withHelp(f, helpKey));
    }

    /**
     * Builds two lines of controls for the pool entry at index. The first line holds the mob
     * button, weight, min and max count, settings and remove; the second holds first wave and max
     * per wave. All responders write straight into the entry e.
     */
    private WidgetListWidget.Row buildRow(int index) {
        GatewayConfig.RandomMobEntry e = rnd.getPool().get(index);
        WidgetListWidget.Row row = new WidgetListWidget.Row();
        // The picker receives the current mob types of the whole pool and reports its choice
        // through e::setMobType.
        row.add(Button.builder(ScreenHelpers.mobName(e.getMobType()),
                b -> this.minecraft.gui.setScreen(Pickers.mobs(this,
                        rnd.getPool().stream().map(GatewayConfig.RandomMobEntry::getMobType).toList(),
                        e::setMobType))).bounds(0, 0, 160, 18).build(), 16, 4);
        EditBox w = ScreenHelpers.field(this.font, 0, 0, 44, 18, String.valueOf(e.getWeight()));
        w.setResponder(s -> e.setWeight(ScreenHelpers.parseInt(s, e.getWeight())));
        row.add(withHelp(w, "doom.menu.random.help.weight"), 184, 4);
        EditBox min = ScreenHelpers.field(this.font, 0, 0, 44, 18, String.valueOf(e.getMinCount()));
        min.setResponder(s -> e.setMinCount(ScreenHelpers.parseInt(s, e.getMinCount())));
        row.add(withHelp(min, "doom.menu.random.help.entry_count"), 236, 4);
        EditBox max = ScreenHelpers.field(this.font, 0, 0, 44, 18, String.valueOf(e.getMaxCount()));
        max.setResponder(s -> e.setMaxCount(ScreenHelpers.parseInt(s, e.getMaxCount())));
        row.add(withHelp(max, "doom.menu.random.help.entry_count"), 288, 4);
        row.add(Button.builder(Component.literal("✕"), b -> {
            // Removing by the captured index only works because refresh rebuilds every row right
            // after, giving each remaining entry a fresh index. Without the rebuild, later rows
            // would remove the wrong entry.
            rnd.getPool().remove(index);
            refresh();
        }).bounds(0, 0, 20, 18).build(), 466, 4);
        // Opens the per-mob settings editor on this entry's settings object, with this screen as
        // its parent.
        row.add(Button.builder(Component.translatable("doom.menu.mob_settings.open"),
                b -> this.minecraft.gui.setScreen(new MobEntryEditorScreen(
                        this, e.getMobType(), e.getSettings()))).bounds(0, 0, 118, 20).build(), 344, 3);
        row.label(Component.translatable("doom.menu.random.first_wave"), 16, 32, 0xFFE39499);
        EditBox firstWave = ScreenHelpers.field(this.font, 0, 0, 44, 18, String.valueOf(e.getFirstWave()));
        firstWave.setResponder(v -> e.setFirstWave(ScreenHelpers.parseInt(v, e.getFirstWave())));
        row.add(withHelp(firstWave, "doom.menu.random.help.first_wave"), 128, 27);
        row.label(Component.translatable("doom.menu.random.max_per_wave"), 184, 32, 0xFFE39499);
        EditBox maxPerWave = ScreenHelpers.field(this.font, 0, 0, 44, 18, String.valueOf(e.getMaxPerWave()));
        maxPerWave.setResponder(v -> e.setMaxPerWave(ScreenHelpers.parseInt(v, e.getMaxPerWave())));
        row.add(withHelp(maxPerWave, "doom.menu.random.help.max_per_wave"), 288, 27);
        return row;
    }

    /**
     * Blank text clears the list. Otherwise every trimmed part must be an integer and there may be
     * at most 64 parts; if either check fails, the stored list stays as it was. Splitting with
     * limit -1 keeps trailing empty parts, so "30, 45," fails instead of silently dropping the
     * last slot. For example " 30,45 , 60" stores [30, 45, 60].
     */
    private void updateWaveTimers(String value) {
        List<Integer> timers = new ArrayList<>();
        if (!value.isBlank()) {
            String[] parts = value.split(",", -1);
            if (parts.length > 64) return;

            try {
                for (String part : parts) timers.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
                return;
            }
        }
        rnd.setWaveTimeLimitsSeconds(timers);
    }

    private static String fmt(double v) {
        // Whole values print as integers, e.g. 2.0 gives "2" while 1.25 stays "1.25".
        if (v == Math.floor(v)) return String.valueOf((long) v);
        return String.valueOf(v);
    }

    /**
     * Recreates all widgets from the config, which is how pool rows pick up new indices.
     */
    private void refresh() { rebuildLayout(); }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int cx = this.width / 2;
        int controlsTop = contentTop() + 14;
        drawMenuTitle(ctx);
        // Labels end at cx − 39 and cx + 86, 4 pixels left of the fields at lx and rx, and sit 5
        // pixels down to line up with the 18-pixel fields.
        labelRight(ctx, Component.translatable("doom.menu.random.min_waves"), cx - 39, controlsTop + 5);
        labelRight(ctx, Component.translatable("doom.menu.random.max_waves"), cx + 86, controlsTop + 5);
        labelRight(ctx, Component.translatable("doom.menu.random.min_mobs"), cx - 39, controlsTop + 27);
        labelRight(ctx, Component.translatable("doom.menu.random.max_mobs"), cx + 86, controlsTop + 27);
        labelRight(ctx, Component.translatable("doom.menu.random.growth"), cx - 39, controlsTop + 49);
        labelRight(ctx, Component.translatable("doom.menu.random.timer"), cx + 86, controlsTop + 49);
        ctx.centeredText(this.font, Component.translatable("doom.menu.random.pool_header"), cx,
                controlsTop + 98, 0xFFE39499);
        labelRight(ctx, Component.translatable("doom.menu.random.wave_timers"), cx - 39, controlsTop + 71);
        // Shows the help key of the widget under the cursor, or passes null when nothing
        // registered is hovered.
        drawContextHelpBar(ctx, hoverHelpKeyAt(mouseX, mouseY));
    }

    private <T extends AbstractWidget> T withHelp(T widget, String translationKey) {
        return withHelp(widget, () -> translationKey);
    }

    private <T extends AbstractWidget> T withHelp(T widget, Supplier<String> translationKey) {
        hoverHelp.add(new HoverHelp(widget, translationKey));
        return widget;
    }

    /**
     * The first registered widget that reports the mouse over it wins; returns null if none does.
     */
    private String hoverHelpKeyAt(int mouseX, int mouseY) {
        for (HoverHelp target : hoverHelp) {
            if (target.widget().isMouseOver(mouseX, mouseY)) return target.translationKey().get();
        }
        return null;
    }

    private record HoverHelp(AbstractWidget widget, Supplier<String> translationKey) {}

    /**
     * Right-aligns by starting the text its own width left of rightX, so it ends exactly at
     * rightX.
     */
    private void labelRight(GuiGraphicsExtractor ctx, Component t, int rightX, int y) {
        ctx.text(this.font, t, rightX - this.font.width(t), y, 0xFFE39499, false);
    }
}
