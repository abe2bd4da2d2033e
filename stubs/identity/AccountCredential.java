package identity;

/** Stand-in for androidx.credentials' Credential: the base of every kind of credential a get request answers with. */
public abstract class AccountCredential {
}
