// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.util;


/** Receives problems met while reading or writing saved data. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {};

    void report(String problem);
}
