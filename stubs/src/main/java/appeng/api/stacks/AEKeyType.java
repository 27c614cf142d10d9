// Stand-in for the Applied Energistics 2 API, written from the mod's calls.
package appeng.api.stacks;

/** The kind of a key (items, fluids...). */
public final class AEKeyType {
    public static final AEKeyType ITEMS = new AEKeyType("items");
    private final String id;

    private AEKeyType(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
