package unnamed;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Placeable piece whose phase drives its behaviour: 0 until spawnAt, 1 free, 2 and 3 held at
 * lastPos, 5 held after a reset while fixed.
 */
public class DummyPiece extends Mover implements LevelEntity {

	private Level level;
	public byte kind;		// item enumeration of this dummy piece
	public byte phase;		// state/phase of this dummy piece (whether it's inert,"active", etc.)
	private int group;	// group index given at construction
	public Vec2 lastPos;		// last position assigned to this entity
	public int spawnHeading;		// heading assigned at spawn
	
	public Joint attachedJoint;
	public Tether attachedBody;

	private boolean justHit;
	private boolean visible;
	private boolean fixed;
	
	// member variables of "item kind" attributes
	public static int[][][][] frames;				// draw paths
	public static Shape[] shapes;						// collision shapes
	public static Vec2[][] anchors;					// additional draw points
	public static Mover hitter;
	public static Vec2 impulse;
	public static int hitCooldown;
	public static Vec2 scratchPoint;
	public static Vec2 pushOffset;
	public static int[] frictions;				// friction, 10-bit
	public static int[] restitutions;			// restitution, 10-bit
	public static int[] densities;				// mass per unit of outline, 10-bit
	
	// class initializer
	static {
		MainPanel.addClassToInit(DummyPiece.class);
		_initStatic();
	}

	public static final void _initStatic() {
		impulse = new Vec2();
		scratchPoint = new Vec2();
		pushOffset = new Vec2();

		// Indexed by kind; only the kinds loadSprites reads are non-zero. Every one of them,
		// 35 and 36 included, needs a density above 0 to have mass.
		frictions = new int[] {
				0, 1024, 0, 1024, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 1024, 1024, 1024,
				1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024,
				1024, 1024, 1024, 0, 0, 1024, 1024, 0, 0, 0,
				0};
		restitutions = new int[] {
				0, 768, 0, 768, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 768, 768, 768,
				768, 768, 768, 768, 768, 768, 768, 768, 768, 768,
				768, 768, 768, 0, 0, 768, 768, 0, 0, 0,
				0};
		densities = new int[] {
				0, 128, 0, 128, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 128, 128, 128,
				128, 128, 128, 128, 128, 128, 128, 128, 128, 128,
				128, 128, 128, 0, 0, 128, 128, 0, 0, 0,
				0};
	}
	
	// creates a new DummyPiece of the specified kind
	// level - parent level
	// kind - DummyPiece kind
	public DummyPiece(Level level, byte kind, int group) {
		super();

		this.level = level;

		this.kind = kind;
		this.phase = 0;
		this.group = group;
	}
	
	// loads draw point and collision bounds for all dummy pieces
	// dis - stream from where to read data
	public static void loadSprites(DataInputStream dis) {

		// Slots are indexed by kind. Only the kinds read below get frames and shapes; the rest
		// stay null.
		frames = new int[41][][][];
		shapes = new Shape[41];
		Vec2[][] points = new Vec2[41][];

		anchors = new Vec2[41][];

        // Read order must match the stream layout exactly, each kind as path data then points.
        frames[17] = Level.readPathData(dis);
        points[17] = Level.readPointsSection(dis);
		GameScreen.tick(1);
				
		frames[3] = Level.readPathData(dis);
		points[3] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[18] = Level.readPathData(dis);
		points[18] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[19] = Level.readPathData(dis);
		points[19] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[20] = Level.readPathData(dis);
		points[20] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[21] = Level.readPathData(dis);
		points[21] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[22] = Level.readPathData(dis);
		points[22] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[23] = Level.readPathData(dis);
		points[23] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[24] = Level.readPathData(dis);
		points[24] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[1] = Level.readPathData(dis);
		points[1] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[25] = Level.readPathData(dis);
		points[25] = Level.readPointsSection(dis);
		GameScreen.tick(1);

		frames[26] = Level.readPathData(dis);
		points[26] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[27] = Level.readPathData(dis);
		points[27] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[28] = Level.readPathData(dis);
		points[28] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[29] = Level.readPathData(dis);
		points[29] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[30] = Level.readPathData(dis);
		points[30] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[31] = Level.readPathData(dis);
		points[31] = Level.readPointsSection(dis);
		GameScreen.tick(1);

		frames[32] = Level.readPathData(dis);
		points[32] = Level.readPointsSection(dis);
		GameScreen.tick(1);
		
		frames[35] = Level.readPathData(dis);
		points[35] = Level.readPointsSection(dis);
		// Kinds 35 and 36 carry an extra block of draw points after their points.
		anchors[35] = Level.readPointsBlock(dis);
		GameScreen.tick(1);
			
		frames[36] = Level.readPathData(dis);
		points[36] = Level.readPointsSection(dis);
		anchors[36] = Level.readPointsBlock(dis);
		GameScreen.tick(1);

        // instantiate Shape instances
        for (int i = 0; i < points.length; i++) {
            if (points[i] != null) {
                shapes[i] = new Shape(points[i], true);
            }
        }

        GameScreen.tick(1);
	}
	
	// updates this dummy piece for one tick
	@Override
	public final void update() {
		
		// Phase 3 lasts while acceptContact keeps setting justHit; one tick without a contact drops it
		// back to 2.
		if (this.phase == 3) {
			if (!justHit) { this.phase = 2; }
			else { this.justHit = false; }
		}
		
		// Held phases are pinned back to lastPos with no motion each tick. Heading returns to the
		// spawn heading only when nothing is attached.
		if (this.phase == 2 || this.phase == 3 || this.phase == 5) {
			this.getMotion().set(0, 0);
			this.assignPosition(this.lastPos);
			
			if (this.attachedJoint == null && this.attachedBody == null) { this.setHeading(this.spawnHeading); }
			this.snapTarget();
			this.publish();
			
			// The selected entity is reset; others are marked idle.
			if (level.selectedIndex != -1 && level.entities[level.selectedIndex] == this) { this.resetState(); }
			else { this.markIdle(); }
		}

		// A kind 35 piece in phase 1 gets a push, rotated with the piece, for the first 50 frames
		// and emits particles.
		if (this.kind == 35 && this.phase == 1 && this.level.frameNumber < 50) {
			scratchPoint.set(-500*1024, 0);
			scratchPoint.transform(this.getRotation());
			pushOffset.set(0, 10*1024);
			this.applyImpulse(scratchPoint, pushOffset);

			// create particles at the mouth point
			Vec2 blowerMouth = DummyPiece.anchors[36][3];
			scratchPoint.set(blowerMouth);
			scratchPoint.transform(this.getRotation());
			scratchPoint.add(this.level.pivotA.getPosition());

			scratchPoint.x = Level.toScreen(scratchPoint.x);
			scratchPoint.y = Level.toScreen(scratchPoint.y);
			this.level.spawnParticles(scratchPoint.x, scratchPoint.y, 0, 0, (byte)2);
		}
	}
	
	// draws this dummy piece
	// g - the Graphics instance with which to draw
	@Override
	public final void draw(GraphicsContext g) {

        this.clampTarget();
        this.level.drawPath(g, DummyPiece.frames[this.kind], this.getFocus(), this.getTargetHeading(), 0xFFFFFFFF);
	}
	
	// loads the state of this dummy piece from the supplied stream
	// dis - stream from which to load state
	@Override
	public final void readState(DataInputStream dis) throws IOException {
		// Field order mirrors writeState(): x, y, heading, visible, fixed. spawnAt sets visible
		// to true, so the saved flag is read afterwards to win.
		this.spawnAt(new Vec2(dis.readInt(), dis.readInt()), dis.readInt());
		
		this.visible = dis.readBoolean();
		this.fixed = dis.readBoolean();
	}
	
	// saves the state of this dummy piece to the supplied stream
	@Override
	public final void writeState(DataOutputStream dos) throws IOException {
		// Saves lastPos, not the current physics position.
		Vec2 pos = this.lastPos;
		dos.writeInt(pos.x);
		dos.writeInt(pos.y);
		dos.writeInt(this.getHeading());
		
		dos.writeBoolean(this.visible);
		dos.writeBoolean(this.fixed);
	}

	// called on contact with another entity
	// other - the other entity
	@Override
	protected final void onContact(Entity other, int[][] contacts, int normalX) {
		// The cast assumes any layer-2 entity is a LevelEntity.
		if ((this.kind == 35 || this.kind == 36) &&
				((other.layer == 2 && ((LevelEntity)other).getKind() != 33) || other.layer == 3)) {
			Ragdoll.paused = false;
		}
		
		if (hitter != null) {
			DummyPiece.hitter.getMotion().add(DummyPiece.impulse);
		}
	}
	
	// performs spawn operations for the specified world position/heading
	// pos - new dummy piece position
	// heading - new orientation
	@Override
	public final void spawnAt(Vec2 pos, int heading) {
		
		this.phase = 2;
		// Kinds 35 and 36 are static and start killed.
		boolean dynamic = (kind != 35 && kind != 36);
		
		this.init(this.level.physicsWorld, DummyPiece.shapes[kind], this.frictions[kind], this.restitutions[kind], this.densities[kind], dynamic);
		this.layer = 2;
		
		this.setPosition(pos, heading);
		this.lastPos = new Vec2(pos);

		this.spawnHeading = heading;
		
		this.justHit = true;
		this.visible = true;

		if (this.kind == 35 || this.kind == 36) {
			this.kill();
		}
	}
	
	@Override
	public final void setVisible(boolean visible) { this.visible = visible; }
	
	// tests whether this dummy piece can link to the supplied entity
	@Override
	public final boolean canCollide(Entity target) {

		boolean b1 = (this.kind == 35 && target.layer == 2 && ((LevelEntity)target).getKind() == 36);
		boolean b2 = (this.kind == 36 && target.layer == 2 && ((LevelEntity)target).getKind() == 35);
		
		// Kinds 35 and 36 never link with each other; everything else may link.
		return !(b1 || b2);
	}
	
	// handles a contact with the given entity; returns false while the piece is in phase 3
	// other - the other entity
	@Override
	protected final boolean acceptContact(Entity other, int normalX, int normalY) {

		this.justHit = true;
		hitter = null;
		// A contact moves phase 2 to 3, and phase 3 returns false, so held pieces never respond.
		if (this.phase == 2) { this.phase = 3; }
		if (this.phase == 3) { return false; }

		boolean robotBody = this.kind == 3;
		// Only a kind 3 piece in phase 1 that hits a layer-1 body with vertices, and only while
		// hitCooldown is 0, records a hitter and a scaled copy of its own motion.
		if (DummyPiece.hitCooldown == 0 && robotBody &&
			this.phase == 1 && other.useVertices && other.layer == 1) {

			DummyPiece.hitCooldown = 277;
			DummyPiece.hitter = (Mover)other;
			DummyPiece.impulse.set(this.getMotion());
			DummyPiece.impulse.scale(3*1024);
		}

		return true;
	}
	
	// allows this entity to respond to a reset, if it has a resettable proprerty
	@Override
	public final void reset() {
		this.moveTo(this.lastPos);
		this.setTurnRate(0);
		this.getMotion().set(0, 0);
		
		// Fixed pieces go to held phase 5; others become free again.
		if (fixed) { this.phase = 5; }
		else { this.phase = 1; this.resetState(); }
	}
	
	@Override
	public final void activate() {
		this.phase = 1;
		this.getMotion().y = 1024;
		this.resetState();
	}
	
	// releases all resources owned by this entity
	@Override
	public final void cleanup() {
		// Phase 0 means never spawned, so there is nothing to remove. Nulling the fields keeps a
		// second call from removing them twice.
		if (this.phase != 0) {
			this.deactivate();
			if (this.attachedJoint != null) {
				this.level.physicsWorld.removeConstraint(this.attachedJoint);
				this.attachedJoint = null;
			}
			if (this.attachedBody != null) {
				this.level.physicsWorld.removeTether(this.attachedBody);
				this.attachedBody = null;
			}
		}
	}
	
	@Override
	public final boolean isVisible() { return this.visible; }
	@Override
	public final void markAttack() { this.fixed = true; }
	
	// retrieves the level-specific kind of this action item
	@Override
	public final byte getKind() { return this.kind; }
	
	@Override
	public final byte getPhase() { return this.phase; }
	
	// marks this action as finished (phase 3)
	@Override
	public final void markFinished() { this.phase = 3; }
	
	// retrieves the group index of this dummy piece
	@Override
	public final int getGroup() { return this.group; }
	
	@Override
	public final void moveStep() { this.level.moveEntityTo(this.lastPos, this.getShape().getBounds(), this); }
}
