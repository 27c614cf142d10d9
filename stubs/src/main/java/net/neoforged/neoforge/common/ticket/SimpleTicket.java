// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.common.ticket;

/** A ticket that holds while valid and matches what it covers. */
public abstract class SimpleTicket<T> {
    private boolean valid;

    public abstract boolean matches(T toMatch);
    public void validate() { valid = true; }
    public void invalidate() { valid = false; }
    public boolean isValid() { return valid; }
}
