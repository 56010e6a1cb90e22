/*
 * Sets up java.util.logging loggers for the agent's subsystems, each writing through its own
 * FileHandler with a SimpleFormatter in the configured log directory. The locking log is opened in
 * the constructor and torn down in finalize. Each other log has an init method that creates the
 * logger and its file handler, and a close method that detaches and releases them and clears the
 * logger field. Because Logger.getLogger returns the same logger for a given name, each init
 * should be followed by its close before it is called again; otherwise a second handler is
 * attached to that logger.
 */
package components.core.handler;

import components.base.error.ErrorHandler;
import components.base.log.ILogHandler;
import components.base.utils.StringUtils;
import components.common.configuration.ISystemConfig;
import components.core.configuration.SystemConfig;

import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogHandler extends components.common.log.LogHandler {
    //<editor-fold defaultstate="collapsed" desc="Variables">
    protected SystemConfig config;
    /**
     * Each handler is kept so that its close method can remove that exact handler from its logger;
     * if creating the FileHandler fails, the field stays unset.
     */
    protected Handler snmpHandler;
    protected Handler localAgentHandler;
    protected Handler thinAgentHandler;
    protected Handler scanHandler;
    protected Handler trapHandler;
    protected Handler trayLevelHandler;
    protected Handler lockingHandler;

    public Logger logSnmp;
    public Logger logLocalAgent;
    public Logger logThinAgent;
    public Logger logScan;
    public Logger logScanSnmp;
    public Logger logTrap;
    public Logger logTrayLevels;
    public Logger logLocking;
    //</editor-fold>

    public LogHandler(ISystemConfig config) {
        super(config);
        this.config = (SystemConfig) config;

        // The locking log level is fixed at INFO rather than read from the configuration.
        logLocking = Logger.getLogger("locking");
        logLocking.setLevel(Level.INFO);

        try {
            // Rotates by size, keeping up to getMaxLogfiles files of about getMaxLogfileSize bytes
            // each, and appends to existing files instead of truncating them.
            lockingHandler =
                new FileHandler(config.getLogFilesPath() + "/lockinglog",
                                config.getMaxLogfileSize(),
                                config.getMaxLogfiles(), true);
            lockingHandler.setFormatter(new SimpleFormatter());
            logLocking.addHandler(lockingHandler);
        }
        catch (IOException | SecurityException e) {
            // If the file cannot be opened, the error is reported and the logger keeps running
            // without this handler.
            ErrorHandler.handleException(e);
        }
    }

    /**
     * Casts the shared log handler back to this subclass; any other implementation throws
     * ClassCastException.
     */
    public static LogHandler getHandler(ILogHandler logHandler) {
        return (LogHandler) logHandler;
    }

    /*****************************
     *  Fucntionen fuer Logscan:
     ****************************/
    public void initLogScan() {
        logScan = Logger.getLogger("netscan");
        // Level.parse takes a level name or number, and an unknown value throws
        // IllegalArgumentException before any file is opened, because the call sits outside the
        // try.
        logScan.setLevel(Level.parse(config.getLogLevelSNMP()));
        logScanSnmp = Logger.getLogger("netscanSnmp");
        logScanSnmp.setLevel(Level.parse(config.getLogLevelSNMP()));

        try {
            // Each scan gets a new file named with the current timestamp and no size limit or
            // rotation, and both scan loggers share this one handler.
            scanHandler =
                new FileHandler(config.getLogFilesPath() + "/scanlog_" +
                                StringUtils.FormatDateTimeLong(new Date()),
                                true);
            scanHandler.setFormatter(new SimpleFormatter());
            logScan.addHandler(scanHandler);
            logScanSnmp.addHandler(scanHandler);
        }
        catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void closeLogScan() {
        // Returns early when initLogScan was never called or the log is already closed, so calling
        // close again does nothing.
        if (logScan == null) {
            return;
        }

        // The shared handler is removed from logScanSnmp here because the inherited close only
        // receives logScan.
        logScanSnmp.removeHandler(scanHandler);
        close(logScan, scanHandler);

        logScan = null;
        logScanSnmp = null;
    }

    /*****************************
     *  Fucntionen fuer Logsnmp:
     ****************************/
    public void initLogSnmp() {
        logSnmp = Logger.getLogger("snmp");
        logSnmp.setLevel(Level.parse(config.getLogLevelSNMP()));

        try {
            snmpHandler =
                new FileHandler(config.getLogFilesPath() + "/snmplog",
                                config.getMaxLogfileSize(),
                                config.getMaxLogfiles(), true);
            snmpHandler.setFormatter(new SimpleFormatter());
            // Logger.getLogger("snmp") returns the same instance as logSnmp, so the handler is
            // attached to that logger.
            Logger.getLogger("snmp").addHandler(snmpHandler);
        }
        catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void closeLogSnmp() {
        if (logSnmp == null) {
            return;
        }

        close(logSnmp, snmpHandler);

        logSnmp = null;
    }

    /*****************************
     *  Fucntionen fuer LocalAgent:
     ****************************/
    public void initLogLocalAgent() {
        logLocalAgent = Logger.getLogger("localAgent");
        // The local agent, thin agent and trap logs also take their level from the SNMP log level
        // setting.
        logLocalAgent.setLevel(Level.parse(config.getLogLevelSNMP()));

        try {
            localAgentHandler =
                new FileHandler(config.getLogFilesPath() + "/localAgentlog",
                                config.getMaxLogfileSize(),
                                config.getMaxLogfiles(), true);
            localAgentHandler.setFormatter(new SimpleFormatter());
            Logger.getLogger("localAgent").addHandler(localAgentHandler);
        }
        catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void closeLogLocalAgent() {
        if (logLocalAgent == null) {
            return;
        }

        close(logLocalAgent, localAgentHandler);

        logLocalAgent = null;
    }

    /*****************************
     *  Fucntionen fuer ThinAgent:
     ****************************/
    public void initLogThinAgent() {
        logThinAgent = Logger.getLogger("thinAgent");
        logThinAgent.setLevel(Level.parse(config.getLogLevelSNMP()));

        try {
            thinAgentHandler =
                new FileHandler(config.getLogFilesPath() + "/thinAgentlog",
                                config.getMaxLogfileSize(),
                                config.getMaxLogfiles(), true);
            thinAgentHandler.setFormatter(new SimpleFormatter());
            Logger.getLogger("thinAgent").addHandler(thinAgentHandler);
        }
        catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void closeLogThinAgent() {
        if (logThinAgent == null) {
            return;
        }

        close(logThinAgent, thinAgentHandler);

        logThinAgent = null;
    }

    /*****************************
     *  Fucntionen fuer LogTrap:
     ****************************/
    public void initLogTrap() {
        logTrap = Logger.getLogger("trapReceiver");
        logTrap.setLevel(Level.parse(config.getLogLevelSNMP()));

        try {
            trapHandler =
                new FileHandler(config.getLogFilesPath() +
                                "/trapReceiverlog",
                                config.getMaxLogfileSize(),
                                config.getMaxLogfiles(), true);
            trapHandler.setFormatter(new SimpleFormatter());
            Logger.getLogger("trapReceiver").addHandler(trapHandler);
        }
        catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void closeLogTrap() {
        if (logTrap == null) {
            return;
        }

        close(logTrap, trapHandler);

        logTrap = null;
    }

    /*****************************
     *  Fucntionen fuer LogTrayLevels:
     ****************************/
    public void initLogTrayLevels() {
        logTrayLevels = Logger.getLogger("traylevels");
        // Only the tray level log uses the scheduler log level, and its catch below takes any
        // exception, not just IO and security ones.
        logTrayLevels.setLevel(Level.parse(config.getLogLevelScheduler()));

        try {
            trayLevelHandler =
                new FileHandler(config.getLogFilesPath() + "/traylevelslog",
                                config.getMaxLogfileSize(),
                                config.getMaxLogfiles(), true);
            trayLevelHandler.setFormatter(new SimpleFormatter());
            Logger.getLogger("traylevels").addHandler(trayLevelHandler);
        }
        catch (Exception e) {
            ErrorHandler.handleException(e);
        }
    }

    public void closeLogTrayLevels() {
        if (logTrayLevels == null) {
            return;
        }

        // This close is written out inline; the handler check skips flushing and closing when the
        // FileHandler was never created.
        logTrayLevels.removeHandler(trayLevelHandler);
        if (trayLevelHandler != null) {
            trayLevelHandler.flush();
            trayLevelHandler.close();
        }

        logTrayLevels = null;
    }

    /**
     * Tears down the locking log when this object is finalized; no other method here releases that
     * handler.
     */
    @Override protected void finalize() {
        super.finalize();

        if (logLocking != null) {
            logLocking.removeHandler(lockingHandler);
            lockingHandler.flush();
            lockingHandler.close();
        }
    }
}
