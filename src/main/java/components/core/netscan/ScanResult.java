/*
 * Device counts and a result code for a scan, with add to merge results. Each constructor starts
 * newPrintDevices equal to printDevices, sets missingPrintDevices to 0 and sets totalDevices to
 * the sum of printers and other devices.
 */
package components.core.netscan;

public class ScanResult {
    public int newPrintDevices;
    public int printDevices;
    public int missingPrintDevices;
    public int otherDevices;
    public int totalDevices;

    public int resultCode = 0;
    public String resultMessage;

    public ScanResult(int printDevices, int otherDevices, int resultCode) {
        // The short form uses an empty result message.
        initVars(printDevices, otherDevices, resultCode, "");
    }

    public ScanResult(int printDevices, int otherDevices, int resultCode, String resultMessage) {
        initVars(printDevices, otherDevices, resultCode, resultMessage);
    }

    private void initVars(int printDevices, int otherDevices, int resultCode, String resultMessage) {
        this.newPrintDevices = printDevices;
        this.printDevices = printDevices;
        this.otherDevices = otherDevices;
        this.totalDevices = printDevices +otherDevices;
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;
        this.missingPrintDevices = 0;
    }

    /**
     * Adds up the counts and recomputes the total, so it stays the sum of printers and other
     * devices. resultMessage is left as it is.
     */
    public void add(ScanResult result) {
        this.newPrintDevices += result.newPrintDevices;
        this.printDevices += result.printDevices;
        this.otherDevices += result.otherDevices;
        this.missingPrintDevices += result.missingPrintDevices;
        this.totalDevices = printDevices + otherDevices;

        // The lower result code wins, so a negative code such as -500 is kept over 0 when results
        // are merged.
        if (result.resultCode < resultCode) {
            resultCode = result.resultCode;
        }
    }
}
