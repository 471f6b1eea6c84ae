/*
 * Lets the user edit an SNBT string for an item and hands it back through a callback only after it
 * validates. The text lives in draft so it survives layout rebuilds; typing clears any shown
 * error, and a failed save keeps the screen open with the validation message.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayItemNbt;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ItemNbtScreen extends BaseMenuScreen {
    private final Screen parent; private final Consumer<String> save; private String draft; private String error="";
    public ItemNbtScreen(Screen parent,String initial,Consumer<String> save){super(Component.translatable("doom.menu.item_nbt.title"));this.parent=parent;draft=initial;this.save=save;}
    /**
     * The length limit is raised before the value is set, because EditBox truncates setValue to
     * its current maximum, which would cut off long initial text.
     */
    @Override protected void layout(){int cx=width/2,top=contentTop()+44;EditBox nbt=new EditBox(font,cx-242,top,484,20,Component.translatable("doom.menu.item_nbt.title"));nbt.setMaxLength(8192);nbt.setValue(draft);nbt.setResponder(v->{draft=v;error="";});addDrawableChild(nbt);
        // Validation uses the level's registry access when a world is loaded, or null otherwise;
        // only on success is the trimmed text saved and the parent reopened.
        addDrawableChild(Button.builder(Component.translatable("doom.menu.item_nbt.save"),b->{try{GatewayItemNbt.validateWithRegistry(draft,minecraft.level==null?null:minecraft.level.registryAccess());save.accept(draft.trim());minecraft.gui.setScreen(parent);}catch(IllegalArgumentException e){error=e.getMessage();}}).bounds(cx-205,footerButtonY(),200,20).build());
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"),b->minecraft.gui.setScreen(parent)).bounds(cx+5,footerButtonY(),200,20).build());}
    /**
     * The error line is cut to its first 76 characters so a long validation message stays on one
     * line inside the panel.
     */
    @Override protected void renderForeground(GuiGraphicsExtractor ctx,int mouseX,int mouseY,float delta){drawMenuTitle(ctx);int cx=width/2;ctx.centeredText(font,Component.literal("SNBT"),cx,contentTop()+16,0xFFE39499);drawContextHelpBar(ctx,"doom.menu.item_nbt.help");if(!error.isEmpty())ctx.text(font,Component.literal(error.length()>76?error.substring(0,76):error),contentLeft()+8,contentTop()+108,0xFFFF5555,false);}
}
