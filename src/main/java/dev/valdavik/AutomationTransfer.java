/*
 * Moves resources of one type from a source handler to a target handler within a caller-supplied
 * transaction.
 */
package dev.valdavik;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Moves resources between two handlers inside a transaction. */
public final class AutomationTransfer {
  public static <T extends Resource> int push(ResourceHandler<T> source, ResourceHandler<T> target, int maximum, TransactionContext transaction) {
    // The filter accepts every resource. The amount that ResourceHandlerUtil.moveStacking reports
    // is returned, and the caller's transaction decides whether the move commits.
    return ResourceHandlerUtil.moveStacking(source, target, stack -> true, maximum, transaction);
  }

  private AutomationTransfer() {}
}
