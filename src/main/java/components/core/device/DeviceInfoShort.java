/*
 * Flat summary of a NetworkDevice for lists and XML/JSON exchange. The constructor copies
 * identity, location, contract and reference fields. When a print device exists it also copies
 * print details, status codes, the highest counter reading and the colored or waste toners.
 * getNetworkDevice builds a new NetworkDevice back from the descriptive fields only. The *Desc
 * methods turn the stored status codes into display text for JSON.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.core.device.enums.DeviceStatus;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the XML element order, and JAXB requires each mapped property to be listed here,
 * so a new public field must be added to this list too.
 */
@JsonIgnoreProperties(ignoreUnknown = true) 
@XmlRootElement
@XmlType(propOrder = { "agentId", "deviceId", "managed", "name", "hostName",  "ipAddress", 
    "macAddress", "manufacturer", "model", "location", "printerName",    
    "serialNo", "operator", "serviceId", "inventoryNo", "costCentre", 
    "groupId", "contractType", "contractNo", "contact", "servicePartner", 
    "locationId",  "building", "floor", "room", "reference1", "reference2", "reference3",
    "printerStatus", "deviceStatus", "errorStatus",
    "counterTotal", "counterMono", "counterColor", "serviceInfo", "serviceInfoShort", "serviceInfoStatus", "toners" 
   })
public class DeviceInfoShort {
  
  public String agentId;
  public String deviceId;
  
  public boolean managed = false;
  
  public String name;
  public String hostName;
  public String ipAddress;
  public String macAddress;
  public String manufacturer;
  public String model;  
  
  public String location;
  // String fields default to "", so a device without a print device serializes empty strings
  // rather than null.
  public String printerName = "";
  public String serialNo = "";
  public String operator = "";
  public String serviceId = "";
  public String inventoryNo = "";
  public String costCentre = "";  
  
  public String groupId = "";
  public int contractType;
  public String contractNo;
  public String contact = "";
  
  public String servicePartner = "";
  public String locationId = "";
  public String building = "";
  public String floor = "";
  public String room = "";
  public String reference1 = "";
  public String reference2 = "";
  public String reference3 = "";
  
  // Raw status codes and counters; they stay 0 when the device has no print device, and the *Desc
  // methods decode them.
  public int printerStatus;
  public int deviceStatus;
  public int errorStatus;
  public long counterTotal;
  public long counterMono;
  public long counterColor;
  
  public String serviceInfo = "";
  public String serviceInfoShort = "";
  public int serviceInfoStatus = 0;
  
  // Holds only colored and waste supplies, filled by the constructor.
  public List<TonerInfoShort> toners = new ArrayList<>();

  // A JSON-only derived property named after the method, looked up from deviceStatus.
  @JsonProperty
  public String deviceStatusDesc() {
    return DeviceStatus.get(this.deviceStatus).getDisplayValue();
  }  
  @JsonProperty
  public String printerStatusDesc() {
    return PrinterStatus.get(this.printerStatus).getDisplayValue();
  }

  // The error list depends on both errorStatus and deviceStatus; display values are joined with ",
  // ", so errors A and B give "A, B", and no errors give "".
  @JsonProperty
  public String errorStatusDesc() {
    String ret = "";
    List<PrinterErrorStatus> es = PrinterErrorStatus.get(this.errorStatus,  this.deviceStatus);
    int n = 0;
    for (PrinterErrorStatus error : es) {
      if (n > 0) {
        ret += ", ";
      }
      ret += error.getDisplayValue(error);
      n++;
    }
    return ret.trim();
  }
  
  // No-arg constructor for mappers and subclasses; all fields keep their declared defaults.
  protected DeviceInfoShort() {
  }  
  
  public DeviceInfoShort(NetworkDevice networkDevice) throws InterruptedException {
    this.agentId = networkDevice.agentId;
    this.deviceId = networkDevice.deviceId;
    
    this.managed = networkDevice.managed;
    
    this.name = networkDevice.name; 
    this.hostName = networkDevice.hostName;
    this.ipAddress = networkDevice.ipAddress;
    this.macAddress = networkDevice.macAddress;
    this.manufacturer = networkDevice.manufacturer;
    this.model = networkDevice.model;
    
    // The device's contactId is stored as locationId; getNetworkDevice maps it back the same way.
    this.locationId = networkDevice.contactId;
    this.groupId = networkDevice.groupId;
    this.contractNo = networkDevice.contractNo;
    this.contractType = networkDevice.contractType;
    this.contact = networkDevice.contact;
    this.servicePartner = networkDevice.servicePartner;

    this.location = networkDevice.location;
    this.building = networkDevice.building;
    this.floor = networkDevice.floor;
    this.room = networkDevice.room;
 
    this.reference1 = networkDevice.reference1;
    this.reference2 = networkDevice.reference2;
    this.reference3 = networkDevice.reference3;
    
    this.serviceInfo = networkDevice.serviceInfo;
    this.serviceInfoShort = networkDevice.serviceInfoShort;
    this.serviceInfoStatus = networkDevice.serviceInfoStatus;

    // Without a print device, the print fields keep their "" defaults and the status codes,
    // counters and toner list stay at 0 or empty.
    if (networkDevice.printDevice != null) {
      this.printerName = networkDevice.printDevice.printerName;
      
      this.serialNo = networkDevice.printDevice.serialNo;
      this.operator = networkDevice.printDevice.operator;
      this.serviceId = networkDevice.printDevice.serviceId;
      this.inventoryNo = networkDevice.printDevice.inventoryNo;
      this.costCentre = networkDevice.printDevice.costCentre;
      
      this.printerStatus = networkDevice.printDevice.printerStatus;
      this.errorStatus = networkDevice.printDevice.errorStatus;
      this.deviceStatus = networkDevice.printDevice.deviceStatus;
      
      // getMaxCounter can return null, for example when there are no readings; the counters then
      // stay 0.
      PrintCounter counter = networkDevice.printDevice.counters.getMaxCounter();
      if (counter != null) {
        this.counterTotal = counter.total;
        this.counterMono = counter.totalMono;
        this.counterColor = counter.totalColor;
      }
      
      for (  Toner toner : networkDevice.printDevice.toners) {
        if (toner.isColoredSupply() || toner.isWasteSupply()) {
          this.toners.add( new TonerInfoShort(toner));
        }
      }
      
    }
  }    
  
  // @XmlTransient keeps JAXB from treating this getter as a property, which would also be missing
  // from propOrder.
  @XmlTransient
  public NetworkDevice getNetworkDevice() {
    NetworkDevice ret = new NetworkDevice(this.agentId);
    // Must run before the printDevice fields below are written. Status codes, counters, toners and
    // service info are not copied back and stay as the new NetworkDevice sets them.
    ret.initPrintDevice();
    
    ret.agentId = this.agentId;
    ret.managed = this.managed;
    
    ret.name = this.name;
    ret.hostName = this.hostName;
    ret.ipAddress = this.ipAddress;
    ret.macAddress = this.macAddress;
    ret.manufacturer = this.manufacturer;
    ret.model = this.model; 
    
    ret.contactId = this.locationId;
    ret.groupId = this.groupId;
    ret.contractNo = this.contractNo;
    ret.contractType = this.contractType;
    ret.contact = this.contact;
    
    ret.servicePartner = this.servicePartner;
    ret.location = this.location;
    ret.building = this.building;
    ret.floor = this.floor;
    ret.room = this.room;
    
    ret.reference1 = this.reference1;
    ret.reference2 = this.reference2;
    ret.reference3 = this.reference3;
        
    ret.printDevice.printerName = this.printerName;
    ret.printDevice.serialNo = this.serialNo;
    ret.printDevice.operator = this.operator;
    ret.printDevice.serviceId = this.serviceId;
    ret.printDevice.inventoryNo = this.inventoryNo;
    ret.printDevice.costCentre = this.costCentre;
    
    
    return ret;
  }
  
}
