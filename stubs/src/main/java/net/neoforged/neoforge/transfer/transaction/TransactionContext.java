// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {
    int depth();
}
