package app.camera;

/** How parameters are sent to a request session; callers use the defaults, a repeating request. */
public final class RequestOptions
{
    public static final RequestOptions defaults = new RequestOptions();

    private RequestOptions() {
    }
}
