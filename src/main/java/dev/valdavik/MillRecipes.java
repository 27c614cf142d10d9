/*
 * Maps raw ore stacks to mill dust and back. A raw item's materials come from its c:raw_materials/
 * tags plus the three vanilla raw ores. resolve tries them alphabetically: first another mod's
 * c:dusts entry, then the mod's own iron, gold or copper dust, then a generic dust that records
 * its source item. originalRaw reads that record back, and rawCookingOutput finds smelting or
 * blasting results on the server only. hiddenDusts and addCreativeDusts split the own dusts by
 * whether an external dust replaces them.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

public final class MillRecipes {
   private static final String RAW_PREFIX = "raw_materials/";

   private static List<String> materials(ItemStack stack) {
      // The TreeSet merges duplicates, such as iron from both a tag and the vanilla check, and
      // keeps the names sorted for resolve.
      TreeSet<String> materials = new TreeSet<>();
      // Example: the tag c:raw_materials/tin yields the material tin. Tags in other namespaces or
      // paths are ignored.
      stack.typeHolder().tags().map(tag -> tag.location())
         .filter(id -> id.getNamespace().equals("c") && id.getPath().startsWith(RAW_PREFIX))
         .forEach(id -> materials.add(id.getPath().substring(RAW_PREFIX.length())));
      if (stack.is(Items.RAW_IRON)) {
         materials.add("iron");
      }

      if (stack.is(Items.RAW_GOLD)) {
         materials.add("gold");
      }

      if (stack.is(Items.RAW_COPPER)) {
         materials.add("copper");
      }

      // A tag whose path is only the prefix leaves an empty name, which is dropped here.
      materials.remove("");
      return List.copyOf(materials);
   }

   public static boolean isRawCandidate(ItemStack stack) {
      return !stack.isEmpty() && !materials(stack).isEmpty();
   }

   public static ItemStack externalDust(String material) {
      // With the flag off, hiddenDusts hides no own dust and addCreativeDusts lists all three.
      if (!ModConfig.flag("mill.preferExternalDusts")) {
         return ItemStack.EMPTY;
      } else {
         Identifier tagId = Identifier.tryParse("c:dusts/" + material);
         // tryParse gives null when the material holds characters not allowed in an identifier.
         if (tagId == null) {
            return ItemStack.EMPTY;
         } else {
            ArrayList<Item> matches = new ArrayList<>();

            for(var entry : BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM, tagId))) {
               // The mod's own items are skipped, so only another mod's dust counts as external.
               if (!BuiltInRegistries.ITEM.getKey(entry.value()).getNamespace().equals("valdavik")) {
                  matches.add(entry.value());
               }
            }

            // Sorting by registry id makes the pick independent of tag order, so the
            // alphabetically first id wins.
            matches.sort(Comparator.comparing(item -> BuiltInRegistries.ITEM.getKey(item).toString()));
            return matches.isEmpty() ? ItemStack.EMPTY : new ItemStack(matches.getFirst());
         }
      }
   }

   public static ItemStack ownDust(String material) {
      return switch (material) {
         case "iron" -> new ItemStack(ValdaVik.IRON_DUST.get());
         case "gold" -> new ItemStack(ValdaVik.GOLD_DUST.get());
         case "copper" -> new ItemStack(ValdaVik.COPPER_DUST.get());
         default -> ItemStack.EMPTY;
      };
   }

   public static MillRecipes.MillingResult resolve(ItemStack raw, Level level) {
      for(String material : materials(raw)) {
         ItemStack external = externalDust(material);
         if (!external.isEmpty()) {
            return new MillRecipes.MillingResult(external, material);
         }

         ItemStack own = ownDust(material);
         if (!own.isEmpty()) {
            return new MillRecipes.MillingResult(own, material);
         }

         // The generic dust needs the flag and a smelting recipe. The smelt check returns EMPTY
         // off the server, so this branch never fires on a client level.
         if (ModConfig.flag("mill.genericFallback") && !rawCookingOutput(raw, level, false).isEmpty()) {
            return new MillRecipes.MillingResult(materialDust(raw, material, level), material);
         }
      }

      // Null means no material of this item has any route to a dust.
      return null;
   }

   /**
    * Stores the raw item's id and material in custom data and names the dust from the material, so
    * tin becomes Tin Dust.
    */
   static ItemStack materialDust(ItemStack raw, String material) {
      ItemStack dust = new ItemStack(ValdaVik.MATERIAL_DUST.get());
      CompoundTag tag = new CompoundTag();
      tag.putString("mill_raw", BuiltInRegistries.ITEM.getKey(raw.getItem()).toString());
      tag.putString("mill_material", material);
      dust.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
      dust.set(DataComponents.CUSTOM_NAME, Component.literal(displayMaterial(material) + " Dust"));
      return dust;
   }

   static ItemStack materialDust(ItemStack raw, String material, Level level) {
      ItemStack dust = materialDust(raw, material);
      CompoundTag tag = dust.get(DataComponents.CUSTOM_DATA).copyTag();
      RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
      // Encodes one item of the raw stack with registry-aware ops so originalRaw can rebuild it
      // exactly. A failed encoding returns EMPTY.
      Optional<Tag> encoded = ItemStack.CODEC.encodeStart(ops, raw.copyWithCount(1)).result();
      if (encoded.isEmpty()) {
         return ItemStack.EMPTY;
      } else {
         tag.put("mill_raw_stack", encoded.get());
         dust.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
         return dust;
      }
   }

   static ItemStack originalRaw(ItemStack dust, Level level) {
      // The id lookup gates the rest, so any dust it rejects is rejected here as well.
      ItemStack simple = originalRaw(dust);
      if (simple.isEmpty()) {
         return simple;
      } else {
         Tag encoded = dust.get(DataComponents.CUSTOM_DATA).copyTag().get("mill_raw_stack");
         if (encoded == null) {
            return simple;
         } else if (!(encoded instanceof CompoundTag)) {
            return ItemStack.EMPTY;
         } else {
            try {
               RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
               ItemStack parsed = ItemStack.CODEC.parse(ops, encoded).result().orElse(ItemStack.EMPTY);
               // The parsed stack must match the recorded id and still be a raw candidate,
               // otherwise the result is EMPTY.
               return !parsed.isEmpty() && parsed.is(simple.getItem()) && isRawCandidate(parsed) ? parsed.copyWithCount(1) : ItemStack.EMPTY;
            } catch (RuntimeException invalid) {
               return ItemStack.EMPTY;
            }
         }
      }
   }

   static String displayMaterial(String material) {
      // Underscores and slashes become spaces and each word is capitalised, so rose_gold gives
      // Rose Gold. Repeated separators leave empty words, which are skipped.
      String[] words = material.replace('_', ' ').replace('/', ' ').split(" ");
      StringBuilder display = new StringBuilder();

      for(String word : words) {
         if (!word.isEmpty()) {
            if (!display.isEmpty()) {
               display.append(' ');
            }

            display.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
         }
      }

      return display.toString();
   }

   static ItemStack originalRaw(ItemStack dust) {
      if (!dust.is(ValdaVik.MATERIAL_DUST.get())) {
         return ItemStack.EMPTY;
      } else {
         CustomData data = dust.get(DataComponents.CUSTOM_DATA);
         if (data == null) {
            return ItemStack.EMPTY;
         } else {
            Identifier id = Identifier.tryParse(data.copyTag().getStringOr("mill_raw", ""));
            // An unparsable id, an unregistered item or an item no longer tagged as raw each gives
            // EMPTY.
            return id == null
               ? ItemStack.EMPTY
               : BuiltInRegistries.ITEM
                  .getOptional(id)
                  .map(ItemStack::new)
                  .filter(MillRecipes::isRawCandidate)
                  .orElse(ItemStack.EMPTY);
         }
      }
   }

   static ItemStack rawCookingOutput(ItemStack raw, Level level, boolean blasting) {
      // Recipe lookups need the server's recipe manager, so a client level or an empty stack gives
      // EMPTY.
      if (!raw.isEmpty() && level instanceof ServerLevel server) {
         RecipeManager manager = server.getServer().getRecipeManager();
         SingleRecipeInput input = new SingleRecipeInput(raw.copyWithCount(1));
         if (blasting) {
            return manager.getRecipeFor(RecipeType.BLASTING, input, level)
               .map(holder -> holder.value().assemble(input))
               .orElse(ItemStack.EMPTY);
         } else {
            return manager.getRecipeFor(RecipeType.SMELTING, input, level)
               .map(holder -> holder.value().assemble(input))
               .orElse(ItemStack.EMPTY);
         }
      } else {
         return ItemStack.EMPTY;
      }
   }

   /**
    * The generic dust is always hidden. An own dust is hidden exactly when an external dust
    * replaces it.
    */
   public static List<ItemStack> hiddenDusts() {
      ArrayList<ItemStack> hidden = new ArrayList<>();
      hidden.add(new ItemStack(ValdaVik.MATERIAL_DUST.get()));

      for(String material : List.of("iron", "gold", "copper")) {
         if (!externalDust(material).isEmpty()) {
            hidden.add(ownDust(material));
         }
      }

      return List.copyOf(hidden);
   }

   /**
    * Lists the complement of hiddenDusts: an own dust appears only when no external dust exists
    * for its material.
    */
   public static void addCreativeDusts(CreativeModeTab.Output output) {
      for(String material : List.of("iron", "gold", "copper")) {
         if (externalDust(material).isEmpty()) {
            output.accept(ownDust(material));
         }
      }
   }

   private MillRecipes() {
   }

   public static record MillingResult(ItemStack dust, String material) {
   }
}
