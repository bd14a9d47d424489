/*
 * Holds one physics body of a figure, plus static tables shared by all 15 part types: parent
 * links, load order, friction, restitution, density, power, damage per entity kind, and the
 * shapes, anchors, angle limits and frame paths that loadAssets reads. loadAssets must run before
 * any part is built. The constructor places a part with offsetFromRoot, which reads ancestors that
 * are already built, and createLink joins a parent and child at the same anchors. setFlipped
 * mirrors all the shared geometry at once, and acceptContact turns hits in state 4 into damage
 * points, particles, sounds and banners.
 */
package unnamed;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BodyPart extends Mover {

	/**
	 * Per-type constants indexed by type and passed to init in the constructor.
	 */
	private static int[] frictions = null;
	private static int[] restitutions = null;
	private static int[] densities = null;
	
	public static byte[] parentIndexes = null;
	public static byte[] loadOrder = null;
	public static int[] angles = null;
	public static Shape[] shapes;
	public static Vec2[][] anchors;
	public static int[][] angleLimits;
	public static int[][][][] frames;
	public static boolean flipped;
	/**
	 * Set in loadAssets and used in acceptContact as the damage multiplier; it is null until
	 * loadAssets runs.
	 */
	public static int[] powers;

	/**
	 * Static, so it holds the outcome of the latest acceptContact call by any part; onContact
	 * reads it to choose particles.
	 */
	public static byte hitMode;
	public Vec2 lastPosition = new Vec2();
	/**
	 * One shared temporary for offsetFromRoot, readState, acceptContact and alignToHead, valid
	 * only until the next of those calls. It is a separate object from Ragdoll.scratchPoint.
	 */
	public static Vec2 scratchPoint;
	private Level level;
	public Ragdoll ragdoll;
	public byte type;
	private int flashFrames;
	/**
	 * Damage is dealt only while this is 0.
	 */
	private int attackCooldown;
	/**
	 * 1 only for part 8, from construction until releaseFromHead; while it is set, alignToHead
	 * copies part 7's movement.
	 */
	public byte followsHead;

	/**
	 * Base damage per contacted entity kind; acceptContact multiplies the chosen value by the
	 * closing speed and powers[type].
	 */
	public static int basicDamage;
	public static int heavyDamage;
	public static int rangedDamage;
	public static int meleeDamage;
	public static int specialDamage;
	public static int lineDamage;
	public static int areaDamage;
	public static int smallDamage;
	public static int burstDamage;
	public static int pierceDamage;

	static 
	{
		// Registers the class through MainPanel.addClassToInit, then fills the tables at once so
		// they exist before any part is created.
		MainPanel.addClassToInit(BodyPart.class);
		_initStatic();
	}

	public static final void _initStatic()
	{
		// part each part is attached to, -1 for the root part
		parentIndexes = new byte[] {
				6, 0, 1, 6,
				3, 4, -1, 6, 7, 6,
				9, 10, 6, 12, 13};

		// Lists all 15 parts once, root part 6 first. loadAssets reads the stream in this order,
		// so changing it shifts which data each part gets.
		loadOrder = new byte[] {6, 7,
				8, 0, 1, 2, 3, 4, 5,
				9, 10, 11, 12, 13, 14};

		angles = new int[] {
				85, 90, 90, 95, 85, 90, 270, 270, 270, 95, 85, 90, 85, 90, 90};

		frictions = new int[] {
				1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024};
		restitutions = new int[] {
				512, 512, 512, 512, 512, 512, 512, 102, 512, 102, 512, 512, 512, 512, 512};
		densities = new int[] {
				1024, 1024, 1024, 1024, 1024, 204, 1024, 204, 1024, 1024, 1024, 204, 1024, 1024, 1024};

		scratchPoint = new Vec2();
		basicDamage = 200;
		heavyDamage = 250;
		rangedDamage = 300;
		meleeDamage = 100;
		specialDamage = 350;
		lineDamage = 100;
		areaDamage = 250;
		smallDamage = 50;
		burstDamage = 50;
		pierceDamage = 50;
	}

	/**
	 * Returns null for any pair not listed here, including anything with part 8. The parent anchor
	 * chosen (0 for 7, 1 for limbs, 2 for 12, 3 for 0) must match offsetFromRoot, or parts would
	 * be placed at one point and linked at another.
	 */
	public static Joint createLink(BodyPart first, BodyPart second)
	{
		// Joins parent first to child second. The child's type bi picks the angle limits, and the
		// child always uses its own anchor 0.
		byte ai = first.type;
		byte bi = second.type;
		Joint j = null;

		if(ai == 6 && bi == 7)
		{
			j = new Joint(first,second,
					anchors[ai][0],anchors[bi][0],
					angleLimits[bi][0],angleLimits[bi][1]);
		}
		else if(ai == 6 && (bi == 9 || bi == 3))
		{
			j = new Joint(first,second,
					anchors[ai][1],anchors[bi][0],
					angleLimits[bi][0],angleLimits[bi][1]);
		}
		else if((ai == 9 || ai == 3) && (bi == 10 || bi == 4))
		{
			j = new Joint(first,second,
					anchors[ai][1],anchors[bi][0],
					angleLimits[bi][0],angleLimits[bi][1]);
		}
		else if((ai == 10 || ai == 4) && (bi == 11 || bi == 5))
		{
			j = new Joint(first,second,
					anchors[ai][1],anchors[bi][0],
					angleLimits[bi][0],angleLimits[bi][1]);
		}
		else if(ai == 6 && bi == 12)
		{
			j = new Joint(first,second,
					anchors[ai][2],anchors[bi][0],
					angleLimits[bi][0],angleLimits[bi][1]);
		}
		else if(ai == 6 && bi == 0)
		{
			j = new Joint(first,second,
					anchors[ai][3],anchors[bi][0],
					angleLimits[bi][0],angleLimits[bi][1]);
		}
		else if((ai == 12 || ai == 0) && (bi == 13 || bi == 1))
		{
			j = new Joint(first,second,
					anchors[ai][1],anchors[bi][0],
					angleLimits[bi][0],angleLimits[bi][1]);
		}
		else if((ai == 13 || ai == 1) && (bi == 14 || bi == 2))
		{
			j = new Joint(first,second,
					anchors[ai][1],anchors[bi][0],
					angleLimits[bi][0],angleLimits[bi][1]);
		}
		return j;
	}

	/**
	 * Acts only when the state changes, because every step negates data in place and a second call
	 * with the same value would undo the first. The arrays are static, so all BodyPart instances are
	 * mirrored together.
	 */
	public static void setFlipped(boolean flipMe)
	{
		if(flipped != flipMe)
		{
			flipped = flipMe;

			// Shape points are negated in place, then computeBounds(true) rebuilds the shape's box
			// from the mirrored points.
			for(int i = 0; i < shapes.length; i++)
			{
				if(shapes[i] != null)
				{
					Vec2[] s = shapes[i].getPoints();
					for(int j = 0; j < s.length; j++)
					{
						s[j].x = -s[j].x;
					}
					shapes[i].computeBounds(true);
				}
			}

			// anchors and angleLimits share index i. Parts 6 and 8 have anchors but no limits, so
			// only their anchors are mirrored.
			for(int i = 0; i < anchors.length; i++)
			{
				if(anchors[i] != null)
				{
					Vec2[] s = anchors[i];
					for(int j = 0; j < s.length; j++)
					{
						s[j].x = -s[j].x;
					}
				}
				if(angleLimits[i] != null)
				{
					// A range {lo, hi} becomes {-hi, -lo}, so lo stays at or below hi. For
					// example, {-1098066, 1647099} becomes {-1647099, 1098066}.
					int d = angleLimits[i][0];
					angleLimits[i][0] = -angleLimits[i][1];
					angleLimits[i][1] = -d;
				}
			}

			for(int i = 0; i < frames.length; i++)
			{
				if(frames[i] != null)
				{
					for(int j = 0; j < frames[i].length; j++)
					{
						int[][] points = frames[i][j];
						// first entry holds the drawing command
						int cmd = points[0][0];
						// Commands 1 and 3 mirror only the first point after the command. Commands
						// 0, 2 and 4 mirror every point after it.
						if(cmd == 1 || cmd == 3)
						{
							points[1][0] = -points[1][0];
						}
						else if(cmd == 4
								|| cmd == 0 
								|| cmd == 2)
						{
							for(int k = 1; k < points.length; k++)
							{
								points[k][0] = -points[k][0];
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads one block per part in loadOrder, so the stream must hold the parts in exactly that
	 * order: frame paths, then shape points, then anchor points for each part. Angle limits and powers
	 * are fixed here, not read.
	 */
	public static void loadAssets(DataInputStream dis)
	{
		// Each call allocates everything fresh, so any earlier geometry, and any flip applied to
		// it, is dropped; flipped is set again at the end.
		frames = new int[15][][][];
		shapes = new Shape[15];
		Vec2[][] tempShapes = new Vec2[15][];
		anchors = new Vec2[15][];
		angleLimits = new int[15][];
		powers = new int[15];
		angleLimits[7] = new int[] {-1098066, 1098066};
		angleLimits[9] = new int[] {-1098066, 1647099};
		angleLimits[3] = new int[] {-1098066, 1647099};
		angleLimits[10] = new int[] {-1098066, 0};
		angleLimits[4] = new int[] {-1098066, 0};
		angleLimits[11] = new int[] {-549033, 470599};
		angleLimits[5] = new int[] {-549033, 470599};
        angleLimits[12] = new int[] {-549033, 2964778};
        angleLimits[0] = new int[] {-549033, 2964778};
        angleLimits[13] = new int[] {0, 2470648};
        angleLimits[1] = new int[] {0, 2470648};
        angleLimits[14] = new int[] {-823549, 1281789};
        angleLimits[2] = new int[] {-823549, 1281789};
		// A zero power makes the part deal no damage, because acceptContact requires powers[type] != 0.
		// Part 8 is never set, so it stays 0 as well.
		powers[2] = powers[14] = powers[5] = powers[11] = 0;
		powers[7] = 5;
		powers[6] = 3;
		powers[0] = powers[12] = 3;
		powers[1] = powers[13] = 2;
		powers[3] = powers[9] = 2;
		powers[4] = powers[10] = 1;
        for(int i = 0; i < loadOrder.length; i++)
        {
            byte part = loadOrder[i];
            // Three sections per part are read back to back, so a short or misordered stream
            // shifts every later part's data.
            frames[part] = Level.readPathData(dis);
            tempShapes[part] = Level.readPointsSection(dis);
			anchors[part] = Level.readPointsBlock(dis);
			// Called once per part and once at the end, 16 times in all.
			GameScreen.tick(1);
        }
		for(int i = 0; i < tempShapes.length; i++)
		{
			if(tempShapes[i] != null) shapes[i] = new Shape(tempShapes[i],true);
		}
		// The loaded data counts as already flipped, so setFlipped(true) does nothing and
		// setFlipped(false) mirrors it once.
		flipped = true;
		GameScreen.tick(1);
	}

	public static boolean isFlipped()
	{
		return flipped;
	}

	public BodyPart(Level parentLevel, Ragdoll owner, byte part, Vec2 origin)
	{
        level = parentLevel;
		ragdoll = owner;
		type = part;
		// shapes must already be loaded by loadAssets, and type must be in 0..14.
		init(level.physicsWorld,shapes[type],frictions[type],restitutions[type],densities[type],true);
		layer = 1;
		flashFrames = 0;
		attackCooldown = 0;
		if(type == 8) followsHead = 1;
		else followsHead = 0;
        Vec2 linkPoint = new Vec2();
		// offsetFromRoot reads ragdoll.parts, so this part's parent must already be in the array.
		// Ragdoll builds parts in loadOrder, where every parent comes before its children. The
		// root part 6 gets a zero offset and sits at origin.
		offsetFromRoot(linkPoint);
		linkPoint.add(origin);
		setPosition(linkPoint,0);
    }
	
	public final void tickCooldown()
	{
		// Stops at 0, which is the value acceptContact needs before it deals damage.
		if(attackCooldown > 0) attackCooldown--;
	}
	
	@Override
	protected final void onContact(Entity other, int[][] contacts, int normalX)
	{
		// 0x7f means no particles. acceptContact resets hitMode to it on each contact and sets another
		// mode only for impacts faster than 450.
		if(hitMode != 0x7f)
		{
			// The first contact point is converted to screen units, and the particles' x speed is
			// minus half of normalX.
			level.spawnParticles(Level.toScreen(contacts[0][0]),Level.toScreen(contacts[0][1]), -(normalX >> 1), 750, hitMode);
		}
	}

	public final void draw(GraphicsContext g)
	{
		clampTarget();
		// The part is drawn at its focus point and target heading, red while flashFrames is
		// positive and white otherwise.
		level.drawPath(g,frames[type],getFocus(),getTargetHeading(), flashFrames > 0 ? 0xffb02900 : 0xffffffff);
		if(flashFrames > 0) flashFrames--;
	}

	/**
	 * Reads six ints in the order writeState writes them: position x and y, heading, motion x and
	 * y, turn rate.
	 */
	public final void readState(DataInputStream dis)throws IOException
	{
		// Position goes in through assignPosition, and publish runs only after all six values are
		// set.
		scratchPoint.set(dis.readInt(),dis.readInt());
		assignPosition(scratchPoint);
		setHeading(dis.readInt());
		getMotion().set(dis.readInt(),dis.readInt());
		setTurnRate(dis.readInt());
		publish();
	}

	public final void writeState(DataOutputStream dos) throws IOException
	{
		// Each part writes 24 bytes.
		Vec2 pt = getPosition();
		dos.writeInt(pt.x);dos.writeInt(pt.y);
		dos.writeInt(getHeading());
		pt = getMotion();
		dos.writeInt(pt.x); dos.writeInt(pt.y);
		dos.writeInt(getTurnRate());
	}

	/**
	 * Walks up parentIndexes to the root, adding the parent's anchor rotated by the parent, then
	 * subtracting this part's anchor 0 rotated by this part. Every ancestor must already be in
	 * ragdoll.parts.
	 */
	public final void offsetFromRoot(Vec2 out)
	{
		if(parentIndexes[type] == -1) out.set(0,0);
		else
		{
			BodyPart parent = ragdoll.parts[parentIndexes[type]];
			// The parent's offset is finished before scratchPoint is set below, so the recursion's
			// own use of the shared scratchPoint does not clash with it.
			parent.offsetFromRoot(out);
			switch(type)
			{
			case 0:
				scratchPoint.set(anchors[parentIndexes[type]][3]);
				break;
			case 12:
				scratchPoint.set(anchors[parentIndexes[type]][2]);
				break;
			case 7:
				scratchPoint.set(anchors[parentIndexes[type]][0]);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
				scratchPoint.set(anchors[parentIndexes[type]][1]);
				break;
			default:
				scratchPoint.set(0,0);
			}
			// The anchor is rotated by the parent's current rotation, so the parent's heading must
			// be set first; applyPose sets headings in loadOrder.
			scratchPoint.transform(parent.getRotation());
			out.add(scratchPoint);
			switch(type)
			{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				// Subtracting this part's anchor 0 puts its own anchor on the parent's. Example
				// with no rotation: parent anchor (0, 10) and child anchor (0, -5) give an offset
				// of (0, 15) from the parent. Part 8 adds no parent anchor, only this term.
				scratchPoint.copyNegatedFrom(anchors[type][0]);
				break;
			default:
				scratchPoint.set(0,0);
				break;
			}
			scratchPoint.transform(getRotation());
			out.add(scratchPoint);
		}
	}

	@Override
	public final boolean canCollide(Entity other)
	{
		boolean result = true;
		// While the figure is posed (state 0 or 1), parts ignore every entity that is neither
		// vertex-based nor on layer 2.
		if(other.useVertices == false && other.layer != 2 && (ragdoll.state == 0 || ragdoll.state == 1)) result = false;
		else if(Ragdoll.paused && other.layer == 2 && ((LevelEntity)other).getKind() == 33) result = false;
		else if(layer == 1 && other.layer == 1)
		{
			BodyPart node = (BodyPart)other;
			// Between two body parts, only part 7 and parts 5 or 11 may link.
			result = (type == 7 && (node.type == 5 || node.type == 11)) || (node.type == 7 && (type == 5 || type == 11));
		}
		return result;
	}

	@Override
	protected final boolean acceptContact(Entity other, int normalX, int normalY)
	{
		hitMode = 0x7f;
		if(other.layer == 2 && level.isRunning())
		{
			// A layer-2 touch during play moves the figure to state 4, which from state 0 or 1
			// resets and kills every part.
			ragdoll.setState((byte) 4);
		}
		// Any part other than 8 that touches kind 40 puts that entity in state 4 once and marks
		// the ragdoll done.
		if(type != 8 && other.layer == 2 && ((LevelEntity)other).getKind() == 40)
		{
			if(((Monster)other).state != 4)
			{
				((Monster)other).state = 4;
				ragdoll.done = true;
			}
		}
		// The rest runs only in free physics, for layer-1 parts other than 8, against entities
		// that are not on layer 1.
		if(ragdoll.state == 4 && type != 8 && layer == 1 && other.layer != 1)
		{
			if(other.layer == 2)
			{
				byte kind = ((LevelEntity)other).getKind();
				if(kind == 37 || kind == 38 || kind == 39)
				{
					// Points are added unless the pickup is in state 6. Either way the contact is
					// rejected, and the damage and cooldown steps below are skipped.
					if(((Monster)other).state != 6)
					{
						// Only kinds 37 to 39 reach here, so the index runs from 0 to 2.
						ragdoll.pickupPoints += Ragdoll.pickupValues[kind-37];
						Vec2 spot = other.getPosition();
						int[] bounds = other.getBounds();
						level.addFloatText(Level.toScreen(spot.x),Level.toScreen(bounds[1]),Ragdoll.pickupValues[kind-37]);
					}
					return false;
				}
			}
			// relVel is the closing speed along the line between the two positions, positive when
			// they approach each other.
			scratchPoint.set(other.getPosition());
			scratchPoint.subtract(getPosition());
			scratchPoint.normalize();
			int relVel = getMotion().dot(scratchPoint) - other.getMotion().dot(scratchPoint);

			if(relVel > 450 && (other.layer == 3 || other.layer == 2))
			{
				// Mode 0 for layer 3 and for unlisted kinds, 1 for kinds 10 and 37 to 39, while 35
				// and 36 keep 0x7f and show no particles.
				byte mode = 0;
				if(other.layer == 2)
				{
					byte kind = ((LevelEntity)other).getKind();
					switch(kind)
					{
					case 10:
					case 37:
					case 38:
					case 39:
						mode = 1;
						break;
					case 35:
					case 36:
						mode = 0x7f;
						break;
					}
				}
				hitMode = mode;
			}
			if(relVel > 100 && attackCooldown == 0 && powers[type] != 0)
			{
				// draw shows the red tint while this is above zero and lowers it by one each draw,
				// so a hit shows for two draws.
				flashFrames = 2;
				// Layer-2 kinds not listed stay at 0 damage; any other layer uses 100.
				int typeDamage = 0;
				if(other.layer == 2)
				{
					byte kind = ((LevelEntity)other).getKind();
					switch(kind)
					{
					case 1:
					case 25:
					case 26:
					case 27:
					case 28:
						typeDamage = basicDamage;
						break;

					case 10:
						typeDamage = lineDamage;
						break;

					case 11:
						typeDamage = smallDamage;
						break;

					case 12:
					case 13:
						typeDamage = burstDamage;
						break;

					case 14:
					case 15:
					case 16:
						typeDamage = meleeDamage;
						break;

					case 17:
						typeDamage = specialDamage;
						break;

					case 18:
					case 19:
						typeDamage = heavyDamage;
						break;

					case 20:
					case 21:
						typeDamage = rangedDamage;
						break;

					case 29:
					case 30:
					case 31:
					case 32:
						typeDamage = areaDamage;
						break;

					case 33:
					case 35:
						typeDamage = pierceDamage;
						break;
					}
					if(kind == 35)
					{
						// Kind 35 deals no damage during the first 50 frames of the level.
						if(level.frameNumber < 50) typeDamage = 0;
					}
				}
				else typeDamage = 100;
				// relVel * 1000 >> 10 scales speed by about 0.98. For example, relVel 2000 gives
				// 1953, and with typeDamage 200 and power 3 the effect is 1953 * 200 * 3 / 100 =
				// 11718.
				int effect = ((relVel * 1000 >> 10) * typeDamage*powers[type]) / 100;
				if(other.layer == 2)
				{
					byte kind = ((LevelEntity)other).getKind();
					// A sound plays for a damaging hit, or for a zero-damage kind such as 35 early
					// in the level, and only while GameScreen.musicOn is set.
					if((effect > 0 || typeDamage == 0) && GameScreen.musicOn)
					{
						switch(kind)
						{
						case 1:
						case 25:
						case 26:
						case 27:
						case 28:
							SoundManager.playSound(9,1);
							break;
						case 3:
							SoundManager.playSound(2,1);
							break;
						case 10:
							SoundManager.playSound(10,1);
							break;
						case 14:
						case 15:
						case 16:
						case 17:
							SoundManager.playSound(5,1);
							break;
						case 18:
						case 19:
							SoundManager.playSound(3,1);
							break;
						case 22:
						case 23:
						case 24:
							SoundManager.playSound(6,1);
							break;
						}
					}
				}
				// The hit effect also needs a closing speed above 4000.
				if(effect > 0 || (other.layer == 2 && typeDamage == 0))
				{
					if(relVel > 4000)
					{
						level.startHitEffect(getPosition());
					}
				}
				if(effect > 0)
				{
					if(GameScreen.vibrationOn) Main.vibrate(50);
					// A damaging hit sets level.idleFrames back to 0, shows floating text with the
					// amount, and adds the amount to impactPoints.
					level.idleFrames = 0;
					Vec2 pos = getPosition();
					level.addFloatText(Level.toScreen(pos.x),Level.toScreen(pos.y),effect);
					ragdoll.impactPoints += effect;
					int heroIndex = level.heroIndex;
					boolean isHero = (heroIndex != -1 && level.entities[heroIndex] == other);
					// Layer 4 is also what releaseFromHead gives part 8.
					boolean isFixed = (other.layer == 4);
					// A head hit before launch counts an impact and shows banner 1, unless the
					// other entity is the hero or is on layer 4.
					if(type == 7 && !ragdoll.launched) 
					{
						if(!isHero && !isFixed)
						{
							ragdoll.impactCount++;
							level.showBanner((byte) 1);
						}
					}
					if(!isHero && !isFixed)
					{
						ragdoll.launched = true;
                    }
					// Hitting a layer-4 entity after frame 166 counts a tumble and shows banner 2.
					if(isFixed && level.frameNumber > 166)
					{
						level.showBanner((byte) 2);
						ragdoll.tumbleCount++;
					}
				}
			}
			// Set on every contact in state 4, whether or not damage was dealt. tickCooldown
			// counts it back down one step per call.
			attackCooldown = 30;
			boolean freeze = (other.layer == 2 && (((LevelEntity)other).getKind() == 35 ||((LevelEntity)other).getKind() == 36));
			// ticks restarts on each contact here, except for kinds 35 or 36 while Ragdoll.paused
			// is set.
			if(!freeze || !Ragdoll.paused) ragdoll.ticks = 0;
		}
		return true;
	}

	/**
	 * Only while followsHead is set: keeps this part fixed to part 7's anchor and moving with part
	 * 7's motion and turn rate.
	 */
	public final void alignToHead()
	{
		if(followsHead == 1)
		{
			setTurnRate(ragdoll.parts[7].getTurnRate());
			getMotion().set(ragdoll.parts[7].getMotion());
			scratchPoint.copyNegatedFrom(anchors[type][0]);
			scratchPoint.transform(ragdoll.parts[7].getRotation());
			scratchPoint.add(ragdoll.parts[7].getPosition());
			// Part 8's anchor 0 is pinned to part 7's position and turned with part 7's rotation,
			// and part 8 takes part 7's heading.
			assignPosition(scratchPoint);
			setHeading(ragdoll.parts[7].getHeading());
			publish();
		}
	}

	public final void releaseFromHead()
	{
		if(followsHead == 1)
		{
			followsHead = 0;
			// Part 8 moves to layer 4, which acceptContact treats as a fixed entity when the head
			// hits it; any other part goes to layer 0.
			if(type == 8) layer = 4;
			else layer = 0;
		}
	}
}
