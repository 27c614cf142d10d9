// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.common;

public final class ItemAbilities {
    public static final ItemAbility HOE_TILL = ItemAbility.get("till");

    private ItemAbilities() {}
}
