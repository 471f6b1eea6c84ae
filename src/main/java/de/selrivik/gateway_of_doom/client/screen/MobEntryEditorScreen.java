/*
 * Edits one mob's settings: health, damage and speed boosts, size scale, a custom name and
 * per-slot equipment, plus a time limit field when editing a boss. The editors write into the
 * shared MobSettings (and BossConfig) as the user types, so leaving with back keeps every change
 * already accepted. Layout computes the form geometry into fields that renderForeground reuses for
 * labels, so labels and widgets stay aligned only while both read the same values. Each widget is
 * registered with a help key so the bottom help bar can follow the mouse or focus. Equipment is
 * opened per slot in MobEquipmentScreen, and single items in ItemNbtScreen.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.EquipmentEligibility;
import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MobEntryEditorScreen extends BaseMenuScreen {
    private final Screen parent; private final String mobType; private final GatewayConfig.MobSettings settings; private final GatewayConfig.BossConfig boss;
    /**
     * help is rebuilt on every layout, so it only ever refers to widgets currently on screen; top,
     * formLeft, formWidth and fieldColumns are set by layout and read during rendering.
     */
    private final List<HelpTarget> help=new ArrayList<>(); private record HelpTarget(AbstractWidget widget,String key){} private static final int FIELD_GAP=8; private int top,formLeft,formWidth,fieldColumns;
    public MobEntryEditorScreen(Screen parent,String mobType,GatewayConfig.MobSettings settings){this(parent,mobType,settings,null);}
    public MobEntryEditorScreen(Screen parent,GatewayConfig.BossConfig boss){this(parent,boss.getMobType(),boss.getSettings(),boss);}
    /**
     * Every existing equipment rule is stamped with this mob type up front, so rules always
     * resolve against the mob being edited.
     */
    private MobEntryEditorScreen(Screen parent,String mobType,GatewayConfig.MobSettings settings,GatewayConfig.BossConfig boss){super(Component.translatable("doom.menu.mob_settings.title",ScreenHelpers.mobName(mobType)));this.parent=parent;this.mobType=mobType;this.settings=settings;this.boss=boss;settings.getEquipment().forEach(e->e.setMobType(mobType));}
    @Override protected int preferredPanelWidth(){return 620;}
    /**
     * A fifth column is reserved only when editing a boss, for the time limit field.
     */
    @Override protected void layout(){help.clear(); int cx=width/2; top=contentTop()+12; formLeft=contentLeft()+32; formWidth=contentRight()-32-formLeft; fieldColumns=boss==null?4:5;
        addBoost(fieldX(0),top+17,fieldWidth(0),settings.getHealthBoostPercent(),settings::setHealthBoostPercent);addBoost(fieldX(1),top+17,fieldWidth(1),settings.getDamageBoostPercent(),settings::setDamageBoostPercent);addBoost(fieldX(2),top+17,fieldWidth(2),settings.getSpeedBoostPercent(),settings::setSpeedBoostPercent);
        // A blank or non-numeric size or timer makes the parse throw a NumberFormatException,
        // which addNumber catches, colouring the field red and leaving the stored value unchanged;
        // a timer like 1.5 is rejected the same way by Integer.parseInt.
        addNumber(fieldX(3),top+17,fieldWidth(3),String.valueOf(settings.getSizeScale()),v->settings.setSizeScale(Double.parseDouble(v.trim().replace(',','.'))),"doom.menu.mob_settings.size_hint"); if(boss!=null) addNumber(fieldX(4),top+17,fieldWidth(4),String.valueOf(boss.getBossTimeLimitSeconds()),v->boss.setBossTimeLimitSeconds(Integer.parseInt(v.trim())),"doom.menu.mob_settings.timer_hint");
        EditBox name=ScreenHelpers.field(font,formLeft,top+61,formWidth,20,settings.getCustomName()); name.setMaxLength(32); name.setResponder(settings::setCustomName); addDrawableChild(withHelp(name,"doom.menu.mob_settings.name_hint"));
        // For each slot the rules targeting it form a pool; one is set only when the pool has
        // exactly one rule, which is the only case the NBT button can edit.
        int itemX=formLeft+145, resetX=formLeft+formWidth-78, nbtX=resetX-6-64, itemW=nbtX-6-itemX; int y=top+108; for(GatewayConfig.EquipmentTargetSlot slot:GatewayConfig.EquipmentTargetSlot.values()){List<GatewayConfig.EquipmentRule> pool=settings.getEquipment().stream().filter(e->e.getSlot()==slot).toList();GatewayConfig.EquipmentRule one=pool.size()==1?pool.get(0):null;
            // Label shows inherit for an empty pool, the item name for one rule, or the rule count
            // for several.
            Component txt=pool.isEmpty()?Component.translatable("doom.menu.mob_settings.inherit"):one!=null?ScreenHelpers.itemName(one.getItemType()):Component.translatable("doom.menu.mob_settings.choices",pool.size());
            // A throwaway air rule at 100 percent is built just to derive the entity type for this
            // mob, and the slot button is disabled with an unsupported hint when that type cannot
            // wear anything there.
            Button open=Button.builder(txt, b -> minecraft.gui.setScreen(new MobEquipmentScreen(this,mobType,settings,slot))).bounds(itemX,y,itemW,20).build(); open.active=EquipmentEligibility.isEligible(new GatewayConfig.EquipmentRule(mobType,"minecraft:air",slot,100.0).getEntityType(),slot); addDrawableChild(withHelp(open,open.active?"doom.menu.mob_settings.equipment_hint":"doom.menu.mob_settings.unsupported"));
            // The NBT callback dereferences one, which is safe only because the button is inactive
            // whenever one is null; reset removes all rules for the slot and rebuilds so the row
            // shows inherit again.
            Button nbt=Button.builder(Component.literal("NBT"), b -> minecraft.gui.setScreen(new ItemNbtScreen(this,one.getNbt(),one::setNbt))).bounds(nbtX,y,64,20).build();nbt.active=one!=null;addDrawableChild(withHelp(nbt,"doom.menu.item_nbt.help")); Button reset=Button.builder(Component.translatable("doom.menu.mob_settings.reset"),b->{settings.getEquipment().removeIf(e->e.getSlot()==slot);rebuildLayout();}).bounds(resetX,y,78,20).build();reset.active=!pool.isEmpty();addDrawableChild(withHelp(reset,"doom.menu.mob_settings.equipment_hint"));y+=26;}
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), b -> minecraft.gui.setScreen(parent)).bounds(cx-100,footerButtonY(),200,20).build()); }
    /**
     * Columns split the width left after the gaps, with integer division giving each column its
     * boundary. Example with formWidth 500 and 5 columns: avail is 468, column 0 spans 0 to 93 and
     * column 1 starts at 101 with width 187-93=94, so remainders spread across columns rather than
     * piling up at the end.
     */
    private int fieldX(int i){int avail=formWidth-FIELD_GAP*(fieldColumns-1);return formLeft+i*avail/fieldColumns+i*FIELD_GAP;} private int fieldWidth(int i){int avail=formWidth-FIELD_GAP*(fieldColumns-1);return (i+1)*avail/fieldColumns-i*avail/fieldColumns;}
    /**
     * Blank text stores null, meaning no boost; anything else must be a finite number, with a
     * comma accepted as decimal separator.
     */
    private void addBoost(int x,int y,int w,Double v,Consumer<Double> set){addNumber(x,y,w,v==null?"":String.valueOf(v),s->{Double out=s.isBlank()?null:Double.valueOf(s.trim().replace(',','.')); if(out!=null&&!Double.isFinite(out)) throw new IllegalArgumentException(); set.accept(out);},"doom.menu.mob_settings.combat_hint");}
    /**
     * Validation runs before the setter, and any IllegalArgumentException from either, including a
     * NumberFormatException, turns the text red without storing; valid input restores white text.
     */
    private void addNumber(int x,int y,int w,String v,Consumer<String> set,String key){EditBox b=ScreenHelpers.field(font,x,y,w,20,v);b.setResponder(s->{try{if(!s.isBlank()&&!Double.isFinite(Double.parseDouble(s.trim().replace(',','.')))) throw new IllegalArgumentException();set.accept(s);b.setTextColor(0xFFFFFFFF);}catch(IllegalArgumentException e){b.setTextColor(0xFFFF5555);}});addDrawableChild(withHelp(b,key));}
    private <T extends AbstractWidget>T withHelp(T w,String key){help.add(new HelpTarget(w,key));return w;}
    /**
     * Hover takes priority over keyboard focus, and the default help is shown when neither matches
     * a registered widget.
     */
    private String helpAt(int mx,int my){for(HelpTarget t:help) if(t.widget().isMouseOver(mx,my))return t.key();for(HelpTarget t:help) if(t.widget().isFocused())return t.key();return"doom.menu.mob_settings.default_help";}
    /**
     * Slot labels start at top+114 and step by 26 to sit beside the equipment rows, which start at
     * top+108 with the same step.
     */
    @Override protected void renderForeground(GuiGraphicsExtractor ctx,int mouseX,int mouseY,float delta){drawMenuTitle(ctx); fieldLabel(ctx,"doom.menu.mob_settings.health",0);fieldLabel(ctx,"doom.menu.mob_settings.damage",1);fieldLabel(ctx,"doom.menu.mob_settings.speed",2);fieldLabel(ctx,"doom.menu.mob_settings.size",3); if(boss!=null) fieldLabel(ctx,"doom.menu.mob_settings.timer",4); ctx.text(font,Component.translatable("doom.menu.mob_settings.name"),formLeft,top+47,0xFFE39499,false); int y=top+114;for(GatewayConfig.EquipmentTargetSlot slot:GatewayConfig.EquipmentTargetSlot.values()){ctx.text(font,Component.translatable("doom.menu.equipment.slot."+slot.name().toLowerCase(Locale.ROOT)),formLeft,y,0xFFE39499,false);y+=26;}drawContextHelpBar(ctx,helpAt(mouseX,mouseY));}
    private void fieldLabel(GuiGraphicsExtractor ctx,String key,int i){ctx.centeredText(font,Component.translatable(key),fieldX(i)+fieldWidth(i)/2,top+3,0xFFE39499);}
}
