/*
 * Implements level hazards and props whose sprite, collision shape, physics constants and
 * behaviour all depend on a byte type from 0 to 40. loadAssets fills the static per-type shape and
 * path tables that spawnAt and draw read, so it has to run before any monster is spawned or drawn.
 * spawnAt either attaches a physics body, when hasBounds[type] is set, or places a bodiless shape,
 * and then puts the monster in state 2. Contact, reset, activate and cleanup then move it between
 * states 1 to 6, which update and draw read on each frame. acceptContact fills the static
 * hitImpulse and hitTarget, which all monsters share, and onContact applies them.
 */
package unnamed;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Monster extends StaticBody implements LevelEntity {

  /**
   * Path data per type, read from the asset stream; only index 33 is filled, and draw uses it for
   * type 33.
   */
  public static int[][][][] frames;

  /**
   * Impulse built by acceptContact and added to hitTarget's motion by onContact; every monster
   * shares this one vector.
   */
  public static Vec2 hitImpulse;

  /**
   * Scratch vector that update reuses to move types 37 to 39 upward in state 6.
   */
  public static Vec2 scratchPoint;

  /**
   * Collision shapes indexed by type, built by loadAssets; entries stay null for types without
   * vertex data.
   */
  public static Shape[] shapes;

  /**
   * Friction and restitution per type, 10-bit, passed to attach() by spawnAt.
   */
  public static int[] frictions;

  /**
   * Type 10 is the only type with nonzero restitution (256).
   */
  public static int[] restitutions;

  public byte type;

  /**
   * State codes: 0 after construction, 2 after spawnAt, 3 while in contact, 1 or 5 after reset, 4
   * after activate from 5, 6 after cleanup.
   */
  public byte state;

  private byte[] bobOffsets;

  /**
   * Set by each acceptContact call and by spawnAt; update clears it while in state 3.
   */
  private boolean hitPending;

  /**
   * Set by markAttack and cleared by spawnAt; writeState saves it and readState restores it.
   */
  private boolean attackRequested;

  private boolean visible;

  /**
   * Per-type counter. Types 37 to 39 use bit 2048 as a wobble flag with a 0 to 119 count in the
   * low bits, then a countdown from 29 once hit; type 10 uses it as a flash countdown and type 40
   * as an animation clock.
   */
  private short timer;

  /**
   * Group number given at construction; getGroup only returns it.
   */
  private int group;

  /**
   * Mover that onContact pushes; null when the latest acceptContact built no impulse.
   */
  public static Mover hitTarget;

  /**
   * Image chosen by type in the constructor; null for types with no sprite case, which draw's
   * default branch then skips.
   */
  private BitmapImage sprite;

  /**
   * Reference to the game level.
   */
  private Level level;

  /**
   * Set from spawnAt and moveStep; types 11 to 13 extend up to 32768 units from it, and draw uses
   * it as the fixed end of the chain or rope.
   */
  private Vec2 restPosition;

  static {
    MainPanel.addClassToInit(Monster.class);
    _initStatic();
  }

  /**
   * Sets only the sprite and, for types 37 to 39, a starting wobble phase; spawnAt creates the
   * body later.
   */
  public Monster(Level level, byte type, int group) {
    /**
     * available Y positions
     */
    bobOffsets = new byte[] {0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1};
    restPosition = new Vec2();
    this.level = level;
    this.type = type;
    state = 0;
    this.group = group;
    int monsterSprite;
    switch (this.type) {
      case 2:
        monsterSprite = 95;
        break;

      case 6:
        monsterSprite = 97;
        break;

      case 14:
        monsterSprite = 96;
        break;

      case 15:
        monsterSprite = 108;
        break;

      case 16:
        monsterSprite = 109;
        break;

      case 37:
        monsterSprite = 111;
        // Stagger: entityCount 7 gives 7 % 12 * 10 = 70, so this monster starts 70 steps into the
        // 120-step wobble, with flag 2048 set.
        timer = (short) ((level.entityCount % 12) * 10 + 2048);
        break;

      case 38:
        monsterSprite = 112;
        timer = (short) ((level.entityCount % 12) * 10 + 2048);

        break;

      case 39:
        monsterSprite = 113;
        timer = (short) ((level.entityCount % 12) * 10 + 2048);
        break;

      case 40:
        monsterSprite = 114;
        break;

      default:
        monsterSprite = -1;
    }
    if (monsterSprite != -1) {
      sprite = GameScreen.getImage(monsterSprite);
    }
  }

  public static final void _initStatic() {
    hitImpulse = new Vec2();
    scratchPoint = new Vec2();
    // Indexed by type: friction, then restitution. Only the types with a shape use them.
    frictions = new int[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1024, 1024, 1024, 1024, 1024, 1024, 1024, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 1024, 0, 0, 0, 1024, 1024, 1024,
        1024};
    restitutions = new int[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        256, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0};
  }

  /**
   * Reads type 33's path and points from the stream first, then builds box shapes for the other
   * shaped types. Types 12 and 13 share one vertex array, and each type given vertices gets its
   * own Shape.
   */
  public static void loadAssets(DataInputStream din) {
    frames = new int[41][][][];
    shapes = new Shape[41];
    Vec2[][] vertexData = new Vec2[41][];
    frames[33] = Level.readPathData(din);
    vertexData[33] = Level.readPointsSection(din);
    GameScreen.tick(1);
    vertexData[10] = AngleMath.defaultShape();
    vertexData[12] = AngleMath.boxShape(33, 29);
    vertexData[13] = vertexData[12];
    vertexData[11] = AngleMath.boxShape(32, 33);
    vertexData[14] = AngleMath.boxShape(68, 32);
    vertexData[15] = AngleMath.boxShape(40, 120);
    vertexData[16] = AngleMath.boxShape(85, 31);
    vertexData[37] = AngleMath.boxShape(17, 17);
    vertexData[38] = AngleMath.boxShape(21, 21);
    vertexData[39] = AngleMath.boxShape(27, 27);
    vertexData[40] = AngleMath.defaultShape();
    for (int i = 0; i < vertexData.length; i++) {
      if (vertexData[i] != null) {
        shapes[i] = new Shape(vertexData[i], false);
      }
    }
    GameScreen.tick(1);
  }

  @Override
  public final void update() {
    // State 3 lasts only while acceptContact() keeps setting hitPending. One update without contact
    // returns the monster to state 2.
    if (state == 3) {
      if (!hitPending) {
        state = 2;
      } else {
        hitPending = false;
      }
    } else if (state == 4) {
      if (type == 11) {
        Vec2 cpos = getPosition();
        int topY = restPosition.y - 32768;
        if (cpos.y > topY) {
          cpos.y -= 5120;
          if (cpos.y < topY) {
            cpos.y = topY;
          }
          refreshShape();
        }
      } else if (type == 12) {
        Vec2 cpos = getPosition();
        int leftX = restPosition.x - 32768;
        if (cpos.x > leftX) {
          cpos.x -= 5120; // leftward velocity
          if (cpos.x < leftX) {
            cpos.x = leftX;
          }
          refreshShape();
        }
      } else if (type == 13) {
        Vec2 cpos = getPosition();
        int rightX = restPosition.x + 32768;
        if (cpos.x < rightX) {
          cpos.x += 5120;
          if (cpos.x > rightX) {
            cpos.x = rightX;
          }
          refreshShape();
        }
      }
    } else if (state == 1) {
    } else if (state == 6) {
      // Once hit, types 37 to 39 rise 2048 units per update while the countdown set by
      // acceptContact runs out, then remove themselves; the return skips the wobble code below.
      if ((type == 37) || (type == 38) || (type == 39)) {
        if (timer == 0) {
          level.removeEntity(this);
          return;
        }
        timer--;
        scratchPoint.set(getPosition());
        scratchPoint.y -= 2048;
        assignPosition(scratchPoint);
      }
    }
    if ((type == 37) || (type == 38) || (type == 39)) {
      // The wobble count advances only while flag 2048 is set: a count of 119 steps to 120 and
      // wraps to 2048, which is count 0.
      if ((timer & 2048) > 0) {
        timer = (short) (((timer) & 2047) + 1 + 2048);
        if (((timer) & 2047) == 120) {
          timer = 2048;
        }
      }
    }
  }

  @Override
  public final void draw(GraphicsContext gc) {
    Vec2 pos = getPosition();
    if (type == 11) {
      BitmapImage bat = GameScreen.getImage(105);
      int anchorX = Level.toScreen(pos.x);
      int topY = Level.toScreen(pos.y - 16384) + bat.getHeight();
      int bottomY = Level.toScreen(restPosition.y + 16384);
      // chainImage = 2 * extension / 32768 in 10-bit fixed point. Half extension (16384) or more gives 1,
      // meaning image 107; less gives image 106.
      int chainImage =
          (int)
              (((long) (restPosition.y - pos.y) << 10) / 32768L)
                  * 2
                  >> 10;
      if (chainImage > 1) {
        chainImage = 1;
      }
      chainImage += 106;
      Level.drawRepeatedVertical(gc, GameScreen.getImage(chainImage), anchorX, topY, bottomY);
      gc.drawImage(bat, anchorX, topY, 33);
    } else if ((type == 12) || (type == 13)) {
      BitmapImage bat = GameScreen.getImage(type == 12 ? 102 : 103);
      int anchorX = Level.toScreen(pos.x);
      int anchorY = Level.toScreen(pos.y);
      int farX = Level.toScreen(restPosition.x);
      // The rope runs from the bat edge that faces the rest position to the matching point at the
      // rest position, on the right for type 12 and on the left for type 13.
      int leftX = type == 12
            ? anchorX + (bat.getWidth() >> 1)
            : anchorX - (bat.getWidth() >> 1);
      int rightX = type == 12
            ? farX + (bat.getWidth() >> 1)
            : farX - (bat.getWidth() >> 1);
      int pivotY = Level.toScreen(pos.y);
      Level.drawRepeatedHorizontal(
          gc, GameScreen.getImage(104), leftX, rightX, pivotY, 2);
      gc.drawImage(bat, anchorX, anchorY, 3);
    } else if (type == 33) {
      Vec2 bollardExit = level.exitPartner.getPosition();
      Vec2 ballPos = getPosition();
      int deltaX = bollardExit.x - ballPos.x;
      int deltaY = bollardExit.y - ballPos.y;

      // Per-axis path spacing is the distance to the exit partner divided by level.exitScale.
      int spacingX = deltaX / level.exitScale.x;
      int spacingY = deltaY / level.exitScale.y;
      Level.drawPath(
          gc, frames[33], bollardExit, 0, -1, spacingX, spacingY);
    } else if ((type == 37) || (type == 38) || (type == 39)) {
      int frameOffsetX = 0;
      int frameOffsetY = 0;
      int srcX = 0;
      int srcY = 0;

      int frameHeight = sprite.getHeight() / 3;
      if ((timer & 2048) > 0) {
        srcY = 0;
        // Example: low bits 35 give frame index 3, an x offset of 3 % 3 - 1 = -1 and a y offset of
        // bobOffsets[3] = 3.
        frameOffsetX = (timer & 2047) / 10 % 3 - 1;
        frameOffsetY = bobOffsets[(timer & 2047) / 10];
      } else {
        // After a hit, the countdown picks one of three rows: timer 29 to 20 gives row 0, 19 to 10
        // row 1, and 9 to 0 row 2.
        srcY = (3 - timer / 10 - 1) * frameHeight;
      }

      int x = Level.toScreen(pos.x) + frameOffsetX;
      int y = Level.toScreen(pos.y) + frameOffsetY;
      gc.drawImageRegion(sprite, srcX, srcY, sprite.getWidth(), frameHeight, 0, x, y, 3);
    } else if (type == 10) {
      BitmapImage img = GameScreen.getImage(101);
      if (timer > 0) {
        timer -= Level.frameStep;
        // Set to 30 by acceptContact(). The image alternates every 4 timer units while the timer is
        // above 0.
        img = GameScreen.getImage(((timer >> 2) & 1) == 0 ? 101 : 110);
      }
      gc.drawImage(img, Level.toScreen(pos.x), Level.toScreen(pos.y), 3);
    } else if (type == 40) {
      BitmapImage pumpkin;
      if (state == 4) {
        pumpkin = GameScreen.getImage(117);
      } else {
        timer += Level.frameStep;
        // Each pumpkin image lasts 16 timer units, and images 114 to 116 cycle; in state 4 the
        // clock stops and image 117 shows.
        pumpkin = GameScreen.getImage((((timer & 0xFFFF) >> 4) % 3) + (114));
      }
      gc.drawImage(
          pumpkin, Level.toScreen(pos.x), Level.toScreen(pos.y), 33);
    } else {
      if (sprite != null) {
        gc.drawImage(sprite, Level.toScreen(pos.x), Level.toScreen(pos.y), 3);
      }
    }
  }

  @Override
  public final void readState(DataInputStream din) throws IOException {
    // spawnAt sets state 2 and clears attackRequested, so the saved flags are read after it, in
    // the order writeState writes them: x, y, visible, attackRequested.
    spawnAt(new Vec2(din.readInt(), din.readInt()), 0);
    visible = din.readBoolean();
    attackRequested = din.readBoolean();
  }

  @Override
  public final void writeState(DataOutputStream dout) throws IOException {
    dout.writeInt(getPosition().x);
    dout.writeInt(getPosition().y);
    dout.writeBoolean(visible);
    dout.writeBoolean(attackRequested);
  }

  @Override
  protected final void onContact(Entity other, int[][] contacts, int normalX) {
    if (hitTarget != null) {
      // hitTarget is static and holds only the most recent acceptContact() result.
      hitTarget.getMotion().add(hitImpulse);
    }
  }

  public final void setRestPosition(Vec2 pos) {
    // Stores the caller's Vec2 itself, so later set calls from spawnAt and moveStep write into
    // that object.
    restPosition = pos;
  }

  @Override
  public final void spawnAt(Vec2 pos, int angle) {
    if (hasBounds[type]) {
      Shape shape = shapes[type];
      // Type 33 gets a new Shape built from copied vertices, so each instance owns its points
      // instead of sharing the points of shapes[33].
      if (type == 33) {
        Vec2[] points = shapes[type].getPoints();
        Vec2[] verts = new Vec2[points.length];
        for (int i = 0; i < verts.length; i++) {
          verts[i] = new Vec2(points[i]);
        }
        shape = new Shape(verts, false);
      }
      attach(
          level.physicsWorld,
          shape,
          frictions[type],
          restitutions[type]);
      setPosition(pos, 0);
    } else {
      // Types without bounds get no body; their position is assigned directly.
      setBody(null, null);
      assignPosition(pos);
      refreshShape();
    }
    state = 2;
    layer = 2;
    restPosition.set(pos);
    hitPending = true;
    visible = true;
    attackRequested = false;
  }

  @Override
  public final void setVisible(boolean v) {
    visible = v;
  }

  @Override
  public final boolean canCollide(Entity attacker) {
    // An attacking-ready type 11 cannot be hit by layer 1 while actors[0].state is 1. Types 37
    // to 39 can only be hit by layer 1.
    return ((type != 11) || (state != 5) || (attacker.layer != 1) || (level.actors[0].state != 1)) && (((type != 37) && (type != 38)) && (type != 39) || attacker.layer == 1);
  }

  /**
   * A first contact in state 2 only moves the monster to state 3 and returns false, and so does
   * any contact in state 3; the type-specific handling below runs only in other states. It returns
   * false for types 37 to 40 and true for the rest.
   */
  @Override
  protected final boolean acceptContact(Entity other, int normalX, int normalY) {
    hitPending = true;
    hitTarget = null;
    if (state == 2) {
      state = 3;
    }
    if (state == 3) {
      return false;
    }
    if ((type == 10) && other.useVertices) {
      hitTarget = (Mover) other;
      // The impulse points against the contact normal: a normal of (1, 0) gives (-10240, 0) before
      // normalize.
      hitImpulse.x = -normalX * 10240;
      hitImpulse.y = -normalY * 10240;
      hitImpulse.normalize();
      timer = 30;
    }
    boolean extending;
    // Type 11 counts as extending while it is less than 32768 above its rest position.
    extending = type == 11 && getPosition().y > restPosition.y - 32768;

    if ((state == 4) && (other.layer == 1) && extending) {
      // Layer 1 entities are cast to BodyPart.
      hitTarget = ((BodyPart) other).ragdoll.parts[6];
      // Direction from the monster to ragdoll part 6, with length clamped to 1024 and then scaled
      // by 2048.
      hitImpulse.set(hitTarget.getPosition());
      hitImpulse.subtract(getPosition());
      hitImpulse.clampLength(1024);
      hitImpulse.scale(2048);
    }

    extending = (type == 12) && getPosition().x > restPosition.x - 32768;
    extending |= (type == 13) && getPosition().x < restPosition.x + 32768;

    if ((state == 4) && (other.layer == 1) && extending) {
      hitTarget = ((BodyPart) other).ragdoll.parts[6];
      hitImpulse.set(hitTarget.getPosition());
      hitImpulse.subtract(getPosition());
      hitImpulse.clampLength(1024);
      hitImpulse.scale(2048);
    }

    if ((type == 37) || (type == 38) || (type == 39)) {
      // cleanup sets state 6 and releases the shape; timer 29 with bit 2048 clear starts the
      // rise-and-fade countdown in update and draw.
      cleanup();
      timer = 29;
      return false;
    }

    if (type == 40) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public final void cleanup() {
    // Returning early in states 0 and 6 means the shape is released at most once per spawn.
    if ((state == 0) || (state == 6)) {
      return;
    }
    state = 6;
    if (hasBounds[type]) {
      releaseShape();
    }
  }

  @Override
  public final boolean isVisible() {
    return visible;
  }

  @Override
  public final void markAttack() {
    attackRequested = true;
  }

  @Override
  public final byte getKind() {
    return type;
  }

  @Override
  public final byte getPhase() {
    return state;
  }

  @Override
  public final void markFinished() {
    // update returns state 3 to 2 once an update finds hitPending false.
    state = 3;
  }

  @Override
  public final int getGroup() {
    return group;
  }

  @Override
  public final void moveStep() {
    // When the level accepts the move, the new position becomes the rest position that types 11 to
    // 13 extend from.
    if (level.moveEntityTo(
        getPosition(), getShape().getBounds(), this)) {
      restPosition.set(getPosition());
      refreshShape();
    }
  }

  @Override
  public final void reset() {
    if (attackRequested) {
      // activate() acts only after reset() has moved the monster to state 5.
      state = 5;
    } else {
      state = 1;
    }
  }

  @Override
  public final void activate() {
    if (attackRequested && (state == 5)) {
      state = 4;
      if (GameScreen.musicOn) {
        if ((type == 11) || ((type == 12) || (type == 13))) {
          SoundManager.playSound(8, 1);
        }
      }
    }
  }
}
