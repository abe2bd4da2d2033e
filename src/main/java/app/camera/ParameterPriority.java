package app.camera;

/** Where a request session's parameters come from; a later priority's value wins for the same key. */
public enum ParameterPriority
{
    DEFAULT
}
