/*
 * Edits the list of guards attached to one difficulty profile's boss, one scrollable row per guard
 * with its mob type, count, a settings button and a delete button. Rows edit the shared BossGuard
 * objects directly, so changes take effect without a separate save step. Adding or deleting a
 * guard mutates the list and then rebuilds the whole layout so every row is recreated from the
 * current list.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GuardEditorScreen extends BaseMenuScreen {
    private final Screen parent; private final GatewayConfig.BossConfig boss;
    /**
     * The boss config is fetched once from the profile named by diff and kept by reference, so
     * every edit on this screen writes into that profile.
     */
    public GuardEditorScreen(GatewayConfig editing,Screen parent,String diff){super(Component.translatable("doom.menu.guards.title"));this.parent=parent;boss=editing.getProfile(diff).getBoss();}
    @Override protected void layout(){int cx=width/2; int listTop=contentTop()+18; int footerY=footerButtonY();
 // The list height is clamped to at least 24 so a small window still shows one row instead of a
 // zero or negative height.
 WidgetListWidget list=new WidgetListWidget(minecraft,width,Math.max(24, contextHelpTop()-listTop-6),listTop,24,450);for(int i=0;i<boss.getGuards().size();i++)list.addRow(buildRow(i));addDrawableChild(list);
 // New guards start as a zombie with count 2; the layout is rebuilt so the new row appears at the
 // end.
 addDrawableChild(Button.builder(Component.translatable("doom.menu.guards.add"), b -> {boss.getGuards().add(new GatewayConfig.BossGuard("minecraft:zombie",2,1.0,0.0,0.0));rebuildLayout();}).bounds(cx-155, footerY,150,20).build());
 addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), b -> minecraft.gui.setScreen(parent)).bounds(cx+5, footerY,150,20).build()); }
    /**
     * Rows are tied to their list position; this is valid only because any removal triggers a full
     * rebuild, which renumbers every row.
     */
    private WidgetListWidget.Row buildRow(int index){ GatewayConfig.BossGuard g=boss.getGuards().get(index);
 // The picker receives the mob types of all current guards and writes the chosen type straight
 // into this guard.
 WidgetListWidget.Row r=new WidgetListWidget.Row();r.add(Button.builder(ScreenHelpers.mobName(g.getMobType()), b -> minecraft.gui.setScreen(Pickers.mobs(this,boss.getGuards().stream().map(GatewayConfig.BossGuard::getMobType).toList(),g::setMobType))).bounds(0,0,210,18).build(),12,3);
 // Unparseable input falls back to the guard's current count, so the stored value never changes on
 // bad text.
 EditBox count=ScreenHelpers.field(font,0,0,50,18,String.valueOf(g.getCount()));count.setResponder(s -> g.setCount(ScreenHelpers.parseInt(s,g.getCount())));r.add(count,230,3);
 r.add(Button.builder(Component.translatable("doom.menu.mob_settings.open"), b -> minecraft.gui.setScreen(new MobEntryEditorScreen(this,g.getMobType(),g.getSettings()))).bounds(0,0,118,20).build(),290,2);
 r.add(Button.builder(Component.literal("✕"), b -> {boss.getGuards().remove(index);rebuildLayout();}).bounds(0,0,18,20).build(),416,2);return r;}
    @Override protected void renderForeground(GuiGraphicsExtractor ctx,int mouseX,int mouseY,float delta){ drawMenuTitle(ctx);ctx.centeredText(font, Component.translatable("doom.menu.guards.header"), width/2, contentTop()+4, 0xFFE39499);drawContextHelpBar(ctx, "doom.menu.mob_settings.default_help");}
}
