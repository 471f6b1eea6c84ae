package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.network.GatewayNetworking;
import de.selrivik.gateway_of_doom.network.SaveConfigC2SPayload;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/** Drives the open screen as a player: widgets found by their message key, clicks at their centre, typed text. */
public final class Ui {
    private Ui() {
    }

    public static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    public static void open(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    public static void frame() {
        Minecraft.getInstance().gui.extractRenderState(0, 0, 0);
    }

    public static List<AbstractWidget> widgets() {
        frame();
        List<AbstractWidget> out = new ArrayList<>();
        collect(screen(), out);
        return out;
    }

    private static void collect(ContainerEventHandler parent, List<AbstractWidget> out) {
        for (GuiEventListener child : parent.children()) {
            if (child instanceof AbstractWidget w) out.add(w);
            if (child instanceof ContainerEventHandler h) collect(h, out);
        }
    }

    /** The index-th (from the end when negative) widget whose message holds the key as one of its words. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractWidget> T find(String key, int index) {
        List<AbstractWidget> found = widgets().stream()
                .filter(w -> Arrays.asList(w.getMessage().getString().split(" ")).contains(key)).toList();
        if (found.size() <= index || found.size() < -index) throw new AssertionError("no widget " + key + "#" + index + " on " + screen());
        return (T) found.get(index < 0 ? found.size() + index : index);
    }

    public static <T extends AbstractWidget> T find(String key) {
        return find(key, 0);
    }

    public static boolean has(String key) {
        return widgets().stream().anyMatch(w -> Arrays.asList(w.getMessage().getString().split(" ")).contains(key));
    }

    public static EditBox box(int index) {
        List<AbstractWidget> boxes = widgets().stream().filter(w -> w instanceof EditBox && w.visible).toList();
        return (EditBox) boxes.get(index < 0 ? boxes.size() + index : index);
    }

    public static void click(String key) {
        click(find(key));
    }

    public static void click(String key, int index) {
        click(find(key, index));
    }

    public static void click(AbstractWidget w) {
        frame();
        for (GuiEventListener child : screen().children()) {
            if (child instanceof ContainerObjectSelectionList<?> list
                    && list.children().stream().anyMatch(row -> row.children().contains(w))) {
                list.setScrollAmount(list.scrollAmount() + w.getY() + w.getHeight() / 2.0 - list.getY() - list.getHeight() / 2.0);
                frame();
            }
        }
        clickAt(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
    }

    /** A press and release at a content position (scaled to the window as the player's pointer). */
    public static boolean clickAt(double x, double y, int button) {
        Screen s = screen();
        double scale = Minecraft.getInstance().gui.width / (double) s.width;
        MouseButtonEvent event = new MouseButtonEvent(x * scale, y * scale, new MouseButtonInfo(button, 0));
        boolean taken = s.mouseClicked(event, false);
        s.mouseReleased(event);
        return taken;
    }

    public static void type(EditBox box, String text) {
        click(box);
        Screen s = screen();
        for (int i = box.getValue().length(); i > 0; i--) s.keyPressed(new KeyEvent(259, 0, 0));
        text.codePoints().forEach(c -> s.charTyped(new CharacterEvent(c, 0)));
    }

    /** Every text the open screen draws in one frame, one per line. */
    public static String shown() {
        return shownAt(0, 0);
    }

    /** The texts drawn with the pointer at a content position. */
    public static String shownAt(double x, double y) {
        double scale = Minecraft.getInstance().gui.width / (double) screen().width;
        StringBuilder texts = new StringBuilder();
        screen().extractRenderState(new GuiGraphicsExtractor() {
            @Override
            public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
                texts.append(text.getString()).append('\n');
            }

            @Override
            public void centeredText(Font font, Component text, int x, int y, int argb) {
                texts.append(text.getString()).append('\n');
            }
        }, (int) Math.round(x * scale), (int) Math.round(y * scale), 0);
        return texts.toString();
    }

    /** In an open picker: searches, then chooses the row of the id. */
    public static void pick(String search, String id) {
        if (!(screen() instanceof PickerScreen)) throw new AssertionError("no picker: " + screen());
        type(box(0), search);
        click(id);
    }

    /** Puts a config in place through the server's save receiver (the restore path of these tests). */
    public static void apply(String json) {
        GatewayNetworking.clearRateLimit(TestHost.host().player.getUUID());
        send(json);
        GatewayNetworking.clearRateLimit(TestHost.host().player.getUUID());
    }

    /** Sends a save payload and lets the server handle it on its next tick; returns what the player was told. */
    public static String send(String json) {
        return TestHost.captured(() -> {
            ClientPlayNetworking.send(new SaveConfigC2SPayload(json));
            TestHost.host().tick(1);
        });
    }

    /** Clicks and lets the server handle what the click sent; returns what the player was told. */
    public static String clickAndTick(String key) {
        return TestHost.captured(() -> {
            click(key);
            TestHost.host().tick(1);
        });
    }

    public static GatewayConfig editing() {
        return GatewayConfig.parse(GatewayConfig.getInstance().exportForEditing());
    }
}
