package params;

/** What a function object was made with. */
public final class InitParams {
}
