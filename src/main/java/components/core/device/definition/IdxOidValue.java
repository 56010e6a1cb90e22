package components.core.device.definition;

import java.util.List;

/**
 * Definition of a counter read from an indexed table: idxType 0 walks the type/size/value columns of oid
 * (CounterIdxSnmp), 1 reads the lookupRange x assignCells cells (CounterIdxSharp). A null list is not used.
 */
public class IdxOidValue {
	public String oid;
	/**
	 * Defaults to 0, the column walk of oid.
	 */
	public int idxType = 0;
	/**
	 * Column numbers in oid's table, used by idxType 0.
	 */
	public int typeCol;
	public int typeCol2;
	public int sizeCol;
	public int valCol;
	/**
	 * Each list stays null unless the definition gives it.
	 */
	public List<Integer> assignTypes;
	public List<Integer> assignTypes2;
	public List<Integer> assignSizes;
	public List<Integer> substractSizes;
	public List<Integer> multiplySizes;
	public List<Integer> assignNotFoundTypes;
	/**
	 * Used by idxType 1 together with assignCells.
	 */
	public List<Integer> lookupRange;
	public List<Integer> assignCells;
	public String lookupText;
}
