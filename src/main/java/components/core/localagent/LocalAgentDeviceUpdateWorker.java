/*
 * Updates one device as a single task of a multi-device job. run skips unlicensed printers, opens
 * a request and connects, optionally asks the core for devices behind this one and updates the
 * printers among them, then updates the device itself. Most failures are logged per step so later
 * steps still run, but a TimeoutException escapes to the outer handler, which marks the device
 * offline. However run ends, its finally block counts down the shared job latch and closes the
 * session.
 */
package components.core.localagent;

import components.base.log.LogManager;
import components.core.device.NetworkDevice;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.snmp.LoggedUnknownHostException;
import components.core.snmp.MacValidateException;

import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

public class LocalAgentDeviceUpdateWorker extends Thread  {

    /**
     * Shared job list; printers found behind this device are appended to it, so the caller's list
     * grows while the job runs.
     */
    private DeviceList devices;
    private DeviceList devicesAdded;
    public NetworkDevice device;
    /**
     * Latch shared by every worker of one job; each run counts it down once, in its finally block.
     */
    public CountDownLatch countDown;
    private LocalAgentCore localAgentCore;
	public int jobId;	
	private String locale;
	
    LocalAgentDeviceUpdateWorker(LocalAgentCore localAgentCore, DeviceList devices, NetworkDevice device, CountDownLatch countDown, int jobId, String locale) {
    	this.device = device;
    	this.countDown = countDown;
    	this.jobId = jobId;
    	this.locale = locale;
    	this.devices = devices;
    	this.device = device;
        this.localAgentCore = localAgentCore;
        this.threadPrio = Thread.NORM_PRIORITY;
    }

    LocalAgentDeviceUpdateWorker(LocalAgentCore localAgentCore, DeviceList devices, NetworkDevice device, CountDownLatch countDown, int jobId, String locale, int threadPrio) {
    	this.device = device;
    	this.countDown = countDown;
    	this.jobId = jobId;
    	this.locale = locale;
    	this.devices = devices;
    	this.device = device;
        this.localAgentCore = localAgentCore;
        this.threadPrio = threadPrio;
    }
 
    /**
     * The initializer runs before either constructor body, so the value a constructor assigns is
     * the one kept.
     */
    private int threadPrio = Thread.NORM_PRIORITY;
 
    public void run() {
    	LocalAgentRequest localAgentRequest = null;
    	ThreadLocalizer.setLocaleString(locale);
    	// When the updater submits this object to its pool, run executes on a pool thread, so this
    	// name and priority are set on that pool thread.
    	Thread.currentThread().setName("LocalAgent: " + device.ipAddress);
    	Thread.currentThread().setPriority(threadPrio);
    	try {

    		// Returning here still runs the finally block, so a skipped device still counts down
    		// the latch.
    		if (device.useLicense && !device.hasLicense && device.isPrinter()) {
    			LogHandler.getHandler(LogManager.logger).logLocalAgent.info(String.format("Skipped LocalAgent Update Device: %s. No License!!!", device.getDeviceLogEntry()));
    			return;
    		}
    		
        	LogHandler.getHandler(LogManager.logger).logLocalAgent.info(String.format("LocalAgent Update Device: %s", device.getDeviceLogEntry()));
        	localAgentRequest = localAgentCore.getNewRequest(device);
        	// A false result ends the task with the latch still counted down; an exception from
        	// connecting is only logged, and the steps below still run with the same request.
        	try {
	        	if (!localAgentCore.connectAgent(device, localAgentRequest, true))
	        		return;
        	} catch (Exception e) {
        		AgentErrorHandler.handleException(e, device);
        	}
			// Discovery runs only when the type option is set; each printer found is updated and
			// then added to the shared list.
			try {
				// ab hier die LocalAgent Geräte ermitteln
				if (device.updateOptions.type) {
					devicesAdded = new DeviceList();
					localAgentCore.getLocalAgentDevices(device, devices, devicesAdded, localAgentRequest);
					for(NetworkDevice updateDevice:devicesAdded) {
						try {
							if (updateDevice.isPrinter()) {
								localAgentCore.updateLocalDevice(updateDevice, localAgentRequest, false, null);
								devices.add(updateDevice);
							}
						} catch (TimeoutException ex) {
							// Rethrown through each enclosing block to the outer catch so the
							// device is marked offline; any other exception skips only this one
							// added device.
							throw ex;
						} catch (Exception e) {
							AgentErrorHandler.handleException(e, device);
						}
					}
				}
			} catch (TimeoutException ex) {
				throw ex;
			} catch (Exception e) {
				AgentErrorHandler.handleException(e, device);
			}
			// The device itself is still updated if it is a printer, even after discovery failed
			// with a non-timeout error.
			try {
				if (device.isPrinter()) {
					localAgentCore.updateLocalDevice(device, localAgentRequest, false, null);
				}
			} catch (TimeoutException ex) {
				throw ex;
			} catch (Exception e) {
				AgentErrorHandler.handleException(e, device);
			}
    	} catch (LoggedUnknownHostException lue) {
    		// Marked unreachable with no log entry here, unlike the plain UnknownHostException
    		// case below.
    		device.isReachable = false;
		} catch (UnknownHostException e) {		
			LogHandler.getHandler(LogManager.logger).logLocalAgent.severe(String.format("Hostname %s of device: %s is unknown", device.hostName, device.getDeviceLogEntry()));
			device.isReachable = false;
		} catch (TimeoutException e) {
			// A timeout from any step lands here; a printer also gets offline device and printer
			// status.
			LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format("Device: %s does not respond to LocalAgent Requests.", device.getDeviceLogEntry()));
			device.isReachable = false;
			if (device.isPrinter()) {
				device.printDevice.deviceStatus = DeviceStatus.offline.getValue(); 
				device.printDevice.printerStatus = PrinterStatus.offline.getValue();
			}
		} catch (Exception e) {
			// A wrapped MacValidateException leaves the device unreachable and is logged at severe
			// when validation failed, else at warning; any other exception goes to both error
			// handlers.
			if (e.getCause() instanceof MacValidateException) {
				device.isReachable = false;
				if (((MacValidateException)e.getCause()).isValidationFailed()) {
					LogHandler.getHandler(LogManager.logger).logLocalAgent.severe(e.getMessage());
				} else {
					LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(e.getMessage());
				}	
			} else {
				AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logLocalAgent, e, true);
				AgentErrorHandler.handleException(e, device);
			}
    	} finally {
    		// Counting down in finally lets the updater's waits see progress however run ended.
    		countDown.countDown();
        	LogHandler.getHandler(LogManager.logger).logLocalAgent.fine(String.format("End LocalAgent Update Device: %s", device.getDeviceLogEntry()));
    		// The worker whose count-down leaves zero logs the end of the whole job.
    		if (countDown.getCount() == 0) {
            	LogHandler.getHandler(LogManager.logger).logLocalAgent.fine(String.format("LocalAgent Update Job with JobId: %d finished", jobId));
    		}
        	if (localAgentRequest != null)
        		try {
        			// Errors while closing the session are ignored so they cannot replace the
        			// outcome already handled above.
        			localAgentRequest.closeSession();
        		} catch (Exception e) {	}
    	}
    }
}
