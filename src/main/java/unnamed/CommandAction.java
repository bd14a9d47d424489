package unnamed;

/**
 * Listener type of a command slot; it declares no members.
 */
interface CommandAction
{
}
