/*
 * Receives SNMP traps and passes each one to the SNMP core only after matching it to a managed
 * device whose MAC address is confirmed. The constructor creates the underlying receiver for the
 * configured SNMP implementation, falling back to "v1" when none is set, and registers this object
 * as its handler. start, stop and the port accessors only delegate to that receiver.
 */
package components.core.snmp;

import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.error.AgentErrorHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import components.snmp.SnmpTrapHandler;
import components.snmp.SnmpTrapReceiver;

public class DeviceTrapReceiver implements SnmpTrapHandler {

    private SnmpTrapReceiver trapReceiver = null;
    
    public DeviceTrapReceiver() throws Exception {
        String implementation = "v1";
        if (!StringUtils.isNullOrEmpty(ConfigManager.getCurrentConfig().getSnmpConfig().getSnmpImplementation())) {
            implementation = ConfigManager.getCurrentConfig().getSnmpConfig().getSnmpImplementation();
        }
        trapReceiver = SnmpTrapReceiver.getNewInstance(
                SnmpCore.getInstance().getMibTranslator(), this, implementation);
    }

    /**
     * Looks up the device by hostname when the trap carries one, and otherwise or on a miss by IP.
     * Only a device with a printDevice gets a validated request, and the trap is forwarded only
     * when the MAC address read live matches the stored one. Returns true in every case, including
     * unknown devices, MAC mismatches and exceptions; exceptions are reported to
     * AgentErrorHandler.
     */
    @Override
    public boolean handleTrap(SnmpResult trap, int retries) {
        String agentHostname = trap.getAgentHostname();
        String agentIp = trap.getAgentIp();
        NetworkDevice pd = null;
        try {
            if (!StringUtils.isNullOrEmpty(agentHostname)) {
                pd = AgentManager.getInstance().
                        getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).
                        getManagedDevices().getByHostname(agentHostname);
            }
            if (pd == null) {
                pd = AgentManager.getInstance().
                        getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).
                        getManagedDevices().getByIp(agentIp);
            }
            
            if (pd != null && pd.printDevice != null) {
                SnmpRequest req = null;
                
                try {
                    req = SnmpCore.getInstance().getNewValidatedRequest(pd,
                            pd.getSnmpSetting());
                    String macAddress = SnmpCore.getInstance().
                            getDeviceMacAddress(pd, req);
                    if (macAddress.equals(pd.macAddress)) {
                        SnmpCore.getInstance().handleTrap(pd, trap, req);
                    }
                } finally {
                    // The session is closed on every path once a request exists, including when
                    // the MAC lookup or trap handling throws.
                    if (req != null) {
                        req.closeSession();
                    }
                }
            }   
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        }
        return true;

    }

    public void start() throws SnmpException {
        this.trapReceiver.start();
    }

    public void stop() {
        this.trapReceiver.stop();
    }

    public void setPort(int port) {
        this.trapReceiver.setPort(port);
    }

    public int getPort() {
        return this.trapReceiver.getPort();
    }

    /**
     * Stops the receiver if this object is garbage-collected while still running.
     */
    @Override
    protected void finalize() throws Throwable {
        this.stop();
        this.trapReceiver = null;
    }
}
