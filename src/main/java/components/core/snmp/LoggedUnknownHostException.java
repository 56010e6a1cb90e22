/*
 * A distinct UnknownHostException type; both constructors defer to the superclass, with or without
 * a message.
 */
package components.core.snmp;

import java.net.UnknownHostException;

public class LoggedUnknownHostException extends UnknownHostException {

    public LoggedUnknownHostException() {
        super();
    }

    public LoggedUnknownHostException( String message ) {
        super( message );
    }

}
