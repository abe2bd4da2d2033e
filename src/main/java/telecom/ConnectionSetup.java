package telecom;

import android.telecom.Connection;

/**
 * The setup a self-managed connection needs from API 26: the self-managed property.
 */
public final class ConnectionSetup {
    private ConnectionSetup() {
    }

    public static void disableAudioProcessing(Connection connection) {
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
    }
}
