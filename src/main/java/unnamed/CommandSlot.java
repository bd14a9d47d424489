/*
 * Wraps a MenuCommand with an initially null action listener and sorts slots by the command's type
 * rank, then priority.
 */
package unnamed;

final class CommandSlot implements Comparable
{

  protected MenuCommand command;

  protected CommandAction commandActionListener;

  protected CommandSlot(MenuCommand command)
  {
    this.command = command;
    this.commandActionListener = null;
  }

  @Override
  public final int compareTo(Object o)
  {
    CommandSlot cs = (CommandSlot) o;
    return this.command.compareOrder(cs.command);
  }
}
