package components.core.snmp;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.calculator.Calculator;
import components.core.device.NetworkDevice;
import components.core.handler.LogHandler;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Calculates counter Values (e.g. 1.3.6.1.4.1.1602.1.11.1.3.1.4.?[1,5] + 1.3.6.1.4.1.1602.1.11.1.3.1.4.5)
//Will use the Calculator to parse the expression and compute the value
public class OidRequestList extends ArrayList<OidRequestList.oidRelation>
{
	
	/**
	 * Matches "<prefix>.?[first,last]". Group 1 is the prefix including ".?", and groups 2 and 3
	 * are the inclusive bounds, which must be digits only.
	 */
	private static Pattern rangePattern = Pattern.compile("([\\w\\.]+\\.\\?)\\[(\\d+),(\\d+)\\]");
	
	// the device it belongs to
	public NetworkDevice device = null;

	/**
	 * One variable of the expression: the request OID, the operator text, and the PDU filled in by
	 * fillResults.
	 */
	class oidRelation{
		String oid;
		String relation = "";
		SnmpPDU res; //Result
	}
	
	/**
	 * This stays null when the constructor gets an empty expression. calcResult does not reach it
	 * in that case, because the list is empty.
	 */
	private Calculator parser = null;
	
	//replace Oid Ranges ("x.?[a,b]" becomes "x.a+...+x.b")
	public String buildOidRanges(String oid) {
		// Expressions without any ".?" range are returned unchanged, without running the regex.
		if(!oid.contains(".?")) {return oid;}
		
		Matcher m = rangePattern.matcher(oid);
		// Example: "1.2.?[1,3]" expands to "1.2.1+1.2.2+1.2.3". If first is greater than last, the
		// range is replaced by an empty string.
		while(m.find()) {
			String postFix = "";
			// The bounds are digits only, but values too large for an int throw
			// NumberFormatException.
			int iFirst = Integer.parseInt(m.group(2));
			int iLast  = Integer.parseInt(m.group(3));
			for(int ix = iFirst; ix <= iLast; ix++) {
				if(postFix.length() > 0) {
					postFix += "+";
				}
				postFix += m.group(1).replace("?", String.valueOf(ix));			
			}
			// The matched text is quoted so that its dots, "?" and brackets are taken literally.
			// Every identical occurrence of the range is replaced at once. The matcher keeps
			// scanning the original string, so later matches are still found.
			oid = oid.replaceAll(Pattern.quote(m.group()), postFix);
		}
		return oid;
	}

	
	/**
	 * Parses the expression, registers every variable with the SNMP request, and renames each
	 * variable to the exact OID string that addOID2 returned.
	 */
	public OidRequestList(NetworkDevice _device, SnmpRequest _request, String _oidList)
	{
		// With an empty expression, device and parser stay null and the list stays empty.
		if(StringUtils.isNullOrEmpty(_oidList))
		{
			//no expression: nothing to request
			return;	
		}

		this.device = _device;
		
		// Ranges must be expanded before parsing, because the calculator sees "x.?[a,b]" only as
		// variables and operators.
		_oidList = buildOidRanges(_oidList);
		
		parser = new Calculator();
		parser.parse(_oidList, true);
					
		//Register every variable of the expression as an OID of the request
		for(Object obj : parser.getFoundVariables().keySet().toArray())
		{
			oidRelation rel = new oidRelation();
			rel.oid = addFilledOID(_device, _request, obj.toString());													
			// The variable is renamed to the request's OID, so that the keys of the result map and
			// the later addVariable calls use the same name.
			parser.replaceVar(obj.toString(), rel.oid);
			add(rel);
		}
	}
	
	//Find the OID in the response list
	public void fillResults(SnmpResult result)
	{
		// OIDs that are missing from the response keep a null res, and calcResult then skips them.
		for(oidRelation oidList : this)
		{
			if(result.getResultList().containsKey(oidList.oid))
			{
				oidList.res = result.getResultList().get(oidList.oid);
			}
		}
	}

	/**
	 * Returns the evaluated expression, or -99999 if no OID received a value. Variables without a
	 * result get no value from this method.
	 */
	public long calcResult() {
		boolean ok = false;
		// -99999 is kept as the result when not a single OID was answered.
		long totalResult = -99999, oidResultSum = 0;
		for(oidRelation oidList : this)
		{
			//The OID has to have a Number
			if(oidList.res != null)
			{
				ok = true;
				switch(oidList.res.getValueType())
				{
					case "COUNTER":
						oidResultSum = oidList.res.getValueAsLong();
						break;
					case "INTEGER":
						oidResultSum = oidList.res.getValueAsInt();				
						break;
					case "STRING":
						// A STRING from a device whose manufacturer is "HP" (in any case) and that
						// holds a 4-byte value is read as a hex float and truncated to long. Every
						// other STRING is read as an int.
						if(device.manufacturer != null) {
							if(device.manufacturer.toUpperCase().equals("HP") && oidList.res.is4BytesValue())
							{
								oidResultSum = (long)oidList.res.getHexValueAsFloat();
							}
							else
							{
								oidResultSum = oidList.res.getValueAsInt();											
							}
						}else {
							oidResultSum = oidList.res.getValueAsInt();							
						}
						break;
					default:
						oidResultSum = oidList.res.getValueAsInt();
				}
				
				//Log a finding
				LogHandler.getHandler(LogManager.logger).logSnmp.fine(String.format("CounterResult -> Found Counter: %s with value: %d", oidList.oid, oidResultSum));

				//Set NegativeValues to 0, as they are invalid there
				if(oidResultSum<0) {oidResultSum = 0;}
				// The value is bound under the same OID name that the constructor put into the
				// expression.
				parser.addVariable(oidList.oid, oidResultSum);
			}
		}
		
		if(ok)
		{
			//Evaluate the expression with the collected values
			totalResult = parser.calculateLong();
		}											

		LogHandler.getHandler(LogManager.logger).logSnmp.fine(String.format("TotalCounterResult -> %d", totalResult));
		
		return totalResult;
	}
	
	//Add the OID to the request, "?" replaced by the main device index
	private String addFilledOID(NetworkDevice _device, SnmpRequest _request, String _oid)
	{
		// A blank variable name is not sent to the request and maps to an empty OID.
		if(_oid == null || _oid.trim().equals(""))
		{
			return "";
		}
		else
		{
			return (_request.addOID2(_oid.replace("?", String.valueOf(_device.mainDeviceIndex))));
		}
	}														
}
