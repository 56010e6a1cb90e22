/*
 * Static helpers that log errors and exceptions tied to a network device or a supply part,
 * prefixing messages with device or part details and, on the server site, the agent id. They write
 * the lastMessage, lastException and errors state inherited from ErrorHandler and log through its
 * logger. The shorter overloads delegate with shouldLog set to true.
 */
package components.core.error;

import components.base.error.ErrorHandler;
import components.base.error.ErrorInfo;
import components.base.exceptions.LoggedException;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.manager.AgentManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentErrorHandler extends ErrorHandler {

    public static void handleException(Exception ex, NetworkDevice device) {
        handleException(logger.getLog(), ex, device, true);
    }

    public static void handleException(Exception ex, SupplyPart object, String agentId) {
        handleException(logger.getLog(), ex, object, agentId, true);
    }

    public static void logError(String message, NetworkDevice device) {
        String prefix = "";
        if (device != null) {
            // different handling on server site
            if (AgentManager.getInstance().isServerSite()) {
                prefix = String.format("Agent: %s, Device: %s --> ", device.agentId, device.getDeviceLogEntry());
            } else {
                prefix = String.format("Device: %s --> ", device.getDeviceLogEntry());
            }
        }

        // lastMessage keeps the prefixed text here, whereas handleException stores the message
        // without the device prefix.
        lastMessage = prefix + message;
        logger.getLog().severe(prefix + message);
    }

    public static void logError(String message, SupplyPart object, String agentId) {
        String prefix = "";
        // Unlike the device variant, a prefix appears only on the server site with a non-null
        // agentId; object must then be non-null for getUniqueKey.
        if (agentId != null && AgentManager.getInstance().isServerSite()) {
            prefix = String.format("Agent: %s, PartKey: %s --> ", agentId, object.getUniqueKey());
        }
        lastMessage = prefix + message;
        logger.getLog().severe(prefix + message);
    }

    public static void handleException(Logger log, Exception ex, NetworkDevice device, boolean shouldLog) {
        ErrorInfo errorInfo = new ErrorInfo(ex);

        // When collectErrors is set, every call records its ErrorInfo, even when the exception is
        // later skipped as a repeat.
        if (collectErrors) {
            errors.add(errorInfo);
        }

        String deviceText = "";
        if (device != null) {
            // different handling on server site
            if (AgentManager.getInstance().isServerSite()) {
                deviceText = String.format("Agent: %s, Device: %s --> ", device.agentId, device.getDeviceLogEntry());
            } else {
                deviceText = String.format("Device: %s --> ", device.getDeviceLogEntry());
            }
        }

        lastMessage = errorInfo.getMessage();

        if (shouldLog) {
            // The same exception passed twice in a row is logged once; lastException only moves
            // when shouldLog is true, so calls with shouldLog false leave the repeat check
            // unchanged.
            if (lastException != null && lastException.equals(ex)) {
                return;
            }
            lastException = ex;

            // A LoggedException still updates lastMessage and lastException but is not written to
            // the log again.
            if (!(ex instanceof LoggedException)) {
                log.logp(Level.SEVERE, errorInfo.classname, errorInfo.methodname, deviceText + errorInfo.getMessage(), ex);
            }
        }
    }

    public static void handleException(Logger log, Exception ex, SupplyPart object, String agentId, boolean shouldLog) {
        ErrorInfo errorInfo = new ErrorInfo(ex);

        if (collectErrors) {
            errors.add(errorInfo);
        }

        String deviceText = "";
        // Outside the server site no prefix is built for a supply part, so the message is logged
        // without part details.
        if (object != null) {
            // different handling on server site
            if (AgentManager.getInstance().isServerSite()) {
                deviceText = String.format("Agent: %s, PartKey: %s --> ", agentId, object.getUniqueKey());
            }
        }

        lastMessage = errorInfo.getMessage();

        if (shouldLog) {
            if (lastException != null && lastException.equals(ex)) {
                return;
            }
            lastException = ex;

            if (!(ex instanceof LoggedException)) {
                log.logp(Level.SEVERE, errorInfo.classname, errorInfo.methodname, deviceText + errorInfo.getMessage(), ex);
            }
        }
    }

}
