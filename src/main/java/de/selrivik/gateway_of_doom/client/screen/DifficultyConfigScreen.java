/*
 * Builds the settings page for one difficulty profile: a name field, four boost and reward fields
 * in two columns, a wave timer, wave-mode and toggle buttons, and a grid of buttons that open the
 * profile's sub-editors. Every widget responder writes straight into the profile object `dc`,
 * taken from `editing`, so changes take effect as the user types and the sub-screens see the same
 * edited state. `layout` places widgets at fixed y positions. `renderContentBackground` and
 * `renderForeground` draw section bars and labels at matching heights. `profileHelpKeyAt` picks
 * the help text from the mouse position and from focus.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

/**
 * Profile settings — scaled for the current GUI layout.
 */
public class DifficultyConfigScreen extends BaseMenuScreen {

    /**
     * Config being edited; handed unchanged to every sub-editor so they all change the same
     * object.
     */
    private final GatewayConfig editing;
    private final Screen parent;
    private final String diff;
    /**
     * Profile looked up once by `diff`; every responder below mutates this instance.
     */
    private final GatewayConfig.DifficultyConfig dc;

    /**
     * Layout results cached by `layout` so the render and help-lookup methods can reuse the same
     * column positions.
     */
    private int innerLeft;
    private int innerRight;
    private int columnWidth;
    private int colLeftX;
    private int colRightX;

    /**
     * Kept as fields because `profileHelpKeyAt` checks their hover and focus state; they stay null
     * until `layout` has run.
     */
    private EditBox healthField;
    private EditBox speedField;
    private EditBox damageField;
    private EditBox xpField;
    private EditBox timerField;

    /**
     * Field rows; each label in `renderForeground` sits 11 px above its field (140/151, 178/189,
     * 216/227).
     */
    private static final int ROW1 = 151;
    private static final int ROW2 = 189;
    private static final int TIMER_Y = 227;

    public DifficultyConfigScreen(GatewayConfig editing, Screen parent, String diff) {
        super(profileTitle(editing, diff));
        this.editing = editing;
        this.parent = parent;
        this.diff = diff;
        this.dc = editing.getProfile(diff);
    }

    /**
     * Styles the title with the profile's translated name and RGB colour; if no profile exists for
     * the id, the raw id is shown instead.
     */
    private static Component profileTitle(GatewayConfig editing, String profileId) {
        GatewayConfig.DifficultyConfig p = editing.getProfile(profileId);
        if (p == null) {
            return Component.literal(profileId);
        }
        return Component.translatable(p.getDisplayName())
                .withStyle(s -> s.withColor(TextColor.fromRgb(p.getColorRGB())));
    }

    @Override
    protected boolean scaleToFit() {
        return true;
    }

    @Override
    protected void layout() {
        // Insets content by 12 px per side; two columns split the rest around a 12 px gap, e.g.
        // content 0..400 gives innerWidth 376, columnWidth (376-12)/2 = 182, left column at 12,
        // right at 12+182+12 = 206, ending exactly at innerRight 388.
        innerLeft = contentLeft() + 12;
        innerRight = contentRight() - 12;

        int innerWidth = innerRight - innerLeft;
        int columnGap = 12;
        columnWidth = (innerWidth - columnGap) / 2;
        colLeftX = innerLeft;
        colRightX = innerLeft + columnWidth + columnGap;

        // Profile name — row Y=87
        var name = ScreenHelpers.field(font, innerLeft, 87, innerWidth, 18,
                Component.translatable(dc.getDisplayName()).getString());
        name.setMaxLength(48);
        // The typed text is stored as the display name itself; since it is later passed to
        // `Component.translatable`, plain text with no matching key still renders as typed.
        name.setResponder(dc::setDisplayName);
        addDrawableChild(name);

        // `fmt` shows whole percentages without a trailing ".0".
        healthField = ScreenHelpers.field(font, colLeftX, ROW1, columnWidth, 18, fmt(dc.getHealthBoostPercent()));
        // The profile's current value is passed to `parseDouble` as the second argument on every
        // keystroke.
        healthField.setResponder(s -> dc.setHealthBoostPercent(ScreenHelpers.parseDouble(s, dc.getHealthBoostPercent())));
        addDrawableChild(healthField);

        speedField = ScreenHelpers.field(font, colRightX, ROW1, columnWidth, 18, fmt(dc.getSpeedBoostPercent()));
        speedField.setResponder(s -> dc.setSpeedBoostPercent(ScreenHelpers.parseDouble(s, dc.getSpeedBoostPercent())));
        addDrawableChild(speedField);

        damageField = ScreenHelpers.field(font, colLeftX, ROW2, columnWidth, 18, fmt(dc.getDamageBoostPercent()));
        damageField.setResponder(s -> dc.setDamageBoostPercent(ScreenHelpers.parseDouble(s, dc.getDamageBoostPercent())));
        addDrawableChild(damageField);

        xpField = ScreenHelpers.field(font, colRightX, ROW2, columnWidth, 18, String.valueOf(dc.getCompletionXp()));
        xpField.setResponder(s -> dc.setCompletionXp(ScreenHelpers.parseInt(s, dc.getCompletionXp())));
        addDrawableChild(xpField);

        timerField = ScreenHelpers.field(font, innerLeft, TIMER_Y, innerWidth, 18,
                String.valueOf(dc.getDefaultWaveTimeLimitSeconds()));
        timerField.setResponder(s -> dc.setDefaultWaveTimeLimitSeconds(
                ScreenHelpers.parseInt(s, dc.getDefaultWaveTimeLimitSeconds())));
        addDrawableChild(timerField);

        // Button labels are built from the lower-cased enum name, e.g. RANDOM becomes
        // "doom.menu.random.mode.random", the same key `renderForeground` uses for the mode line.
        addDrawableChild(CycleButton.builder(m -> Component.translatable(
                        "doom.menu.random.mode." + m.name().toLowerCase(Locale.ROOT)), dc.getWaveMode())
                .withValues(GatewayConfig.WaveMode.values())
                .create(innerLeft, 281, innerWidth, 20,
                Component.translatable("doom.menu.random.wave_mode"),
                (btn, v) -> dc.setWaveMode(v)));

        // Nine navigation buttons form a 3×3 grid with a 6 px gap and rows 24 px apart; with
        // innerWidth 376, navWidth is (376-12)/3 = 121 and the columns start at 12, 139 and 266.
        int navGap = 6;
        int navWidth = (innerWidth - navGap * 2) / 3;
        // Each supplier creates its sub-editor only when clicked, with this screen as parent and
        // the same config and profile id.
        addDrawableChild(nav("doom.menu.section.waves", innerLeft, 303, navWidth,
                () -> new WaveEditorScreen(editing, this, diff)));
        addDrawableChild(nav("doom.menu.section.portal", innerLeft + navWidth + navGap, 303, navWidth,
                () -> new PortalEditorScreen(editing, this, diff)));
        addDrawableChild(nav("doom.menu.section.random", innerLeft + (navWidth + navGap) * 2, 303, navWidth,
                () -> new RandomEditorScreen(editing, this, diff)));
        addDrawableChild(nav("doom.menu.section.rewards", innerLeft, 327, navWidth,
                () -> new RewardEditorScreen(editing, this, diff)));
        addDrawableChild(nav("doom.menu.section.drops", innerLeft + navWidth + navGap, 327, navWidth,
                () -> new DropEditorScreen(editing, this, diff)));
        addDrawableChild(nav("doom.menu.section.debuffs", innerLeft + (navWidth + navGap) * 2, 327, navWidth,
                () -> new DebuffEditorScreen(editing, this, diff)));
        addDrawableChild(nav("doom.menu.section.boss", innerLeft, 351, navWidth,
                () -> new BossEditorScreen(editing, this, diff)));
        addDrawableChild(nav("doom.menu.section.dimensions", innerLeft + navWidth + navGap, 351, navWidth,
                () -> new DimensionEditorScreen(editing, this, diff)));
        addDrawableChild(nav("doom.menu.section.mob_highlight", innerLeft + (navWidth + navGap) * 2, 351, navWidth,
                () -> new MobHighlightScreen(editing, this, diff)));

        addDrawableChild(CycleButton.onOffBuilder(dc.isWaveMobVanillaLootEnabled())
                .create(innerLeft, 405, innerWidth, 20,
                Component.translatable("doom.menu.profile.wave_mob_loot"),
                (btn, v) -> dc.setWaveMobVanillaLootEnabled(v)));

        // Uhr-Bedingung — Y=429
        addDrawableChild(CycleButton.builder(v -> Component.translatable("doom.menu.time." + v.id()),
                        dc.getEyeTimeCondition())
                .withValues(GatewayConfig.TimeCondition.values())
                .create(innerLeft, 429, innerWidth, 20,
                        Component.translatable("doom.menu.profile.eye_time"),
                        (btn, v) -> dc.setEyeTimeCondition(v)));

        // Returns to the screen that opened this one; there is no separate save step here, because
        // edits were already applied to `dc`.
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"),
                        b -> minecraft.gui.setScreen(parent))
                .bounds(contentLeft(), footerButtonY(), contentRight() - contentLeft(), 20).build());
    }

    /**
     * Takes a `Supplier` so the target screen is built on click rather than at layout time.
     */
    private Button nav(String key, int x, int y, int w, Supplier<Screen> screen) {
        return Button.builder(Component.translatable(key), b -> minecraft.gui.setScreen(screen.get()))
                .bounds(x, y, w, 20).build();
    }

    /**
     * Prints whole values as integers, so 25.0 becomes "25" while 12.5 stays "12.5".
     */
    private static String fmt(double d) {
        if (d == Math.floor(d)) return String.valueOf((long) d);
        return String.valueOf(d);
    }

    @Override
    protected void renderContentBackground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // The section bars span y 48–68, 112–132, 253–273 and 379–399, behind the headings drawn
        // at y 55, 119, 260 and 386.
        DoomUi.surface(ctx, contentLeft(), 45, contentRight(), contentBottom());
        DoomUi.sectionBar(ctx, contentLeft() + 2, 48, contentRight() - 2, 68);
        DoomUi.sectionBar(ctx, contentLeft() + 2, 112, contentRight() - 2, 132);
        DoomUi.sectionBar(ctx, contentLeft() + 2, 253, contentRight() - 2, 273);
        DoomUi.sectionBar(ctx, contentLeft() + 2, 379, contentRight() - 2, 399);
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        drawMenuTitle(ctx);
        // Reads the live wave mode on every frame, so the header follows the cycle button at once.
        boolean random = dc.getWaveMode() == GatewayConfig.WaveMode.RANDOM;
        Component mode = Component.translatable(random ? "doom.menu.random.mode.random"
                : "doom.menu.random.mode.fixed")
                .withStyle(random ? ChatFormatting.AQUA : ChatFormatting.GRAY);
        ctx.text(font, Component.translatable("doom.menu.diff.profile"),
                contentLeft() + 10, 55, DoomUi.SECTION, false);
        ctx.text(font, Component.translatable("doom.menu.diff.active_mode", mode),
                contentLeft() + 90, 55, DoomUi.MUTED, false);
        labelAt(ctx, "doom.menu.diff.name", innerLeft, 76);
        ctx.text(font, Component.translatable("doom.menu.diff.combat"),
                contentLeft() + 10, 119, DoomUi.SECTION, false);
        labelAt(ctx, "doom.menu.diff.health", colLeftX, 140);
        labelAt(ctx, "doom.menu.diff.speed", colRightX, 140);
        labelAt(ctx, "doom.menu.diff.damage", colLeftX, 178);
        labelAt(ctx, "doom.menu.diff.xp", colRightX, 178);
        labelAt(ctx, "doom.menu.diff.timer", innerLeft, 216);
        ctx.text(font, Component.translatable("doom.menu.diff.content"),
                contentLeft() + 10, 260, DoomUi.SECTION, false);
        ctx.text(font, Component.translatable("doom.menu.diff.activation_rules"),
                contentLeft() + 10, 386, DoomUi.SECTION, false);
        drawContextHelpBar(ctx, profileHelpKeyAt(mouseX, mouseY));
    }

    /**
     * Checks in priority order: the rows of the loot and eye-time toggles (buttons at y 405 and
     * 429, widened to 401–427 and 428–453 so gaps still count), then a hovered XP or timer field,
     * then the three combat fields, then a focused XP or timer field. It returns null when nothing
     * applies. Hover outranks focus, so pointing at one field shows its help even while another
     * field has focus.
     */
    private String profileHelpKeyAt(int mouseX, int mouseY) {
        if (mouseX >= innerLeft && mouseX <= innerRight && mouseY >= 401 && mouseY <= 427) {
            return "doom.menu.profile.help.wave_mob_loot";
        }
        if (mouseX >= innerLeft && mouseX <= innerRight && mouseY >= 428 && mouseY <= 453) {
            return "doom.menu.profile.help.eye_time";
        }
        if (xpField != null && xpField.isMouseOver(mouseX, mouseY)) {
            return "doom.menu.profile.help.xp";
        }
        if (timerField != null && timerField.isMouseOver(mouseX, mouseY)) {
            return "doom.menu.profile.help.timer";
        }
        // The health, speed and damage fields share one help key, and count whether they are
        // hovered or focused.
        if (combatFieldActive(healthField, mouseX, mouseY)
                || combatFieldActive(speedField, mouseX, mouseY)
                || combatFieldActive(damageField, mouseX, mouseY)) {
            return "doom.menu.profile.help.combat";
        }
        if (xpField != null && xpField.isFocused()) {
            return "doom.menu.profile.help.xp";
        }
        if (timerField != null && timerField.isFocused()) {
            return "doom.menu.profile.help.timer";
        }
        return null;
    }

    private static boolean combatFieldActive(EditBox field, int mouseX, int mouseY) {
        return field != null && (field.isFocused() || field.isMouseOver(mouseX, mouseY));
    }

    private void labelAt(GuiGraphicsExtractor ctx, String key, int x, int y) {
        ctx.text(font, Component.translatable(key), x, y, DoomUi.SECTION, false);
    }
}
