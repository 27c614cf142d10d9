// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.util.RandomSource;

/** Groups of alternative parts: each group contributes one part, picked at random (weights equal). */
public record BlockStateModel(List<List<BlockStateModelPart>> groups) {
    public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        for (List<BlockStateModelPart> group : groups) if (!group.isEmpty()) out.add(group.size() == 1 ? group.getFirst() : group.get(random.nextInt(group.size())));
    }
}
