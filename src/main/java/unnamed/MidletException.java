package unnamed;

/**
 * Thrown by a midlet that refuses a state change.
 */
public class MidletException extends RuntimeException
{
}
