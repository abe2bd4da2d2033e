package credentials;

/** Stand-in for androidx.credentials' CreateCredentialResponse: what a create request answers. */
public abstract class CreateResponse {
}
