package appinit;

/** Stand-in for the Firebase core plugin's options message, as Dart sends it to initialize an app. */
public class OptionsMessage {
    public String apiKey;
    public String applicationId;
    public String databaseUrl;
    public String trackingId;
    public String messagingSenderId;
    public String storageBucket;
    public String projectId;
    public String authDomain;
}
