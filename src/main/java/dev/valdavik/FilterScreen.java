/*
 * Client screen for editing a filter or void module's rules. A button cycles the candidate list
 * between three sources: every installed mod ID plus every item and block tag, the suggestions
 * FilterRules.sample derives from the sample stack, or the module's saved rules. refresh filters
 * the chosen list by the search text and shows nine rows per page. Selecting a row, adding a data
 * rule or clearing sends a FilterEditPayload with action 0 (add an encoded rule), 1 (remove by
 * index) or 2 (clear). Each tick updateCaches re-reads the saved rules and sample suggestions
 * whenever either stack changes.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Filter configuration menu with typed include/exclude presets. */
public final class FilterScreen extends AbstractContainerScreen<FilterMenu> {
    private EditBox search, path, value;
    private final List<Button> rows = new ArrayList<>();
    private List<FilterRules.Rule> all = List.of(), visible = List.of();
    /**
     * source picks the list shown (0 mods/tags, 1 sample info, 2 saved rules); exclude is the
     * polarity given to rules added next; lastSample and lastModule are copies kept to detect
     * changes.
     */
    private int page=0, source=0; private boolean exclude=false; private ItemStack lastSample = ItemStack.EMPTY, lastModule = ItemStack.EMPTY; private FilterRules configuredRules = new FilterRules(List.of()); private List<FilterRules.Rule> sampleInformation = List.of(); private boolean sampleMatches; private Button sourceButton, polarity; private String error="";
    public FilterScreen(FilterMenu menu, Inventory inventory, Component title){super(menu,inventory,title,380,318);}
    /**
     * x and y are offsets from the screen's top-left corner; every helper button is 18 pixels
     * tall.
     */
    private Button button(int x,int y,int w,String s,Runnable r){return addRenderableWidget(Button.builder(Component.literal(s), b->r.run()).bounds(leftPos+x,topPos+y,w,18).build());}
    @Override protected void init(){super.init(); rows.clear(); int left=leftPos, top=topPos;
        search=addRenderableWidget(new EditBox(font,left+38,top+33,330,18,Component.literal("Search mods, tags, sample data"))); search.setMaxLength(512); search.setResponder(t->{page=0; refresh();});
        sourceButton = button(12,57,110,"All mods/tags",()->{source=(source+1)%3; page=0; refresh();});
        polarity = button(126,57,85,exclude?"Exclude":"Include",()->{exclude=!exclude; polarity.setMessage(Component.literal(exclude?"Exclude":"Include"));});
        // With 18 visible entries, ">" moves page 0 to 1, and then stays because 2*9 is not below
        // 18.
        button(215,57,24,"<",()->{page=Math.max(0,page-1); refresh();}); button(243,57,24,">",()->{if((page+1)*9<visible.size())page++; refresh();}); button(271,57,97,"Clear rules",()->send(2,""));
        // Nine rows, 14 pixels tall on a 15-pixel pitch; r is copied so each lambda selects its
        // own row.
        for(int i=0;i<9;i++){int r=i; rows.add(button(12,79+i*15,356,"",()->select(r))); rows.getLast().setHeight(14);}
        path=addRenderableWidget(new EditBox(font,left+186,top+238,182,16,Component.literal("Data path"))); path.setMaxLength(512); path.setHint(Component.literal("/components/minecraft:..."));
        value=addRenderableWidget(new EditBox(font,left+186,top+260,182,16,Component.literal("JSON value"))); value.setMaxLength(2048); value.setHint(Component.literal("JSON value, e.g. 10 or true"));
        // The Rule constructor does the validation, so a bad pointer or unparsable JSON shows the
        // error text and sends nothing.
        button(186,282,182,"Add data rule",()->{try{FilterRules.Rule r=new FilterRules.Rule(FilterRules.Kind.DATA,path.getValue(),value.getValue(),exclude); send(0,FilterRules.encode(r)); error="";}catch(RuntimeException ex){error="Invalid path or JSON value";}});
        // refresh runs last because it needs the widgets, the catalogue and both caches; the
        // forced update loads the caches even when the stacks equal the previous copies.
        rebuildAll(); updateCaches(true); refresh();
    }
    /**
     * All entries are include rules: sorted unique mod IDs first, then item tags, then block tags.
     * Polarity is applied only when a row is selected.
     */
    private void rebuildAll(){ArrayList<FilterRules.Rule> out=new ArrayList<>(); ModList.get().getMods().stream().map(m->m.getModId()).distinct().sorted().forEach(id->out.add(new FilterRules.Rule(FilterRules.Kind.MOD,id,"",false))); BuiltInRegistries.ITEM.getTags().forEach(t->out.add(new FilterRules.Rule(FilterRules.Kind.ITEM_TAG,t.key().location().toString(),"",false))); BuiltInRegistries.BLOCK.getTags().forEach(t->out.add(new FilterRules.Rule(FilterRules.Kind.BLOCK_TAG,t.key().location().toString(),"",false))); all=List.copyOf(out);}
    /**
     * Returns early until init has created the widgets. page is clamped to the last page, so 10
     * visible entries allow pages 0 and 1, and none allow only page 0. Row text is cut to 342
     * pixels while the tooltip keeps the full label.
     */
    private void refresh(){ if(search==null) return; List<FilterRules.Rule> rules=configuredRules.entries(); List<FilterRules.Rule> list=source==0?all:source==1?sampleInformation:rules; String q=search.getValue().toLowerCase(Locale.ROOT); visible=list.stream().filter(r->r.label().toLowerCase(Locale.ROOT).contains(q)).toList(); page=Math.min(page,Math.max(0,(visible.size()-1)/9)); sourceButton.setMessage(Component.literal(source==0?"All mods/tags":source==1?"Sample info":"Saved rules")); for(int i=0;i<rows.size();i++){int idx=page*9+i; Button b=rows.get(i); b.visible=idx<visible.size(); if(b.visible){b.setMessage(Component.literal(font.plainSubstrByWidth((source==2?"Remove: ":"")+visible.get(idx).label(),342))); b.setTooltip(Tooltip.create(Component.literal(visible.get(idx).label())));}}}
    /**
     * Saved rules are removed by the index of the first equal rule, since records compare by
     * value. Other rows are re-sent with the current polarity instead of their own.
     */
    private void select(int row){int idx=page*9+row; if(idx>=visible.size())return; FilterRules.Rule r=visible.get(idx); if(source==2) send(1,Integer.toString(configuredRules.entries().indexOf(r))); else send(0,FilterRules.encode(new FilterRules.Rule(r.kind(),r.key(),r.value(),exclude)));}
    private void send(int action,String data){ClientPacketDistributor.sendToServer(new FilterEditPayload(menu.containerId,action,data));}
    /**
     * Stacks are compared by item and components and kept as copies, so any later change in the
     * menu is noticed. The match status is recomputed whenever either side changed and is false
     * without a sample.
     */
    private boolean updateCaches(boolean force){boolean sampleChanged=force||!ItemStack.isSameItemSameComponents(lastSample,menu.sample()); boolean moduleChanged=force||!ItemStack.isSameItemSameComponents(lastModule,menu.module()); if(moduleChanged){lastModule=menu.module().copy(); configuredRules=FilterRules.read(lastModule);} if(sampleChanged){lastSample=menu.sample().copy(); sampleInformation=FilterRules.sample(lastSample, minecraft.level.registryAccess());} if(sampleChanged||moduleChanged) sampleMatches=!lastSample.isEmpty()&&configuredRules.matches(lastSample,minecraft.level.registryAccess()); return sampleChanged||moduleChanged;}
    /**
     * sampleChanged is read before updateCaches replaces lastSample. A newly placed non-empty
     * sample switches to the sample view on its first page with the search cleared.
     */
    @Override protected void containerTick(){super.containerTick(); boolean sampleChanged=!ItemStack.isSameItemSameComponents(lastSample,menu.sample()); boolean changed=updateCaches(false); if(sampleChanged&&!menu.sample().isEmpty()){source=1;page=0;search.setValue("");} if(changed)refresh();}
    @Override public void extractBackground(GuiGraphicsExtractor g,int mx,int my,float pt){super.extractBackground(g,mx,my,pt); g.fill(leftPos,topPos,leftPos+380,topPos+318,0xFF25343F); g.fill(leftPos+3,topPos+3,leftPos+377,topPos+315,0xFF0B151E); for(Slot s:menu.slots){int x=leftPos+s.x,y=topPos+s.y; g.fill(x-1,y-1,x+17,y+17,0xFF050B10); g.fill(x,y,x+16,y+16,0xFF182833); g.fill(x-1,y+16,x+17,y+17,0xFF627581);}}
    /**
     * (size+8)/9 rounds the page count up, with a minimum of 1, so 9 entries give one page and 10
     * give two.
     */
    @Override protected void extractLabels(GuiGraphicsExtractor g,int mx,int my){int count=configuredRules.entries().size(); g.text(font,(menu.module().is(ValdaVik.VOID.get())?"Void":"Filter")+" Module - "+count+"/"+ModConfig.filterRuleLimit()+" rules",12,10,0xFF94E9EC,false); g.text(font,"Shift-click or place a sample; it is not consumed",12,22,0xFF9AAEBB,false); String match=lastSample.isEmpty()?"No sample":sampleMatches?"Sample MATCHES":"Sample does not match"; g.text(font,match+" | Page "+(page+1)+" / "+Math.max(1,(visible.size()+8)/9),12,218,0xFF94E9EC,false); g.text(font,"Data path (JSON pointer)",186,229,0xFF9AAEBB,false); g.text(font,"Exact JSON value",186,251,0xFF9AAEBB,false); if(!error.isEmpty())g.text(font,error,186,306,0xFFFF8877,false);}
}
