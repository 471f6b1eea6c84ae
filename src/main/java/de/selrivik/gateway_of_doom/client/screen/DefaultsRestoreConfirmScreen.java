/*
 * Shows what restoring the factory defaults would change and runs the supplied confirmation only
 * when the user applies it. Every layout pass recomputes the preview. It exports the client config
 * to JSON, parses it back, and passes that copy through the restore candidate, then lists bundled
 * profiles as added or replaced and current profiles that would vanish. A side column selects one
 * of four sections, each listing two collapsible topics as wrapped text rows in a scrolling list.
 * The selected section, the open topics and the scroll position live in fields so that they
 * survive rebuildLayout.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Confirmation screen that previews what restoring the factory defaults changes before applying it. */
final class DefaultsRestoreConfirmScreen extends BaseMenuScreen {
    private final Screen parent;
    private final Runnable confirmation;
    /**
     * Set once the confirmation has run; it blocks a second run and stops onClose from returning
     * to the parent.
     */
    private boolean submitted;
    private boolean previewValid;
    private Button confirmButton;
    private int section;
    /**
     * The profiles topic starts expanded.
     */
    private final Set<String> expandedTopics = new HashSet<>(Set.of("profiles"));
    private double reviewScroll;
    private WidgetListWidget reviewList;
    private final List<Component> standardProfiles = new ArrayList<>();
    private Component removedProfiles;
    private Component previewError;
    /**
     * SECTIONS[i] is shown with TOPICS[i], and layout indexes both with one counter, so the arrays
     * must stay the same length. Topic names must also match a case in addTopic, which throws for
     * unknown ones.
     */
    private static final String[] SECTIONS = {"profiles", "combat", "access", "preserved"};
    private static final String[][] TOPICS = {
            {"profiles", "legacy"}, {"combat", "rewards"}, {"access", "events"}, {"keep", "backup"}};

    DefaultsRestoreConfirmScreen(Screen parent, Runnable confirmation) {
        super(Component.translatable("doom.defaults.confirm.title"));
        this.parent = parent;
        this.confirmation = confirmation;
    }

    @Override protected int preferredPanelWidth() { return 740; }

    @Override
    protected void layout() {
        // Rebuilding the preview on every layout keeps it in step with the current client config;
        // the lists are cleared first so rebuilds do not duplicate rows.
        preparePreview();
        final int inset = 12;
        final int top = contentTop() + 34;
        final int bottom = contentBottom() - inset;
        final int sideX = contentLeft() + inset;
        final int sideWidth = 146;
        final int gap = 14;
        // Space left for the review list after the side column, the gap, the inset and a further
        // 12-pixel margin.
        final int rowWidth = contentRight() - sideX - sideWidth - gap - inset - 12;

        for (int index = 0; index < SECTIONS.length; index++) {
            final int selected = index;
            MutableComponent label = Component.translatable("doom.defaults.confirm.section." + SECTIONS[index]);
            if (selected == section) label = label.withStyle(style -> style.withColor(0xFFFF727B));
            // Switching section jumps the list back to the top before rebuilding.
            Button button = Button.builder(label, pressed -> { section = selected; reviewScroll = 0; rebuildLayout(); })
                    .bounds(sideX, top + index * 30, sideWidth, 24).build();
            // The current section's button is disabled, and while the preview is invalid every
            // section button is disabled.
            button.active = previewValid && selected != section;
            addDrawableChild(button);
        }
        Button collapse = Button.builder(Component.translatable("doom.menu.help.collapse_all"), pressed -> {
            expandedTopics.clear(); reviewScroll = 0; rebuildLayout();
        }).bounds(sideX, bottom - 24, sideWidth, 24).build();
        collapse.active = previewValid && !expandedTopics.isEmpty();
        addDrawableChild(collapse);

        // The list height never drops below 64 pixels, even when the panel is shorter.
        reviewList = new WidgetListWidget(minecraft, width, Math.max(64, bottom - top), top, 32, rowWidth);
        reviewList.setX(sideX + sideWidth + gap);
        // A failed preview replaces the topic list with the blocked title and the captured error
        // message.
        if (previewValid) {
            reviewList.addRow(new WidgetListWidget.Row().plain().label(
                    Component.translatable("doom.defaults.confirm.section." + SECTIONS[section]), 10, 3, 0xFFFF727B));
            reviewList.addRow(new WidgetListWidget.Row().plain().label(Component.translatable(
                    "doom.menu.help.section_count", TOPICS[section].length), 10, 2, 0xFFA0A8B4));
            for (String topic : TOPICS[section]) addTopic(rowWidth, topic);
        } else {
            paragraph(rowWidth, Component.translatable("doom.defaults.confirm.blocked.title"), 0xFFFF727B);
            paragraph(rowWidth, previewError, 0xFFE2E5EA);
        }
        // Restores the offset saved before the rebuild, or 0 after a section change or collapse.
        reviewList.setScrollAmount(reviewScroll);
        addDrawableChild(reviewList);

        final int footerGap = 8;
        final int buttonWidth = (contentRight() - contentLeft() - footerGap) / 2;
        confirmButton = Button.builder(Component.translatable("doom.defaults.confirm.apply"), button -> confirm())
                .bounds(contentLeft(), footerButtonY(), buttonWidth, 20).build();
        confirmButton.active = previewValid && !submitted;
        addDrawableChild(confirmButton);
        addDrawableChild(Button.builder(Component.translatable("doom.menu.cancel"), button -> onClose())
                .bounds(contentLeft() + buttonWidth + footerGap, footerButtonY(), buttonWidth, 20).build());
    }

    /** Builds the preview from a copy of the current config run through the restore transform. */
    private void preparePreview() {
        previewValid = false;
        standardProfiles.clear();
        try {
            // The JSON round trip gives a separate config object, so the restore transform is
            // never applied to the live client instance.
            GatewayConfig current = GatewayConfig.parse(GatewayConfig.getClientInstance().exportToJson());
            GatewayConfig restored = GatewayConfig.candidateForSave(
                    GatewayConfig.defaultsRequest(GatewayConfig.DefaultsAction.RESTORE), current);
            List<String> removedNames = new ArrayList<>();
            for (GatewayConfig.DifficultyConfig profile : current.getBundledDefaultProfiles()) {
                String dimensions = profile.getActivatableDimensions().stream().sorted()
                        .map(id -> switch (id) {
                            case "minecraft:overworld" -> Component.translatable("doom.dim.overworld").getString();
                            case "minecraft:the_nether" -> Component.translatable("doom.dim.the_nether").getString();
                            case "minecraft:the_end" -> Component.translatable("doom.dim.the_end").getString();
                            default -> id;
                        }).collect(Collectors.joining(", "));
                standardProfiles.add(Component.translatable("doom.defaults.confirm.profile",
                        Component.translatable(profile.getDisplayName()), dimensions,
                        Component.translatable(current.hasProfile(profile.getId())
                                ? "doom.defaults.confirm.replace" : "doom.defaults.confirm.add")));
            }
            for (GatewayConfig.DifficultyConfig profile : current.getProfiles().values()) {
                // A current profile counts as removed when the restored candidate has no profile
                // with its id; it is listed as "Name [id]".
                if (!restored.hasProfile(profile.getId())) {
                    removedNames.add(Component.translatable(profile.getDisplayName()).getString()
                            + " [" + profile.getId() + "]");
                }
            }
            Component removed = removedNames.isEmpty()
                    ? Component.translatable("doom.defaults.confirm.none")
                    : Component.literal(String.join(", ", removedNames));
            removedProfiles = Component.translatable("doom.defaults.confirm.legacy", removed);
            previewValid = true;
        } catch (IllegalArgumentException error) {
            previewError = Component.translatable("doom.defaults.confirm.blocked", error.getMessage());
        }
    }

    private void confirm() {
        // Disables the button before running the confirmation so repeated clicks cannot trigger it
        // twice.
        if (!submitted && previewValid) { submitted = true; confirmButton.active = false; confirmation.run(); }
    }

    private void addTopic(int rowWidth, String topic) {
        boolean expanded = expandedTopics.contains(topic);
        Component heading = Component.translatable("doom.defaults.confirm." + topic + ".title");
        String fullTitle = heading.getString();
        // Leaves 44 pixels for the toggle prefix and padding and never truncates below 80 pixels.
        String title = font.plainSubstrByWidth(fullTitle, Math.max(80, rowWidth - 44));
        reviewList.addRow(new WidgetListWidget.Row().plain().add(Button.builder(
                Component.literal((expanded ? "-  " : "+  ") + title), button -> {
                    // Saves the current offset first, so the list does not jump after the rebuild
                    // caused by toggling.
                    reviewScroll = reviewList.scrollAmount();
                    // Toggles membership: a topic already in the set is removed, otherwise it is
                    // added.
                    if (!expandedTopics.remove(topic)) expandedTopics.add(topic);
                    rebuildLayout();
                }).bounds(0, 0, rowWidth - 20, 24).build(), 8, 2));
        if (!expanded) return;
        // When the button label had to be cut, the full heading is repeated as wrapped text above
        // the body.
        if (!title.equals(fullTitle)) paragraph(rowWidth, heading, 0xFFFF727B);
        if (topic.equals("profiles")) {
            for (Component profile : standardProfiles) paragraph(rowWidth, profile, 0xFFE2E5EA);
        } else {
            Component text = switch (topic) {
                case "legacy" -> removedProfiles;
                case "combat" -> Component.translatable("doom.defaults.confirm.combat");
                case "rewards" -> Component.translatable("doom.defaults.confirm.rewards");
                case "access" -> Component.translatable("doom.defaults.confirm.access");
                case "events" -> Component.translatable("doom.defaults.confirm.events");
                case "keep" -> Component.translatable("doom.defaults.confirm.keep");
                case "backup" -> Component.translatable("doom.defaults.confirm.backup");
                default -> throw new IllegalArgumentException("Unknown default review topic: " + topic);
            };
            paragraph(rowWidth, text, 0xFFE2E5EA);
        }
        // Empty row that spaces an expanded topic from the next one.
        reviewList.addRow(new WidgetListWidget.Row().plain());
    }

    private void paragraph(int width, Component text, int color) {
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty segments, but empty or blank segments produce no lines
        // because the trimmed text is empty.
        for (String paragraph : text.getString().split("\n", -1)) {
            String remaining = paragraph.trim();
            while (!remaining.isEmpty()) {
                String line = font.plainSubstrByWidth(remaining, Math.max(40, width - 44));
                // Forces at least one character per line, so the loop always advances even when
                // nothing fits the width.
                if (line.isEmpty()) line = remaining.substring(0, 1);
                if (line.length() < remaining.length()) {
                    int wordBreak = line.lastIndexOf(' ');
                    // Breaks at the last space only if it lies past the middle of the cut. For
                    // "abcdef gh", the space at 6 is past 4, giving "abcdef". For "abc defgh", the
                    // space at 3 is not past 4, so the hard cut is kept.
                    if (wordBreak > line.length() / 2) line = line.substring(0, wordBreak);
                }
                lines.add(line);
                // The trim removes the space left at the start of the rest after a word break.
                remaining = remaining.substring(line.length()).trim();
            }
        }
        // Packs two wrapped lines per row, at y offsets 3 and 17. Five lines give three rows, the
        // last with one label.
        for (int start = 0; start < lines.size(); start += 2) {
            WidgetListWidget.Row row = new WidgetListWidget.Row().plain().label(Component.literal(lines.get(start)), 16, 3, color);
            if (start + 1 < lines.size()) row.label(Component.literal(lines.get(start + 1)), 16, 17, color);
            reviewList.addRow(row);
        }
    }

    @Override
    protected void renderContentBackground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.renderContentBackground(ctx, mouseX, mouseY, delta);
        DoomUi.sectionBar(ctx, contentLeft() + 2, contentTop() + 2, contentRight() - 2, contentTop() + 24);
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        drawMenuTitle(ctx);
        ctx.text(font, Component.translatable("doom.defaults.confirm.hint"), contentLeft() + 10, contentTop() + 9,
                0xFFE39499, false);
    }

    /**
     * Once the confirmation has been submitted, closing no longer returns to the parent screen.
     */
    @Override public void onClose() { if (!submitted) minecraft.gui.setScreen(parent); }
}
