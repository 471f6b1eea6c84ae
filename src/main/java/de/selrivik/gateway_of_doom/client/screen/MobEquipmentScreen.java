/*
 * Edits the list of equipment rules for one mob and one equipment slot: each rule has an item, a
 * drop chance in percent and optional NBT. Rules are the shared objects inside MobSettings, so
 * edits apply immediately, and structural changes rebuild the layout from the current list. A
 * single errorKey replaces the help bar text with a validation message, cleared when the user
 * fixes the cause. The back button refuses to leave while the slot's chances add up to more than
 * 100 percent.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

public final class MobEquipmentScreen extends BaseMenuScreen {
    /**
     * errorKey is null in the normal state, in which case the regular help text is shown.
     */
    private final Screen parent; private final String mobType; private final GatewayConfig.MobSettings settings; private final GatewayConfig.EquipmentTargetSlot slot; private String errorKey;
    public MobEquipmentScreen(Screen parent,String mobType,GatewayConfig.MobSettings settings,GatewayConfig.EquipmentTargetSlot slot){super(Component.translatable("doom.menu.mob_equipment.title",ScreenHelpers.mobName(mobType),Component.translatable("doom.menu.equipment.slot."+slot.name().toLowerCase(Locale.ROOT))));this.parent=parent;this.mobType=mobType;this.settings=settings;this.slot=slot;}
    /**
     * The list height is clamped to at least 24 so the list never collapses on a short window.
     */
    @Override protected void layout(){int cx=width/2,listTop=contentTop()+28; WidgetListWidget list=new WidgetListWidget(minecraft,width,Math.max(24,contextHelpTop()-listTop-6),listTop,26,490);
        // Only rules for this slot are listed, but they are the same objects held in settings, so
        // deleting one removes it from the full list.
        for(GatewayConfig.EquipmentRule rule:settings.getEquipment().stream().filter(r->r.getSlot()==slot).toList()){WidgetListWidget.Row row=new WidgetListWidget.Row();
            row.add(Button.builder(ScreenHelpers.itemName(rule.getItemType()),b->minecraft.gui.setScreen(Pickers.equipmentItems(this,rule.getItemType(),rule.getEntityType(),slot,rule::setItemType))).bounds(0,0,280,20).build(),10,3);
            // Chances must be finite and between 0 and 100; invalid text keeps the previous chance
            // and shows red, and a valid edit clears any shown error.
            EditBox chance=ScreenHelpers.field(font,0,0,58,20,String.valueOf(rule.getChancePercent()));chance.setResponder(s->{try{double v=Double.parseDouble(s.trim().replace(',','.'));if(!Double.isFinite(v)||v<0||v>100)throw new IllegalArgumentException();rule.setChancePercent(v);chance.setTextColor(0xFFFFFFFF);errorKey=null;}catch(IllegalArgumentException e){chance.setTextColor(0xFFFF5555);}});row.add(chance,300,3);
            row.add(Button.builder(Component.literal("NBT"),b->minecraft.gui.setScreen(new ItemNbtScreen(this,rule.getNbt(),rule::setNbt))).bounds(0,0,70,20).build(),368,3);row.add(Button.builder(Component.literal("✕"),b->{settings.getEquipment().remove(rule);errorKey=null;rebuildLayout();}).bounds(0,0,20,20).build(),448,3);list.addRow(row);}
        addDrawableChild(list);
        // The 128 cap counts rules across all slots, not just this one. After an item is picked,
        // the new rule gets whatever chance remains for the slot: with 30 and 50 already used it
        // gets 20, and with 120 used it is clamped to 0.
        addDrawableChild(Button.builder(Component.translatable("doom.menu.mob_equipment.add"),b->{if(settings.getEquipment().size()>=128){errorKey="doom.menu.mob_equipment.limit_error";return;}EntityType<?> type=new GatewayConfig.EquipmentRule(mobType,"minecraft:air",slot,100.0).getEntityType();minecraft.gui.setScreen(Pickers.equipmentItems(this,"",type,slot,id->{double used=settings.getEquipment().stream().filter(r->r.getSlot()==slot).mapToDouble(GatewayConfig.EquipmentRule::getChancePercent).sum();settings.getEquipment().add(new GatewayConfig.EquipmentRule(mobType,id,slot,Math.max(0.0,100.0-used)));}));}).bounds(cx-240,footerButtonY(),150,20).build());
        addDrawableChild(Button.builder(Component.translatable("doom.menu.mob_settings.reset"),b->{settings.getEquipment().removeIf(r->r.getSlot()==slot);errorKey=null;rebuildLayout();}).bounds(cx-80,footerButtonY(),150,20).build());
        // Leaving is blocked when the slot's chances sum above 100; the tiny margin tolerates
        // floating-point rounding, for example three rules of 33.333333 summing to 99.999999 pass,
        // as does a sum that rounds a hair over 100.
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"),b->{double sum=settings.getEquipment().stream().filter(r->r.getSlot()==slot).mapToDouble(GatewayConfig.EquipmentRule::getChancePercent).sum();if(sum>100.000001){errorKey="doom.menu.mob_equipment.chance_error";return;}minecraft.gui.setScreen(parent);}).bounds(cx+80,footerButtonY(),150,20).build());}
    @Override protected void renderForeground(GuiGraphicsExtractor ctx,int mouseX,int mouseY,float delta){drawMenuTitle(ctx);ctx.centeredText(font,Component.translatable("doom.menu.mob_equipment.header"),width/2,contentTop()+8,0xFFE39499);drawContextHelpBar(ctx,errorKey==null?"doom.menu.mob_equipment.help":errorKey);}
}
