// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.common.ticket;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A ticket covering a box. */
public class AABBTicket extends SimpleTicket<Vec3> {
    public final AABB bb;

    public AABBTicket(AABB bb) { this.bb = bb; }

    @Override public boolean matches(Vec3 pos) { return bb.contains(pos); }
}
