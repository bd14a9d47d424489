package unnamed;

/**
 * Marks the manager's player factory; it declares no members.
 */
interface PlayerFactory
{
}
