/*
 * Edits the equipment rules of one difficulty profile, one role at a time, with a tab per role.
 * Constructing the screen drops rules whose mob is not listed for their role or whose item does
 * not fit the mob and slot. layout rebuilds every widget from the profile: tabs, the rows for the
 * selected role, and an add button that creates a rule from the first slot and mob able to take a
 * default item. Widgets registered through withHelp are recorded in hoverHelp, which is cleared at
 * the start of each layout and scanned while rendering to show the help key under the mouse.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.EquipmentEligibility;
import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/** Role-based mob equipment editor. All role tabs share this implementation. */
public final class EquipmentEditorScreen extends BaseMenuScreen {
    /**
     * Width of the rule list; row widgets sit at offsets up to 490 plus a 20-wide remove button,
     * so 510 fits inside it.
     */
    private static final int ROW_WIDTH = 520;
    /**
     * headerTop and listTop are set by layout and read while rendering, so rendering relies on
     * layout having run first.
     */
    private int headerTop;
    private int listTop;
    private final GatewayConfig editing;
    private final Screen parent;
    private final String profileId;
    private final GatewayConfig.DifficultyConfig profile;
    private GatewayConfig.EquipmentRole selectedRole;
    private final List<HoverHelp> hoverHelp = new ArrayList<>();

    public EquipmentEditorScreen(GatewayConfig editing, Screen parent, String profileId) {
        this(editing, parent, profileId, GatewayConfig.EquipmentRole.WAVE);
    }

    private EquipmentEditorScreen(GatewayConfig editing, Screen parent, String profileId, GatewayConfig.EquipmentRole role) {
        super(Component.translatable("doom.menu.equipment.title"));
        this.editing = editing;
        this.parent = parent;
        this.profileId = profileId;
        this.profile = editing.getProfile(profileId);
        // A null role falls back to WAVE, the same default the public constructor passes.
        this.selectedRole = role == null ? GatewayConfig.EquipmentRole.WAVE : role;
        // Runs once per screen instance, before any layout, and mutates the profile's rule list
        // directly.
        removeInvalidRules();
    }

    @Override
    protected int preferredPanelWidth() { return 620; }

    @Override
    protected void layout() {
        hoverHelp.clear();
        int cx = width / 2;
        int top = contentTop() + 8;
        int footerY = footerButtonY();

        Button toggle = Button.builder(equipmentToggleText(), b -> {
            // Flips the profile flag and relabels this same button instead of rebuilding the
            // layout.
            profile.setExtraEquipmentEnabled(!profile.isExtraEquipmentEnabled());
            b.setMessage(equipmentToggleText());
        }).bounds(cx - 250, top, 392, 20).build();
        addDrawableChild(toggle);
        addDrawableChild(Button.builder(Component.translatable("doom.menu.equipment.help_button"),
                        b -> minecraft.gui.setScreen(new EquipmentHelpScreen(this)))
                .bounds(cx + 148, top, 102, 20).build());

        int tabWidth = 170;
        for (int i = 0; i < GatewayConfig.EquipmentRole.values().length; i++) {
            GatewayConfig.EquipmentRole role = GatewayConfig.EquipmentRole.values()[i];
            // Tabs are 170 wide with 4-pixel gaps starting at cx - 260, so the i-th tab starts at
            // cx - 260 + i * 174; the third would begin at cx + 88.
            Button tab = Button.builder(roleName(role), b -> switchRole(role))
                    .bounds(cx - 260 + i * (tabWidth + 4), top + 26, tabWidth, 20).build();
            // The tab for the role already shown is disabled, and switchRole also ignores a repeat
            // selection.
            tab.active = role != selectedRole;
            addDrawableChild(withHelp(tab, "doom.menu.equipment.help.card6.line1"));
        }

        // The rule list ends above the context help bar.
        headerTop = top + 54;
        listTop = top + 80;
        // The list fills the space down to the context help bar with a 6-pixel gap, but is never
        // shorter than 40 pixels.
        int rowViewportHeight = Math.max(40, contextHelpTop() - listTop - 6);
        WidgetListWidget list = new WidgetListWidget(minecraft, width, rowViewportHeight, listTop, 26, ROW_WIDTH);
        // Only rules for the selected role are shown; rules of other roles stay in the same
        // profile list untouched.
        for (GatewayConfig.EquipmentRule rule : profile.getEquipmentRules()) {
            if (rule.getRole() == selectedRole) list.addRow(buildRow(rule));
        }
        addDrawableChild(list);

        // Slots are computed once per layout and captured by the add button; the rebuild after
        // every edit keeps them current.
        List<GatewayConfig.EquipmentTargetSlot> eligibleSlots = availableSlots();
        Button add = Button.builder(Component.translatable("doom.menu.equipment.add"), b -> {
            // Adding stops at 128 rules in total across all roles, or when no slot has an eligible
            // mob; the same test disables the button below.
            if (profile.getEquipmentRules().size() >= 128 || eligibleSlots.isEmpty()) return;
            GatewayConfig.EquipmentTargetSlot slot = eligibleSlots.get(0);
            EquipmentPair pair = firstEligiblePair(slot);
            if (pair == null) return;
            // A new rule takes the first eligible slot, the first mob type of the role with a
            // default item for it, that item, and a 10 percent chance.
            profile.getEquipmentRules().add(new GatewayConfig.EquipmentRule(
                    pair.mobType(), itemId(pair.item()), slot, 10.0, selectedRole));
            refresh();
        }).bounds(cx - 205, footerY, 200, 20).build();
        add.active = !eligibleSlots.isEmpty() && profile.getEquipmentRules().size() < 128;
        addDrawableChild(withHelp(add, "doom.menu.equipment.hint"));
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"),
                        b -> minecraft.gui.setScreen(parent))
                .bounds(cx + 5, footerY, 200, 20).build());
    }

    /**
     * Builds one rule row: mob picker at x 8, item picker at 132, slot cycle at 281, chance field
     * at 378 and remove button at 490; the pickers write back through the rule's own setters.
     */
    private WidgetListWidget.Row buildRow(GatewayConfig.EquipmentRule rule) {
        WidgetListWidget.Row row = new WidgetListWidget.Row();
        row.add(withHelp(Button.builder(ScreenHelpers.mobName(rule.getMobType()),
                b -> minecraft.gui.setScreen(Pickers.equipmentMobs(this, profile, selectedRole,
                        rule.getMobType(), rule.getItem(), rule.getSlot(), rule::setMobType)))
                .bounds(0, 0, 120, 20).build(), "doom.menu.equipment.help.card5.line1"), 8, 3);
        row.add(withHelp(Button.builder(ScreenHelpers.itemName(rule.getItemType()),
                b -> minecraft.gui.setScreen(Pickers.equipmentItems(this, rule.getItemType(), rule.getEntityType(),
                        rule.getSlot(), rule::setItemType)))
                .bounds(0, 0, 145, 20).build(), "doom.menu.equipment.help.card5.line2"), 132, 3);
        // The slot cycle offers only slots that some mob listed for this role can take a default
        // item in.
        row.add(withHelp(CycleButton.builder((GatewayConfig.EquipmentTargetSlot slot) -> Component.translatable(
                        "doom.menu.equipment.slot." + slot.name().toLowerCase(Locale.ROOT)), rule.getSlot())
                .withValues(availableSlots())
                .create(0, 0, 93, 20, Component.empty(), (b, slot) -> {
                    rule.setSlot(slot);
                    // If the rule's mob is no longer listed for the role or has no default item
                    // for the new slot, the rule moves to the first eligible mob and its item; if
                    // none exists the new slot is kept, the mob and item stay, and no refresh
                    // happens.
                    Item defaultItem = EquipmentEligibility.defaultItem(rule.getEntityType(), slot);
                    if (!profile.isEquipmentMobType(selectedRole, rule.getMobType()) || defaultItem == null) {
                        EquipmentPair pair = firstEligiblePair(slot);
                        if (pair == null) return;
                        rule.setMobType(pair.mobType());
                        defaultItem = pair.item();
                    }
                    // The item is replaced by the default only when the current item does not fit
                    // the mob and slot, so a compatible custom item survives a slot change.
                    if (!EquipmentEligibility.isCompatible(rule.getEntityType(), rule.getItem(), slot)) {
                        rule.setItemType(itemId(defaultItem));
                    }
                    refresh();
                }), "doom.menu.equipment.help.card3.line1"), 281, 3);

        EditBox chance = ScreenHelpers.field(font, 0, 0, 58, 20, format(rule.getChancePercent()));
        // Chance is typed as a percentage; unparseable text keeps the current value.
        chance.setResponder(s -> rule.setChancePercent(
                ScreenHelpers.parseDouble(s, rule.getChancePercent())));
        row.add(withHelp(chance, "doom.menu.equipment.hint"), 378, 3);
        row.add(Button.builder(Component.literal("×"), b -> {
                    // Removal is by rule object from the shared profile list, followed by a full
                    // rebuild.
                    profile.getEquipmentRules().remove(rule);
                    refresh();
                }).bounds(0, 0, 20, 20).build(), 490, 3);
        return row;
    }

    private void refresh() {
        rebuildLayout();
    }

    private void switchRole(GatewayConfig.EquipmentRole role) {
        if (selectedRole == role) return;
        selectedRole = role;
        rebuildLayout();
    }

    /**
     * Returns, in enum order, the slots for which firstEligiblePair finds a mob; an empty result
     * means no mob of this role has a default item for any slot.
     */
    private List<GatewayConfig.EquipmentTargetSlot> availableSlots() {
        List<GatewayConfig.EquipmentTargetSlot> result = new ArrayList<>();
        for (GatewayConfig.EquipmentTargetSlot slot : GatewayConfig.EquipmentTargetSlot.values()) {
            if (firstEligiblePair(slot) != null) result.add(slot);
        }
        return result;
    }

    /**
     * Walks the role's mob types in order and returns the first whose entity type has a default
     * item for the slot, paired with that item; ids that fail to parse are skipped, and null means
     * none qualify.
     */
    private EquipmentPair firstEligiblePair(GatewayConfig.EquipmentTargetSlot slot) {
        for (String mobType : profile.getEquipmentMobTypes(selectedRole)) {
            Identifier id = Identifier.tryParse(mobType);
            if (id == null) continue;
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
            Item item = EquipmentEligibility.defaultItem(type, slot);
            if (item != null) return new EquipmentPair(mobType, item);
        }
        return null;
    }

    private static String itemId(Item item) {
        // Converts an item back to its registry id string, the form rules store.
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    private record EquipmentPair(String mobType, Item item) {
    }

    private void removeInvalidRules() {
        profile.getEquipmentRules().removeIf(rule -> !profile.isEquipmentMobType(rule.getRole(), rule.getMobType())
                || !EquipmentEligibility.isCompatible(rule.getEntityType(), rule.getItem(), rule.getSlot()));
    }

    private static Component roleName(GatewayConfig.EquipmentRole role) {
        return Component.translatable("doom.menu.equipment.role." + role.name().toLowerCase(Locale.ROOT));
    }

    private Component equipmentToggleText() {
        boolean enabled = profile.isExtraEquipmentEnabled();
        return Component.translatable("doom.menu.equipment.enabled")
                .append(": ").append(Component.translatable(enabled ? "options.on" : "options.off"))
                .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * Same whole-number trimming as elsewhere: 10.0 shows as "10", 12.5 stays "12.5".
     */
    private static String format(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    @Override
    protected void renderContentBackground(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        super.renderContentBackground(ctx, mx, my, delta);
        // Draws the bar behind the role header, inset 2 pixels from the content edges, spanning
        // headerTop to headerTop + 20.
        DoomUi.sectionBar(ctx, contentLeft() + 2, headerTop,
                contentRight() - 2, headerTop + 20);
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        drawMenuTitle(ctx);
        ctx.centeredText(font, Component.translatable("doom.menu.equipment.header.role", roleName(selectedRole)),
                width / 2, headerTop + 6, 0xFFE39499);
        // Footer message priority: a warning when rules of any role exist but extra equipment is
        // off, else a note when the selected role has no eligible slot, else the hover help bar.
        boolean rulesWithoutPower = !profile.isExtraEquipmentEnabled() && !profile.getEquipmentRules().isEmpty();
        if (rulesWithoutPower) {
            ctx.centeredText(font, Component.translatable("doom.menu.equipment.inactive_hint"), width / 2,
                    footerButtonY() - 24, 0xFFF0525E);
        } else if (availableSlots().isEmpty()) {
            ctx.centeredText(font, Component.translatable("doom.menu.equipment.no_eligible_role", roleName(selectedRole)), width / 2,
                    footerButtonY() - 24, 0xFFA0A8B4);
        } else {
            drawContextHelpBar(ctx, hoverHelpKeyAt(mx, my));
        }
    }

    /**
     * String keys are wrapped in a constant supplier; registration order decides which key wins
     * where widgets overlap, since hoverHelpKeyAt returns the first hit.
     */
    private <T extends AbstractWidget> T withHelp(T widget, String translationKey) {
        return withHelp(widget, () -> translationKey);
    }

    private <T extends AbstractWidget> T withHelp(T widget, Supplier<String> translationKey) {
        hoverHelp.add(new HoverHelp(widget, translationKey));
        return widget;
    }

    private String hoverHelpKeyAt(int mx, int my) {
        for (HoverHelp target : hoverHelp) {
            if (target.widget().isMouseOver(mx, my)) return target.translationKey().get();
        }
        // null when no registered widget is under the mouse; drawContextHelpBar then receives that
        // null.
        return null;
    }

    private record HoverHelp(AbstractWidget widget, Supplier<String> translationKey) {}
}
