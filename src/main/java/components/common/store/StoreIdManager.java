package components.common.store;

/**
 * An agent's store id bookkeeping, handed through IAgentHandlers; core calls no member of it.
 */
public class StoreIdManager {
}
