/*
 * Edits one automatic gateway rule in place through cycle buttons and text fields laid out in two
 * FIELD_W-wide columns around the centre. Every widget writes to the rule from its callback or
 * responder as soon as it changes, so there is no save or cancel step. Number fields pass the
 * rule's current value to ScreenHelpers.parseInt as the fallback. Several fields share the row at
 * top+188: updateModeFields picks which are shown for the trigger mode, renderForeground picks
 * matching labels, and automaticHelpKeyAt maps hover areas to help keys. Profile and dimension
 * choices open sub-screens that get this screen as their parent.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

final class AutomaticRuleEditorScreen extends BaseMenuScreen {
    /**
     * The left column starts FIELD_W+12 px left of centre and the right one 12 px right of it.
     * layout, renderForeground and automaticHelpKeyAt all repeat this arithmetic, so they must
     * change together.
     */
    private static final int FIELD_W = 190;

    /**
     * Used only to look up profiles and to feed the profile picker.
     */
    private final GatewayConfig editing;
    private final Screen parent;
    private final GatewayConfig.AutomaticGatewayRule rule;
    /**
     * Kept as fields because updateModeFields toggles them after layout; the other inputs stay
     * local.
     */
    private EditBox minIntervalField;
    private EditBox maxIntervalField;
    private EditBox minExplorationDistanceField;
    private EditBox maxExplorationDistanceField;
    private EditBox triggerChanceField;

    AutomaticRuleEditorScreen(GatewayConfig editing, Screen parent, GatewayConfig.AutomaticGatewayRule rule) {
        super(Component.translatable("doom.menu.automatic.rule.title"));
        this.editing = editing;
        this.parent = parent;
        this.rule = rule;
    }

    @Override
    protected boolean scaleToFit() {
        return true;
    }

    @Override
    protected void layout() {
        int cx = this.width / 2;
        int left = cx - FIELD_W - 12;
        int right = cx + 12;
        int top = contentTop() + 8;

        CycleButton<Boolean> enabledButton = CycleButton.onOffBuilder(this.rule.isEnabled())
                .create(left, top, FIELD_W, 20, Component.translatable("doom.menu.automatic.rule.enabled"), (button, value) -> this.rule.setEnabled(value));
        this.addDrawableChild(enabledButton);
        // The label key comes from the lowercased enum name, for example TIMER_CHANCE gives
        // doom.menu.automatic.rule.trigger.timer_chance. A change re-runs updateModeFields to swap
        // the visible fields.
        CycleButton<GatewayConfig.AutomaticGatewayRule.TriggerMode> triggerButton = CycleButton.builder(mode ->
                        Component.translatable("doom.menu.automatic.rule.trigger." + mode.name().toLowerCase(Locale.ROOT)), this.rule.getTriggerMode())
                .withValues(GatewayConfig.AutomaticGatewayRule.TriggerMode.values())
                .create(right, top, FIELD_W, 20, Component.translatable("doom.menu.automatic.rule.trigger"), (button, value) -> {
                    this.rule.setTriggerMode(value);
                    updateModeFields();
                });
        this.addDrawableChild(triggerButton);

        // The scope also chooses the help keys for the scope button and the max-active field.
        CycleButton<GatewayConfig.AutomaticGatewayRule.EventScope> scopeButton = CycleButton.builder(scope ->
                        Component.translatable("doom.menu.automatic.rule.scope." + scope.name().toLowerCase(Locale.ROOT)), this.rule.getEventScope())
                .withValues(GatewayConfig.AutomaticGatewayRule.EventScope.values())
                .create(cx - 150, top + 24, 300, 20, Component.translatable("doom.menu.automatic.rule.scope"), (button, value) -> {
                    this.rule.setEventScope(value);
                });
        this.addDrawableChild(scopeButton);

        EditBox id = field(left, top + 64, this.rule.getId());
        id.setMaxLength(64);
        // Only the stored id is trimmed and lowercased; the text in the box is left as typed.
        id.setResponder(value -> this.rule.setId(value.trim().toLowerCase(Locale.ROOT)));
        // The label is computed when layout runs; the picker gets rule::setProfileId as the
        // callback for the chosen id.
        this.addDrawableChild(Button.builder(
                        Component.translatable("doom.menu.automatic.rule.profile_value", profileName(this.rule.getProfileId())),
                        button -> this.minecraft.gui.setScreen(Pickers.profiles(this, this.editing, this.rule.getProfileId(), this.rule::setProfileId)))
                .bounds(right, top + 64, FIELD_W, 18).build());

        // The dimension sub-screen edits this same rule object, so its changes need no copy-back.
        this.addDrawableChild(Button.builder(dimensionButtonText(), button -> this.minecraft.gui.setScreen(new AutomaticDimensionsScreen(this, this.rule)))
                .bounds(cx - 202, top + 102, 404, 20).build());

        EditBox minPlayers = field(left, top + 144, String.valueOf(this.rule.getMinPlayers()));
        minPlayers.setResponder(value -> this.rule.setMinPlayers(ScreenHelpers.parseInt(value, this.rule.getMinPlayers())));
        EditBox maxActive = field(right, top + 144, String.valueOf(this.rule.getMaxActive()));
        maxActive.setResponder(value -> this.rule.setMaxActive(ScreenHelpers.parseInt(value, this.rule.getMaxActive())));

        // Shown in whole minutes, rounded down and at least 1: 90 s shows 1, and 30 s also shows
        // 1.
        this.minIntervalField = field(left, top + 188, String.valueOf(Math.max(1, this.rule.getMinIntervalSeconds() / 60)));
        this.minIntervalField.setResponder(value -> {
            int seconds = minutesToSeconds(value, this.rule.getMinIntervalSeconds());
            this.rule.setMinIntervalSeconds(seconds);
            // In TIMER_CHANCE the max field is hidden and max mirrors min, so the interval becomes
            // exact.
            if (this.rule.getTriggerMode() == GatewayConfig.AutomaticGatewayRule.TriggerMode.TIMER_CHANCE) {
                this.rule.setMaxIntervalSeconds(seconds);
            }
        });
        this.maxIntervalField = field(right, top + 188, String.valueOf(Math.max(1, this.rule.getMaxIntervalSeconds() / 60)));
        this.maxIntervalField.setResponder(value -> this.rule.setMaxIntervalSeconds(minutesToSeconds(value, this.rule.getMaxIntervalSeconds())));
        // Same position as minIntervalField; updateModeFields shows only one of the two.
        this.minExplorationDistanceField = field(left, top + 188, String.valueOf(this.rule.getMinExplorationDistanceBlocks()));
        this.minExplorationDistanceField.setResponder(value -> {
            int blocks = ScreenHelpers.parseInt(value, this.rule.getMinExplorationDistanceBlocks());
            this.rule.setMinExplorationDistanceBlocks(blocks);
            // The EXPLORATION_CHANCE counterpart of the interval mirroring above.
            if (this.rule.getTriggerMode() == GatewayConfig.AutomaticGatewayRule.TriggerMode.EXPLORATION_CHANCE) {
                this.rule.setMaxExplorationDistanceBlocks(blocks);
            }
        });
        this.maxExplorationDistanceField = field(right, top + 188, String.valueOf(this.rule.getMaxExplorationDistanceBlocks()));
        this.maxExplorationDistanceField.setResponder(value -> this.rule.setMaxExplorationDistanceBlocks(ScreenHelpers.parseInt(value, this.rule.getMaxExplorationDistanceBlocks())));

        EditBox minDistance = field(left, top + 242, String.valueOf(this.rule.getMinDistanceBlocks()));
        minDistance.setResponder(value -> this.rule.setMinDistanceBlocks(ScreenHelpers.parseInt(value, this.rule.getMinDistanceBlocks())));
        EditBox maxDistance = field(right, top + 242, String.valueOf(this.rule.getMaxDistanceBlocks()));
        maxDistance.setResponder(value -> this.rule.setMaxDistanceBlocks(ScreenHelpers.parseInt(value, this.rule.getMaxDistanceBlocks())));
        // The first call runs before triggerChanceField exists, which the null checks allow; it is
        // called again once that field is built.
        updateModeFields();

        // Label keys use value.id(), not the enum name.
        this.addDrawableChild(CycleButton.builder(value -> Component.translatable("doom.menu.time." + value.id()), this.rule.getTimeCondition())
                .withValues(GatewayConfig.TimeCondition.values())
                .create(left, top + 284, FIELD_W, 20, Component.translatable("doom.menu.automatic.rule.time_condition"), (button, value) -> this.rule.setTimeCondition(value)));
        this.addDrawableChild(CycleButton.onOffBuilder(this.rule.isAnnounce())
                .create(right, top + 284, FIELD_W, 20, Component.translatable("doom.menu.automatic.rule.announce"), (button, value) -> this.rule.setAnnounce(value)));

        // Placed on the right side of the top+188 row, over the max interval and max exploration
        // fields. It is shown only in chance modes, where both of those are hidden.
        this.triggerChanceField = field(right, top + 188, String.valueOf(this.rule.getTriggerChancePercent()));
        this.triggerChanceField.setResponder(value -> this.rule.setTriggerChancePercent(ScreenHelpers.parseInt(value, this.rule.getTriggerChancePercent())));
        updateModeFields();

        this.addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), button -> this.minecraft.gui.setScreen(this.parent))
                .bounds(cx - 100, footerButtonY(), 200, 20).build());
    }

    /**
     * The four mode combinations give these rows: timer gives min+max interval; timer with chance
     * gives interval+chance; exploration gives min+max distance; exploration with chance gives
     * distance+chance. Hidden fields are also made inactive, so they take no input.
     */
    private void updateModeFields() {
        boolean timerMode = this.rule.getTriggerMode().isTimer();
        // Null checks let this run from the trigger callback and partway through layout.
        if (this.minIntervalField != null) {
            this.minIntervalField.active = timerMode;
            this.minIntervalField.visible = timerMode;
        }
        boolean chanceMode = this.rule.getTriggerMode().usesChance();
        if (this.maxIntervalField != null) {
            this.maxIntervalField.active = timerMode && !chanceMode;
            this.maxIntervalField.visible = timerMode && !chanceMode;
        }
        if (this.minExplorationDistanceField != null) {
            this.minExplorationDistanceField.active = !timerMode;
            this.minExplorationDistanceField.visible = !timerMode;
        }
        if (this.maxExplorationDistanceField != null) {
            this.maxExplorationDistanceField.active = !timerMode && !chanceMode;
            this.maxExplorationDistanceField.visible = !timerMode && !chanceMode;
        }
        if (this.triggerChanceField != null) {
            this.triggerChanceField.active = this.rule.getTriggerMode().usesChance();
            this.triggerChanceField.visible = this.rule.getTriggerMode().usesChance();
        }
    }

    /**
     * For example, "5" gives 300. "0" or "-3" is raised to 1 and gives 60. With a fallback of 150
     * s, the fallback minutes are 2. The 60L product is capped at Integer.MAX_VALUE so large
     * entries cannot overflow.
     */
    private static int minutesToSeconds(String value, int fallbackSeconds) {
        int fallbackMinutes = Math.max(1, fallbackSeconds / 60);
        int minutes = Math.max(1, ScreenHelpers.parseInt(value, fallbackMinutes));
        return (int) Math.min(Integer.MAX_VALUE, minutes * 60L);
    }

    private EditBox field(int x, int y, String value) {
        return field(x, y, FIELD_W, value);
    }

    /**
     * Every field is registered as a drawable child as soon as it is made, so creation order is
     * draw order.
     */
    private EditBox field(int x, int y, int width, String value) {
        EditBox field = ScreenHelpers.field(this.font, x, y, width, 18, value);
        this.addDrawableChild(field);
        return field;
    }

    /**
     * An unknown profile id is shown as the raw id; a known one shows its translated display name
     * in the profile's RGB colour.
     */
    private Component profileName(String id) {
        GatewayConfig.DifficultyConfig profile = this.editing.getProfile(id);
        return profile == null
                ? Component.literal(id)
                : Component.translatable(profile.getDisplayName()).withStyle(style -> style.withColor(TextColor.fromRgb(profile.getColorRGB())));
    }

    /**
     * For example, {minecraft:overworld, minecraft:the_nether} gives count 2 and "overworld +1",
     * and an empty set gives "-". Which id comes first depends on the set's iteration order.
     */
    private Component dimensionButtonText() {
        String first = this.rule.getDimensions().stream()
                .map(id -> id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id)
                .findFirst()
                .orElse("-");
        String suffix = this.rule.getDimensions().size() > 1 ? " +" + (this.rule.getDimensions().size() - 1) : "";
        return Component.translatable("doom.menu.automatic.rule.dimensions_value", this.rule.getDimensions().size(), first + suffix);
    }

    /**
     * Recomputes the coordinates from layout; each label sits 11 px above its field row.
     */
    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int cx = this.width / 2;
        int left = cx - FIELD_W - 12;
        int right = cx + 12;
        int top = contentTop() + 8;
        this.drawMenuTitle(ctx);
        label(ctx, "doom.menu.automatic.rule.id", left, top + 53);
        label(ctx, "doom.menu.automatic.rule.profile", right, top + 53);
        ctx.centeredText(this.font, Component.translatable("doom.menu.automatic.rule.dimensions"), cx, top + 91, 0xFFE39499);
        label(ctx, "doom.menu.automatic.rule.min_players", left, top + 133);
        label(ctx, "doom.menu.automatic.rule.max_active", right, top + 133);
        // In chance modes min and max are mirrored, so the left label reads "exact" and the right
        // one names the chance field.
        if (this.rule.getTriggerMode().isTimer()) {
            label(ctx, this.rule.getTriggerMode().usesChance() ? "doom.menu.automatic.rule.exact_interval" : "doom.menu.automatic.rule.min_interval", left, top + 177);
            label(ctx, this.rule.getTriggerMode().usesChance() ? "doom.menu.automatic.rule.trigger_chance" : "doom.menu.automatic.rule.max_interval", right, top + 177);
        } else {
            label(ctx, this.rule.getTriggerMode().usesChance() ? "doom.menu.automatic.rule.exact_exploration_distance" : "doom.menu.automatic.rule.min_exploration_distance", left, top + 177);
            label(ctx, this.rule.getTriggerMode().usesChance() ? "doom.menu.automatic.rule.trigger_chance" : "doom.menu.automatic.rule.max_exploration_distance", right, top + 177);
        }
        label(ctx, "doom.menu.automatic.rule.min_distance", left, top + 231);
        label(ctx, "doom.menu.automatic.rule.max_distance", right, top + 231);
        String hoveredHelp = automaticHelpKeyAt(mouseX, mouseY);
        drawContextHelpBar(ctx, hoveredHelp);
    }

    /**
     * Hit-tests rectangles padded 8 px sideways; rows are checked top-down and the first match
     * wins. Where the first two bands overlap at top+22..23, the first band wins. Returns null
     * when nothing matches.
     */
    private String automaticHelpKeyAt(int mouseX, int mouseY) {
        int cx = this.width / 2;
        int left = cx - FIELD_W - 12;
        int right = cx + 12;
        int top = contentTop() + 8;

        if (mouseY >= top - 4 && mouseY <= top + 23) {
            if (mouseX >= left - 8 && mouseX <= left + FIELD_W + 8) return "doom.menu.automatic.rule.help.enabled";
            if (mouseX >= right - 8 && mouseX <= right + FIELD_W + 8) {
                if (this.rule.getTriggerMode().usesChance()) {
                    return this.rule.getTriggerMode().isTimer()
                            ? "doom.menu.automatic.rule.timer_chance_hint"
                            : "doom.menu.automatic.rule.exploration_chance_hint";
                }
                return "doom.menu.automatic.rule.help.trigger." + (this.rule.getTriggerMode().isTimer() ? "timer" : "exploration");
            }
        }
        if (mouseY >= top + 22 && mouseY <= top + 48 && mouseX >= cx - 158 && mouseX <= cx + 158) {
            return "doom.menu.automatic.rule.help.scope." + this.rule.getEventScope().name().toLowerCase(Locale.ROOT);
        }
        if (mouseY >= top + 130 && mouseY <= top + 168) {
            if (mouseX >= left - 8 && mouseX <= left + FIELD_W + 8) return "doom.menu.automatic.rule.help.min_players";
            if (mouseX >= right - 8 && mouseX <= right + FIELD_W + 8) return "doom.menu.automatic.rule.help.max_active." + this.rule.getEventScope().name().toLowerCase(Locale.ROOT);
        }
        // The whole top+188 row shares one hint, whichever column is hovered.
        if (mouseY >= top + 174 && mouseY <= top + 211 && mouseX >= left - 8 && mouseX <= right + FIELD_W + 8) {
            if (this.rule.getTriggerMode().usesChance()) {
                return this.rule.getTriggerMode().isTimer()
                        ? "doom.menu.automatic.rule.timer_chance_hint"
                        : "doom.menu.automatic.rule.exploration_chance_hint";
            }
            return this.rule.getTriggerMode().isTimer()
                    ? "doom.menu.automatic.rule.interval_hint"
                    : "doom.menu.automatic.rule.exploration_hint";
        }
        if (mouseY >= top + 278 && mouseY <= top + 308 && mouseX >= left - 8 && mouseX <= left + FIELD_W + 8) {
            return "doom.menu.automatic.rule.help.time_condition";
        }
        return null;
    }

    /**
     * Draws in a fixed colour without shadow.
     */
    private void label(GuiGraphicsExtractor ctx, String key, int x, int y) {
        ctx.text(this.font, Component.translatable(key), x, y, 0xFFE39499, false);
    }

    /**
     * Escape returns to the parent screen.
     */
    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }
}
