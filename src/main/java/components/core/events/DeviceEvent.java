/*
 * Records one fleet event about a network device or one of its toners, and later turns its
 * counters and old/new values into a localized description. The device constructor copies the
 * device's identifying fields. buildEventDescription resolves the toner or device, either from its
 * argument or by looking it up through the agent's device handler by deviceId and tonerId. It then
 * fills objectDescription and formats eventDescription from a template chosen by eventType.
 * buildChangesList and syncPropertyChanges hand this event and a newer copy to ObjectChangesList
 * for change tracking, and the annotations let the store mapper, JAXB and Jackson handle it while
 * ignoring unknown JSON properties.
 */
package components.core.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.events.FleetEvent;
import components.common.events.FleetEventTypes;
import components.common.locale.ThreadLocalizer;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.manager.AgentManager;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceEvent extends FleetEvent {

    //<editor-fold defaultstate="collapsed" desc="Variables">
    /*****************************
     *  Basisdaten:
     ****************************/
    public String deviceId;

    /**
     * Stays null unless set elsewhere, and buildEventDescription only uses it to look up a toner
     * when a device is also known.
     */
    public String tonerId;

    /**
     * String fields start as empty strings rather than null, so a field that is never filled
     * prints as nothing inside the formatted description.
     */
    public String name = "";

    public String hostName = "";

    public String ipAddress = "";

    public String manufacturer = "";

    public String model = "";

    public String location = "";

    /**
     * Defaults to "0", and contactId to "-1"; the device constructor overwrites both with the
     * device's own values.
     */
    public String groupId = "0";

    public String contactId = "-1";

    public String serviceId = "";

    public String inventoryNo = "";

    public String serialNo = "";

    public int tonerLevelId = 0;

    public int counterId = 0;

    /**
     * counter1 and counter2 only contribute the smaller of the two to the suppression messages,
     * while counter3 is printed as a separate number there and in inconsistentLevelDown.
     */
    public long counter1 = 0L;

    public long counter2 = 0L;

    public long counter3 = 0L;

    /**
     * The old and new value pairs are only printed by the inconsistent-level, not-accessible and
     * validation templates, in the order each case passes them.
     */
    public String newVal1 = "";

    public String oldVal1 = "";

    public String newVal2 = "";

    public String oldVal2 = "";
    //</editor-fold>

    public DeviceEvent(String agentId, NetworkDevice device)
        throws InterruptedException {
        // The superclass keeps agentId, which buildEventDescription later uses to reach this
        // agent's device handler.
        super(agentId);

        // A null device leaves every field at its default; otherwise printDevice is read with no
        // check of its own, so a device passed here needs a printDevice.
        if (device != null) {
            this.deviceId = device.deviceId;
            this.name = device.name;
            this.hostName = device.hostName;
            this.ipAddress = device.ipAddress;
            this.manufacturer = device.manufacturer;
            this.model = device.model;
            this.location = device.location;
            this.groupId = device.groupId;
            this.serviceId = device.printDevice.serviceId;
            this.inventoryNo = device.printDevice.inventoryNo;
            this.serialNo = device.printDevice.serialNo;
            this.contactId = device.contactId;
        }
    }

    public DeviceEvent(String agentId) {
        super(agentId);
    }

    /**
     * Gives JAXB, Jackson and the store mapper a no-argument constructor for rebuilding events
     * from stored data.
     */
    protected DeviceEvent() {}

    public void buildEventDescription(Object obj) throws Exception {
        // Example: counter1 = 120 and counter2 = 80 give minCount = 80, and equal counters give
        // that shared value.
        long minCount = counter1 > counter2 ? counter2: counter1;
        Toner toner = null;
        NetworkDevice device = null;

        // An argument that is neither a Toner nor a NetworkDevice is ignored, the same as passing
        // null.
        if (obj != null) {
            if (obj instanceof Toner) {
                toner = (Toner) obj;
            }
            if (obj instanceof NetworkDevice) {
                device = (NetworkDevice) obj;
            }
        }

        // Without a device argument, the device is fetched by id from this agent's device handler,
        // so the description reflects the device as that handler currently holds it.
        if (device == null && !StringUtils.isNullOrEmpty(deviceId)) {
            device = AgentManager.getInstance()
                                 .getDeviceHandler(agentId)
                                 .getDeviceById(deviceId);
        }

        // A toner can only be found through a device's printDevice, so with no known device the
        // toner stays null unless it was passed in.
        if (toner == null && !StringUtils.isNullOrEmpty(tonerId)
            && device != null && device.printDevice != null) {
            toner = device.printDevice.toners.getById(tonerId);
        }

        // Types without a case below leave eventDescription unchanged, and in every case a missing
        // toner or device leaves objectDescription at its previous value before formatting.
        switch (FleetEventTypes.get(eventType)) {
            case orderSuppressed:
                if (toner != null) {
                    buildObjectDescription(toner);
                }
                // Each suppression template receives the object text, the smaller counter and
                // counter3, in that order.
                eventDescription =
                    String.format(ThreadLocalizer.getRestLocalizer()
                                                 .orderSuppressed,
                                  objectDescription, minCount,
                                  counter3);
                break;

            case packOrderSuppressed:
                if (toner != null) {
                    buildObjectDescription(toner);
                }
                eventDescription =
                    String.format(ThreadLocalizer.getRestLocalizer()
                                                 .packOrderSuppressed,
                                  objectDescription, minCount,
                                  counter3);
                break;

            case changeSuppressed:
                if (toner != null) {
                    buildObjectDescription(toner);
                }
                eventDescription =
                    String.format(ThreadLocalizer.getRestLocalizer()
                                                 .changeSuppressed,
                                  objectDescription, minCount,
                                  counter3);
                break;

            case changeSuppressedNoOrder:
                if (toner != null) {
                    buildObjectDescription(toner);
                }
                eventDescription =
                    String.format(ThreadLocalizer.getRestLocalizer()
                                                 .changeSuppressedNoOrder,
                                  objectDescription, minCount,
                                  counter3);
                break;

            case inconsistentLevelUp:
                if (toner != null) {
                    buildObjectDescription(toner);
                }
                eventDescription =
                    String.format(ThreadLocalizer.getRestLocalizer()
                                                 .inconsistentLevelUp,
                                  objectDescription, oldVal1, newVal1);
                break;

            case inconsistentLevelDown:
                if (toner != null) {
                    buildObjectDescription(toner);
                }
                // Unlike inconsistentLevelUp, this template takes counter3 as a fourth argument.
                eventDescription =
                    String.format(ThreadLocalizer.getRestLocalizer()
                                                 .inconsistentLevelDown,
                                  objectDescription, oldVal1, newVal1,
                                  counter3);
                break;

            case deviceAdded:
                if (device != null) {
                    buildObjectDescription(device);
                }
                eventDescription =
                    String.format(ThreadLocalizer.getRestLocalizer()
                                                 .deviceAdded,
                                  objectDescription);
                break;

            case deviceDeleted:
                if (device != null) {
                    buildObjectDescription(device);
                }
                eventDescription =
                    String.format(ThreadLocalizer.getRestLocalizer()
                                                 .deviceDeleted,
                                  objectDescription);
                break;

            case deviceNotAccessible:
                if (device != null) {
                    buildObjectDescription(device);
                }
                eventDescription =
                    String.format(ThreadLocalizer.getRestLocalizer()
                                                 .deviceNotAccessible,
                                  objectDescription, newVal1);
                break;

            case deviceValidation:
                if (device != null) {
                    buildObjectDescription(device);
                }
                // The second value comes before the first in each pair (oldVal2, oldVal1, newVal2,
                // newVal1), which must match the template's placeholder order.
                eventDescription =
                    String.format(ThreadLocalizer.getRestLocalizer()
                                                 .deviceValidation,
                                  objectDescription, oldVal2, oldVal1,
                                  newVal2, newVal1);
                break;
        }
    }

    public ObjectChangesList buildChangesList(DeviceEvent newEvt,
        String eventType)
        throws NoSuchFieldException, SecurityException,
        IllegalAccessException {
            // Passes this event's id, then newEvt, then this event, together with the given type,
            // to the shared change-list builder.
            return ObjectChangesList.buildChangesList(eventId, newEvt, this,
                                                      eventType);
    }

    public boolean syncPropertyChanges(DeviceEvent newEvent,
        ObjectChangesList changeOld, ObjectChangesList changeNew)
        throws IllegalArgumentException, IllegalAccessException,
        NoSuchFieldException, InterruptedException {
            boolean result = false;

            // From each list it takes the maximum changes recorded under "AgentEvent" for the
            // matching event's id: changeOld for newEvent and changeNew for this event. The
            // returned flag is the builder's result, which DeviceEventList.sync uses to decide
            // whether to update the timestamp.
            result |= ObjectChangesList.syncPropertyChanges(newEvent,
                changeOld.getMaxChanges(newEvent.eventId, "AgentEvent"),
                this, changeNew.getMaxChanges(eventId, "AgentEvent"));

            return result;
    }

    public void buildObjectDescription(Toner toner) {
        if (toner != null) {
            // A toner whose description is T and whose colour name is C gives "T (C)".
            objectDescription = toner.tonerDescription + " (" +
                                toner.getColorName() + ")";
        }
    }

    public void buildObjectDescription(NetworkDevice device) {
        if (device != null) {
            objectDescription = device.manufacturer + " - " + device.model +
                                " mit IP: " + device.ipAddress;
        }
    }
}
