// Stand-in for the Applied Energistics 2 API, written from the mod's calls.
package appeng.api.networking.crafting;

/** The network's auto-crafting; the mod only names it. */
public interface ICraftingService {
}
