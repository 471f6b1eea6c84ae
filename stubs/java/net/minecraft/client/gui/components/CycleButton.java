// Stand-in for Minecraft's CycleButton: a click moves to the next value (wrapping) and tells the listener.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final Function<T, Component> valueText;
    private final List<T> values;
    private final OnValueChange<T> listener;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, Builder<T> builder, OnValueChange<T> listener) {
        super(x, y, width, height, name);
        this.name = name;
        this.valueText = builder.valueText;
        this.values = builder.values;
        this.listener = listener;
        this.value = builder.initial;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText, T initial) {
        return new Builder<>(valueText, initial);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return builder((Boolean on) -> Component.translatable(on ? "options.on" : "options.off"), initial).withValues(true, false);
    }

    private void updateMessage() {
        setMessage(Component.translatable("options.generic_value", name, valueText.apply(value)));
    }

    /**
     * Always steps forward here; Minecraft's CycleButton steps back when Shift is held and also
     * cycles on mouse scroll, which this stub ignores.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubled) {
        value = values.get((values.indexOf(value) + 1) % values.size());
        updateMessage();
        listener.onValueChange(this, value);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueText;
        private final T initial;
        private List<T> values = List.of();

        Builder(Function<T, Component> valueText, T initial) {
            this.valueText = valueText;
            this.initial = initial;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(List.of(values));
        }

        public Builder<T> withValues(List<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> listener) {
            return new CycleButton<>(x, y, width, height, name, this, listener);
        }
    }
}
