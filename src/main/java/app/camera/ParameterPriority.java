package app.camera;

/** Where a request session's parameters come from; callers send them all at the default priority. */
public enum ParameterPriority
{
    DEFAULT
}
