/*
 * Finds the placement survey for the block under the client crosshair, or null when previews are
 * disabled for the resource, no level or player exists, a screen is open, or no block is targeted.
 */
package dev.valdavik;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public final class HeldPlacementSurvey {
    public static PlacementSurvey current(String resource) {
        if (!AreaPreviewButton.enabled(resource)) return null;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.screen != null
                || !(minecraft.hitResult instanceof BlockHitResult hit)) return null;
        PlacementSurvey main = PlacementSurvey.resolve(resource, minecraft.player,
                InteractionHand.MAIN_HAND, hit);
        // The main hand is tried first; the off hand is consulted only when the main hand resolves
        // nothing.
        return main != null ? main : PlacementSurvey.resolve(resource, minecraft.player,
                InteractionHand.OFF_HAND, hit);
    }

    private HeldPlacementSurvey() {
    }
}
