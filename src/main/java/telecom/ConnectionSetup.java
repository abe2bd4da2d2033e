package telecom;

import android.telecom.Connection;

/**
 * The setup a self-managed connection needs from API 26: the self-managed property.
 */
public final class ConnectionSetup {
    private ConnectionSetup() {
    }

    public static void markSelfManaged(Connection connection) {
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
    }
}
