package components.snmp;

/**
 * Receives the traps of a SnmpTrapReceiver; false asks for another try.
 */
public interface SnmpTrapHandler {
	/**
	 * Called with retries 0, 1 and 2 at most; true ends the attempts.
	 */
	boolean handleTrap(SnmpResult trap, int retries);
}
