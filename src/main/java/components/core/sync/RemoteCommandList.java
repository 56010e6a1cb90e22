/*
 * Holds remote commands in a list that rejects duplicates. Two commands count as equal when their
 * remoteCmd, deviceId, tonerId and stringValue all match. The filter methods return new lists of
 * matching entries. add and addAll consult getByCmd(RemoteCommand) before inserting, and
 * sortByPrio reorders the list in place by command priority.
 */
package components.core.sync;

import components.core.interfaces.CommandEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

@SuppressWarnings("serial")
public class RemoteCommandList extends ArrayList<RemoteCommand> {

	/**
	 * Enum values are compared by identity. The result is itself a RemoteCommandList, so its add
	 * runs the duplicate check as well.
	 */
	public RemoteCommandList getByCmd(CommandEnum remoteCmd) {
		RemoteCommandList cmdList = new RemoteCommandList();
		for (RemoteCommand remCmd : this) {
			if (remCmd.remoteCmd == remoteCmd) {
				cmdList.add(remCmd);
			}
		}
		return cmdList;
	}

	public RemoteCommandList getByCmdDeviceId(CommandEnum remoteCmd, String deviceId) {
		RemoteCommandList cmdList = new RemoteCommandList();
		for (RemoteCommand remCmd : this) {
			if (remCmd.remoteCmd == remoteCmd && remCmd.deviceId.equals(deviceId)) {
				cmdList.add(remCmd);
			}
		}
		return cmdList;
	}

	public RemoteCommandList getByCmdDeviceIdTonerId(CommandEnum remoteCmd, String deviceId, String tonerId) {
		RemoteCommandList cmdList = new RemoteCommandList();
		for (RemoteCommand remCmd : this) {
			if (remCmd.remoteCmd == remoteCmd && remCmd.deviceId.equals(deviceId) && remCmd.tonerId.equals(tonerId)) {
				cmdList.add(remCmd);
			}
		}
		return cmdList;
	}

	/**
	 * Duplicate test used by add and addAll. It dereferences deviceId, tonerId and stringValue of
	 * each stored entry, so those fields must be non-null.
	 */
	public RemoteCommandList getByCmd(RemoteCommand remoteCmd) {
		RemoteCommandList cmdList = new RemoteCommandList();
		for (RemoteCommand remCmd : this) {
			if (remCmd.remoteCmd == remoteCmd.remoteCmd && remCmd.deviceId.equals(remoteCmd.deviceId) && remCmd.tonerId.equals(remoteCmd.tonerId)
					&& remCmd.stringValue.equals(remoteCmd.stringValue)) {
				cmdList.add(remCmd);
			}
		}
		return cmdList;
	}

	/**
	 * Collections.sort is stable, so commands with equal prio keep their insertion order. Returns
	 * this so calls can be chained.
	 */
	public RemoteCommandList sortByPrio() {

		Collections.sort(this, new Comparator<RemoteCommand>() {
			@Override
			public int compare(RemoteCommand o1, RemoteCommand o2) {
				if (o1.remoteCmd.prio < o2.remoteCmd.prio) {
					return -1;
				} else if (o1.remoteCmd.prio > o2.remoteCmd.prio) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		return this;
	}

	@Override
	public boolean add(RemoteCommand remCmd) {
		// Returns false and leaves the list unchanged when an equal command is already present.
		if (getByCmd(remCmd).size() == 0) {
			return super.add(remCmd);
		} else {
			return false;
		}
	}

	@Override
	public boolean addAll(Collection<? extends RemoteCommand> c) {
		// Each check runs against the list as it grows, so duplicates inside c are dropped too.
		// Always returns true, even when nothing was added.
		for (RemoteCommand remoteCmd : c) {
			if (getByCmd(remoteCmd).size() == 0) {
				super.add(remoteCmd);
			}
		}
		return true;
	}

}
