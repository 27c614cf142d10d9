// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world;

/** Outcome of using an item or block. */
public sealed interface InteractionResult {
    Success SUCCESS = new Success("SUCCESS");
    Success SUCCESS_SERVER = new Success("SUCCESS_SERVER");
    Success CONSUME = new Success("CONSUME");
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() { return false; }

    record Success(String name) implements InteractionResult {
        @Override public boolean consumesAction() { return true; }
    }
    record Fail() implements InteractionResult {}
    record Pass() implements InteractionResult {}
    record TryEmptyHandInteraction() implements InteractionResult {}
}
