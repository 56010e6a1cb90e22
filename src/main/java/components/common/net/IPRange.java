package components.common.net;

public interface IPRange {
	// true if ip lies in the range, both ends included
	boolean contains(String ip);
}
