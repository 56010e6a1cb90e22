/*
 * A serializable set of flags that selects which parts of a device an update reads or writes, plus
 * an updateId and MAC validation and bookkeeping flags. hasOneActive says whether any part is
 * selected, and toString renders the part flags for logs.
 */
package components.core.device;

import java.io.Serializable;

public class DeviceUpdateOptions implements Serializable {

  private static final long serialVersionUID = 1L;
  public int updateId = 0;
  
  public boolean validateMac = false;
  public boolean validateMacExists = false;

  public boolean type = false;
  public boolean macAddress = false;
  
  public boolean description = false;
  public boolean printerDescription = false;
  
  public boolean toners = false;
  public boolean tonerLevels = false;
  
  public boolean counters = false;

  public boolean inputTrays = false;
  public boolean inputtrayLevels = false;
  public boolean outputTrays = false;
  public boolean outputtrayLevels = false;
  
  public boolean covers = false;
  public boolean coverStatus = false;
  
  public boolean alerts = false;
  public boolean status = false; 
  public boolean console = false; 
  
  public boolean setManagement = false; 
  
  public boolean client = false;
  
  public boolean updateCheckDone = false;
  
  /**
   * Only the part flags count: validateMac, validateMacExists, client, updateCheckDone and
   * updateId do not. Example: with only validateMac true, the result is false. The
   * non-short-circuit | gives the same result as ||.
   */
  public boolean hasOneActive() {
    return this.type | this.macAddress |   this.description | this.printerDescription | this.toners | this.tonerLevels | this.counters  
           | this.inputTrays | this.inputtrayLevels | this.outputTrays | this.outputtrayLevels
           | this.covers | this.coverStatus | this.alerts | this.status | this.console | this.setManagement;
  }

  /**
   * Lists the part flags that hasOneActive also checks, apart from macAddress and setManagement,
   * in the same order as they are declared.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("DeviceUpdateOptions [type=");
    builder.append(type);
    builder.append(", description=");
    builder.append(description);
    builder.append(", printerDescription=");
    builder.append(printerDescription);
    builder.append(", toners=");
    builder.append(toners);
    builder.append(", tonerLevels=");
    builder.append(tonerLevels);
    builder.append(", counters=");
    builder.append(counters);
    builder.append(", inputTrays=");
    builder.append(inputTrays);
    builder.append(", inputtrayLevels=");
    builder.append(inputtrayLevels);
    builder.append(", outputTrays=");
    builder.append(outputTrays);
    builder.append(", outputtrayLevels=");
    builder.append(outputtrayLevels);
    builder.append(", covers=");
    builder.append(covers);
    builder.append(", coverStatus=");
    builder.append(coverStatus);
    builder.append(", alerts=");
    builder.append(alerts);
    builder.append(", status=");
    builder.append(status);
    builder.append(", console=");
    builder.append(console);
    
    builder.append("]");
    return builder.toString();
  }
  
}
