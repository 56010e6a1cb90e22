package components.common;

/**
 * Marks the agent a handler works for (IContactHandler.setAgent); the handlers call nothing on it.
 */
public interface IAgent {
}
