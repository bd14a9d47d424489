package unnamed;

/**
 * Commands sort by the rank of their type first, then by ascending priority.
 */
public final class MenuCommand implements Comparable
{

  // Sort order of each command type.
  private static final int[] commandTypeOrder;

  private String commandLabel;

  private String longLabel; // Always null.

  private int commandType;

  private int commandPriority;

  private MenuCommand(String label, int commandType, int priority)
  {
    if(label == null)
    {
      throw new NullPointerException("Label is null.");
    }
    // Keeping the type in 1..8 keeps commandType - 1 a valid index into commandTypeOrder.
    if(commandType <= 0 || commandType > 8)
    {
      throw new IllegalArgumentException("Illegal command type.");
    }
    this.commandLabel = label;
    this.longLabel = null;
    this.commandType = commandType;
    this.commandPriority = priority;
  }

  public MenuCommand(String label, int commandType, int priority, byte difference)
  {
    // Difference is only here to make this constructor unique.
    this(label, commandType, priority);
  }

  public final int compareOrder(MenuCommand command)
  {
    // A lower rank sorts first. Type 8 has rank 1, so it comes before type 4, which has rank 2.
    int rank = commandTypeOrder[this.commandType - 1];
    int otherRank = commandTypeOrder[command.commandType - 1];
    if(rank < otherRank)
    {
      return -1;
    }
    if(rank > otherRank)
    {
      return 1;
    }
    // Equal ranks fall back to priority. Equal rank and equal priority compare as 0.
    if(this.commandPriority < command.commandPriority)
    {
      return -1;
    }
    if(this.commandPriority > command.commandPriority)
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }

  public final String getLabel()
  {
    return this.commandLabel;
  }

  public final String getLongLabel()
  {
    // longLabel is only ever set to null, so this always returns null.
    return this.longLabel;
  }

  @Override
  public final int compareTo(Object o)
  {
    return this.compareOrder((MenuCommand) o);
  }

  static
  {
    commandTypeOrder =
        new int[]{
          3, 6, 8, 2,
          4, 7, 5, 1
        };
  }
}
