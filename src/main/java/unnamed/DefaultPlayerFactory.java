/*
 * PlayerFactory with no members; PlayerManager keeps a single instance.
 */
package unnamed;

final class DefaultPlayerFactory implements PlayerFactory
{
}
