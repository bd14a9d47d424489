package unnamed;

import java.util.Vector;

/**
 * Fixed-point 2D physics world managing bodies, collision detection and resolution,
 * constraints and tethers.
 */
public final class PhysicsWorld
{
	// Scratch space
	private static Vec2 _normal = new Vec2();
	/**
	 * Shared scratch buffers. Their contents are valid only within one call, and collision code
	 * must not run on two threads at once.
	 */
	private static int[] _bestDepth = new int[1];
	private static int[][] _pointsA = new int[2][2];
	private static int[][] _pointsB = new int[2][2];
	private static int[] _segment = new int[2];
	/**
	 * These sizes cap the vertex count and the axis count per collision at 128.
	 */
	private static int[] _projections = new int[128];
	private static int[] _clipBuf = new int[2];
	private static int[] _tmpPoint = new int[2];
	private static int[] _matrix = new int[4];
	private static int[][] _normals = new int[128][2];
	private static int[] _depths = new int[128];
	private static int[][] _corners = new int[2][2];

	private Vec2 _gravity;
	private Vec2[] _linearImpulse;
	private int[] _angularImpulse;
	private Vec2 _tilePush;
	private int _tilePushCount;
	public byte[][] _map;
	public StaticBody[] _tileBodies;
	public BitGrid _dynamicGrid;
	public BitGrid _staticGrid;
	public Mover[] _items;
	public int _itemCount;
	public StaticBody[] _staticItems;
	public int _staticCount;
	public Joint[] _constraints;
	public int _constraintCount;
	public Tether[] _tethers;
	public int _tetherCount;
	private byte _state;
	private boolean _allocated;
	private long _linearSleepLimit;
	private int _angularSleepLimit;
	private int _sleepSteps;
	private boolean[][] _filter;
	private boolean[] _keepMoverAxes;
	private int _tileSize;
	private int _tileShift;
	private int[] _queryBuffer;
	private long[] _activeSlots;
	private int[] _cullBox;
	private Vector _removals;
	private int _constraintPasses;

	/** Collects contact candidate vertices within one unit of the minimum projection. Returns count written to out[]. */
	private static int findContactPoints(int nx, int ny, int penetration, Entity shape, int[][] out)
	{
		Mat2 m = shape.getRotation();
		int localNx = m.m[0][0] * nx + m.m[1][0] * ny >> 10;
		int localNy = nx * m.m[0][1] + ny * m.m[1][1] >> 10;
		Vec2[] localPts = shape.getShape().getPoints();
		int minDot = localPts[0].x * localNx + localPts[0].y * localNy >> 10;
		_projections[0] = minDot;

		int p;
		for (p = 1; p < localPts.length; p++)
		{
			_projections[p] = localPts[p].x * localNx + localPts[p].y * localNy >> 10;
			if (_projections[p] < minDot)
			{
				minDot = _projections[p];
			}
		}

		int tolerance = 1024;
		p = 0;
		int found = 0;

		for (int idx = 0; idx < localPts.length; idx++)
		{
			if (_projections[idx] < minDot + tolerance)
			{
				Vec2 pos = shape.getPosition();
				_tmpPoint[0] = pos.x + (int) ((long) localPts[idx].x * m.m[0][0] + (long) localPts[idx].y * m.m[0][1] >> 10);
				_tmpPoint[1] = pos.y + (int) ((long) localPts[idx].x * m.m[1][0] + (long) localPts[idx].y * m.m[1][1] >> 10);
				// A positive penetration moves the point along the shape's motion by
				// penetration/1024 of a step.
				if (penetration > 0)
				{
					Vec2 step = shape.getMotion();
					_tmpPoint[0] = (int) (_tmpPoint[0] + ((long) step.x * penetration >> 10));
					_tmpPoint[1] = (int) (_tmpPoint[1] + ((long) step.y * penetration >> 10));
				}

				int dot = (int) ((long) -localNy * _tmpPoint[0] + (long) _tmpPoint[1] * localNx >> 10);
				int minSlot;
				if (found < 2)
				{
					_clipBuf[found] = dot;
					out[found][0] = _tmpPoint[0];
					out[found][1] = _tmpPoint[1];
					++found;
					if (found > 1)
					{
						if (_clipBuf[1] > _clipBuf[0])
						{
							p = 1;
						} else
						{
							p = 0;
						}
					}
				} else
				{
					if (p != 0)
					{
						minSlot = 0;
					} else
					{
						minSlot = 1;
					}

					int maxSlot;
					if (p != 0)
					{
						maxSlot = 1;
					} else
					{
						maxSlot = 0;
					}

					if (dot < _clipBuf[minSlot])
					{
						_clipBuf[minSlot] = dot;
						out[minSlot][0] = _tmpPoint[0];
						out[minSlot][1] = _tmpPoint[1];
					} else if (dot > _clipBuf[maxSlot])
					{
						_clipBuf[maxSlot] = dot;
						out[maxSlot][0] = _tmpPoint[0];
						out[maxSlot][1] = _tmpPoint[1];
					}
				}
			}
		}

		return found;
	}

	/** Logs a physics error code to standard output. */
	public static void reportError(byte code)
	{
		System.out.println("Physics Error: " + code);
	}

	/** Accumulates a linear and angular impulse for the body in slot 0 or 1. */
	private void applyImpulse(Mover item, int jx, int jy, int rx, int ry, int slot)
	{
		int invMass = item.getInvMass();
		_linearImpulse[slot].x += (int) ((long) jx * invMass >> 30);
		_linearImpulse[slot].y += (int) ((long) jy * invMass >> 30);
		int invInertia = item.getInvInertia();
		_angularImpulse[slot] += (invInertia == 0) ? 0 : (int) ((((long) rx * jy - (long) ry * jx) >> 10) * invInertia >> 20);
	}

	/** Returns true if either entity is a moving body in the active set that is not stopped. */
	private boolean hasAwakeBody(Entity a, Entity b)
	{
		boolean result = false;
		if (a.useVertices)
		{
			Mover ma = (Mover) a;
			int slot = ma.slot;
			int block = slot >> 6;
			if (!ma.isStopped() && (_activeSlots[block] & (1L << (slot - (block << 6)))) != 0L)
			{
				result = true;
			}
		}

		if (!result && b.useVertices)
		{
			Mover mb = (Mover) b;
			int slot = mb.slot;
			int block = slot >> 6;
			if (!mb.isStopped() && (_activeSlots[block] & (1L << (slot - (block << 6)))) != 0L)
			{
				result = true;
			}
		}

		return result;
	}

	/** Tests two entities for overlap with the separating axis method and resolves the contact. */
	private boolean collideBodies(Entity a, Entity b, boolean[] mask, boolean keepAxesOfA)
	{
		// Tests a against b with separating axes in b's local frame. b's edge normals are used as
		// they are, and a's are turned by the relative rotation in _matrix. The winning normal is
		// turned back to world space at the end. The result is left in _normal and _bestDepth, and it
		// relies on the shared static scratch arrays, so this method must not run on two threads
		// or re-enter.
		_normal.clear();
		Vec2 normal = _normal;
		int[] overlapArray = _bestDepth;
		Vec2[] ptsA = a.getShape().getPoints();
		Vec2[] ptsB = b.getShape().getPoints();
		boolean overlapping;

		axes:
		{
			if (ptsA.length == 1 && ptsB.length == 1)
			{
				overlapping = false;
			} else
			{
				Mat2 matB = b.getRotation();
				Mat2 matA = a.getRotation();
				_matrix[0] = (int) ((long) matA.m[0][0] * matB.m[0][0] + (long) matA.m[0][1] * matB.m[0][1] >> 10);
				_matrix[1] = (int) ((long) matA.m[0][0] * matB.m[1][0] + (long) matA.m[0][1] * matB.m[1][1] >> 10);
				_matrix[2] = (int) ((long) matA.m[1][0] * matB.m[0][0] + (long) matA.m[1][1] * matB.m[0][1] >> 10);
				_matrix[3] = (int) ((long) matA.m[1][0] * matB.m[1][0] + (long) matA.m[1][1] * matB.m[1][1] >> 10);
				Vec2 posA = a.getPosition();
				Vec2 posB = b.getPosition();
				int dx = (int) (((long) (posA.x - posB.x) * matB.m[0][0] + (long) (posA.y - posB.y) * matB.m[1][0]) >> 10);
				int dy = (int) (((long) (posA.y - posB.y) * matB.m[1][1] + (long) (posA.x - posB.x) * matB.m[0][1]) >> 10);
				int axisCount = 0;
				int p1;
				int p2;
				if (ptsA.length > 1)
				{
					int pointCount = ptsA.length;
					if (pointCount == 2)
					{
						p1 = 1;
						p2 = 0;
					} else
					{
						p1 = 0;
						p2 = pointCount - 1;
					}

					while (p1 < pointCount)
					{
						_normals[axisCount][0] = ptsA[p2].y - ptsA[p1].y;
						_normals[axisCount][1] = ptsA[p1].x - ptsA[p2].x;
						int nx = (int) (((long) _normals[axisCount][0] * _matrix[0] + (long) _normals[axisCount][1] * _matrix[1]) >> 10);
						int ny = (int) (((long) _normals[axisCount][0] * _matrix[2] + (long) _normals[axisCount][1] * _matrix[3]) >> 10);
						_normals[axisCount][0] = nx;
						_normals[axisCount][1] = ny;
						if (!testAxis(ptsA, ptsB, dx, dy, _matrix, _normals[axisCount], _depths, axisCount))
						{
							overlapping = false;
							break axes;
						}

						// Axes of the first shape are only kept when keepAxesOfA is set
						axisCount = keepAxesOfA ? (axisCount + 1) : axisCount;
						p2 = p1++;
					}
				}

				if (ptsB.length > 1)
				{
					int pointCount = ptsB.length;
					if (pointCount == 2)
					{
						p1 = 1;
						p2 = 0;
					} else
					{
						p1 = 0;
						p2 = pointCount - 1;
					}

					while (p1 < pointCount)
					{
						// A false mask entry removes that edge of b from both the separation test
						// and the normal choice.
						if (mask == null || mask[p2])
						{
							_normals[axisCount][0] = ptsB[p2].y - ptsB[p1].y;
							_normals[axisCount][1] = ptsB[p1].x - ptsB[p2].x;
							if (!testAxis(ptsA, ptsB, dx, dy, _matrix, _normals[axisCount], _depths, axisCount))
							{
								overlapping = false;
								break axes;
							}

							++axisCount;
						}

						p2 = p1++;
					}
				}

				// A two-point shape gets only one edge from the loop above. The reversed normal is
				// added here so both sides of the segment are tested.
				if (ptsA.length == 2)
				{
					_normals[axisCount][0] = ptsA[0].y - ptsA[1].y;
					_normals[axisCount][1] = ptsA[1].x - ptsA[0].x;
					int nx = (int) (((long) _normals[axisCount][0] * _matrix[0] + (long) _normals[axisCount][1] * _matrix[1]) >> 10);
					int ny = (int) (((long) _normals[axisCount][0] * _matrix[2] + (long) _normals[axisCount][1] * _matrix[3]) >> 10);
					_normals[axisCount][0] = nx;
					_normals[axisCount][1] = ny;
					if (!testAxis(ptsA, ptsB, dx, dy, _matrix, _normals[axisCount], _depths, axisCount))
					{
						overlapping = false;
						break axes;
					}

					++axisCount;
				}

				if (ptsB.length == 2)
				{
					_normals[axisCount][0] = ptsB[0].y - ptsB[1].y;
					_normals[axisCount][1] = ptsB[1].x - ptsB[0].x;
					if (!testAxis(ptsA, ptsB, dx, dy, _matrix, _normals[axisCount], _depths, axisCount))
					{
						overlapping = false;
						break axes;
					}

					++axisCount;
				}

				int bestIdx = -1;
				int bestLen = 0;

				for (p1 = 0; p1 < axisCount; p1++)
				{
					int len = AngleMath.length(_normals[p1][0], _normals[p1][1]);
					// Converts raw overlaps to units of a 1024-long normal so axes of different
					// lengths compare fairly. For example, -2048 along a normal of length 2048
					// becomes -1024, one unit. The largest (least negative) value is the
					// shallowest penetration, and that axis becomes the contact normal.
					_depths[p1] = (int) (((long) _depths[p1] << 10) / len);
					if (bestIdx == -1 || _depths[p1] > overlapArray[0])
					{
						overlapArray[0] = _depths[p1];
						normal.x = _normals[p1][0];
						normal.y = _normals[p1][1];
						bestIdx = p1;
						bestLen = len;
					}
				}

				normal.normalizeTo(bestLen);
				normal.transform(matB);
				overlapping = true;
			}
		}

		boolean collided;
		if (!overlapping)
		{
			collided = false;
		} else
		{
			int depth = _bestDepth[0];
			boolean acceptA = a.acceptContact(b, _normal.x, _normal.y);
			boolean acceptB = b.acceptContact(a, -_normal.x, -_normal.y);
			if (!(acceptA && acceptB))
			{
				collided = false;
			} else
			{
				if (depth < 0)
				{
					long dx = _normal.x * -depth >> 10;
					long dy = _normal.y * -depth >> 10;
					boolean fromTiles = mask != null;
					long invMassA = a.getInvMass();
					long invMassB = b.getInvMass();
					long total = invMassA + invMassB;
					// Multiplying by 1034 and then shifting by 10 pushes about 1% past the
					// measured depth. The push is split by inverse mass; for example, with invMassA =
					// 1024 and invMassB = 3072, a moves by a quarter and b by three quarters in the
					// opposite direction.
					long pushX = dx * 1034L >> 10;
					long pushY = dy * 1034L >> 10;

					if (invMassA > 0L)
					{
						int dxa = (int) (pushX * invMassA / total);
						int dya = (int) (invMassA * pushY / total);
						// For tile contacts, a is not moved directly. The pushes are summed in
						// _tilePush and _tilePushCount so step can apply them once after every tile cell has
						// been tested.
						if (fromTiles)
						{
							_tilePush.x += dxa;
							_tilePush.y = dya + _tilePush.y;
							_tilePushCount++;
						} else
						{
							Mover ma = (Mover) a;
							Vec2 pos = ma.getPosition();
							pos.x += dxa;
							pos.y = dya + pos.y;
							ma.publish();
						}
					}

					if (invMassB > 0L)
					{
						int dxb = (int) (pushX * -invMassB / total);
						int dyb = (int) (pushY * -invMassB / total);
						Mover mb = (Mover) b;
						Vec2 pos = mb.getPosition();
						pos.x = dxb + pos.x;
						pos.y += dyb;
						mb.publish();
					}
				} else if (depth != 0 && b.getInvMass() == 0)
				{
					((Mover) a).moveBy(a.getMotion().scaled(depth - 10));
				}

				int[][] contactsA = new int[2][];
				int[][] contactsB = new int[2][];
				int aCount = findContactPoints(normal.x, normal.y, depth, a, _pointsA);
				int bCount = findContactPoints(-normal.x, -normal.y, depth, b, _pointsB);
				int numContacts;
				if (aCount == 1 && bCount == 1)
				{
					contactsA[0] = _pointsA[0];
					contactsB[0] = _pointsB[0];
					numContacts = 1;
				} else
				{
					// Sorts each contact pair along the tangent so index 0 has the smaller
					// projection. The overlap of the two sorted ranges then gives up to two
					// matching contact points. Ranges that do not overlap give no contact.
					int tangentX = -normal.y;
					int tangentY = normal.x;
					int projA0 = (int) ((long) _pointsA[0][0] * tangentX + (long) _pointsA[0][1] * tangentY >> 10);
					int projB0 = (int) ((long) _pointsB[0][0] * tangentX + (long) _pointsB[0][1] * tangentY >> 10);
					int projA1;
					if (aCount == 2)
					{
						projA1 = (int) ((long) _pointsA[1][0] * tangentX + (long) _pointsA[1][1] * tangentY >> 10);
						if (projA1 < projA0)
						{
							// XOR swap of both the projections and the stored points, so they stay
							// paired after sorting.
							projA0 ^= projA1;
							projA0 ^= projA1 ^= projA0;
							_pointsA[0][0] ^= _pointsA[1][0];
							_pointsA[0][0] ^= _pointsA[1][0] ^= _pointsA[0][0];
							_pointsA[0][1] ^= _pointsA[1][1];
							_pointsA[0][1] ^= _pointsA[1][1] ^= _pointsA[0][1];
						}
					} else
					{
						projA1 = projA0;
					}

					int projB1;
					if (bCount == 2)
					{
						projB1 = (int) ((long) tangentX * _pointsB[1][0] + (long) _pointsB[1][1] * tangentY >> 10);
						if (projB1 < projB0)
						{
							projB0 ^= projB1;
							projB0 ^= projB1 ^= projB0;
							_pointsB[0][0] ^= _pointsB[1][0];
							_pointsB[0][0] ^= _pointsB[1][0] ^= _pointsB[0][0];
							_pointsB[0][1] ^= _pointsB[1][1];
							_pointsB[0][1] ^= _pointsB[1][1] ^= _pointsB[0][1];
						}
					} else
					{
						projB1 = projB0;
					}

					if (projA0 <= projB1 && projB0 <= projA1)
					{
						if (projA0 == projB0)
						{
							contactsA[0] = _pointsA[0];
							contactsB[0] = _pointsB[0];
							numContacts = 1;
						} else if (projA0 > projB0)
						{
							contactsA[0] = _pointsA[0];
							contactsB[0] = closestPointOnSegment(_pointsA[0], _pointsB[0], _pointsB[1], _corners[0]);
							numContacts = 1;
						} else
						{
							contactsA[0] = closestPointOnSegment(_pointsB[0], _pointsA[0], _pointsA[1], _corners[0]);
							contactsB[0] = _pointsB[0];
							numContacts = 1;
						}

						if (projA1 != projA0 && projB1 != projB0)
						{
							if (projA1 <= projB1)
							{
								contactsA[1] = _pointsA[1];
								contactsB[1] = closestPointOnSegment(_pointsA[1], _pointsB[0], _pointsB[1], _corners[1]);
								++numContacts;
							} else
							{
								contactsA[1] = closestPointOnSegment(_pointsB[1], _pointsA[0], _pointsA[1], _corners[1]);
								contactsB[1] = _pointsB[1];
								++numContacts;
							}
						}
					} else
					{
						numContacts = 0;
					}
				}

				if (numContacts == 0)
				{
					collided = false;
				} else
				{
					// Two tile contact points are merged into their midpoint, so each tile adds
					// only one impulse.
					if (mask != null && numContacts == 2)
					{
						numContacts = 1;
						contactsA[0][0] = contactsA[0][0] + contactsA[1][0] >> 1;
						contactsA[0][1] = contactsA[0][1] + contactsA[1][1] >> 1;
						contactsB[0][0] = contactsB[0][0] + contactsB[1][0] >> 1;
						contactsB[0][1] = contactsB[0][1] + contactsB[1][1] >> 1;
					}

					// Impulses are collected per slot and applied after the loop. Every contact in
					// this pair therefore sees the same pre-collision velocities, and the contact
					// order does not matter.
					_linearImpulse[0].clear();
					_angularImpulse[0] = 0;
					_linearImpulse[1].clear();
					_angularImpulse[1] = 0;

					for (int c = 0; c < numContacts; c++)
					{
						int[] pa = contactsA[c];
						int[] pb = contactsB[c];
						Vec2 posA = a.getPosition();
						Vec2 posB = b.getPosition();
						int ax = posA.x;
						int ay = posA.y;
						int bx = posB.x;
						int by = posB.y;
						Vec2 motionA = a.getMotion();
						Vec2 motionB = b.getMotion();
						if (depth > 0)
						{
							ax = (int) (ax + ((long) motionA.x * depth >> 10));
							ay = (int) (ay + ((long) motionA.y * depth >> 10));
							if (motionB != Vec2.ZERO)
							{
								bx = (int) (bx + ((long) motionB.x * depth >> 10));
								by = (int) (by + ((long) motionB.y * depth >> 10));
							}
						}

						int rAx = pa[0] - ax;
						int rAy = pa[1] - ay;
						int rBx = pb[0] - bx;
						int rBy = pb[1] - by;
						int turnA = a.getTurnRate();
						int relVelX = motionA.x + (int) ((long) -rAy * turnA >> 20);
						int relVelY = (int) ((long) rAx * turnA >> 20) + motionA.y;
						if (motionB != Vec2.ZERO)
						{
							int turnB = b.getTurnRate();
							relVelX -= motionB.x + (int) ((long) -rBy * turnB >> 20);
							relVelY -= (int) ((long) rBx * turnB >> 20) + motionB.y;
						}

						if (relVelX != 0 || relVelY != 0)
						{
							int vn = (int) (((long) relVelX * normal.x + (long) relVelY * normal.y) >> 10);
							// Only contacts that are closing, with a normal velocity of zero or
							// less, receive an impulse. Separating contacts are left alone.
							if (vn <= 0)
							{
								int wA = a.getInvMass();
								int wB = b.getInvMass();
								int dA = a.getInvInertia();
								int dB = b.getInvInertia();
								long angularTerm = 0L;
								if (dA > 0)
								{
									int crossA = (int) ((long) rAx * normal.y - (long) rAy * normal.x >> 10);
									angularTerm += ((long) crossA * crossA >> 10) * dA >> 20;
								}

								if (dB > 0)
								{
									int crossB = (int) ((long) rBx * normal.y - (long) rBy * normal.x >> 10);
									angularTerm += ((long) crossB * crossB >> 10) * dB >> 20;
								}

								long massTerm = angularTerm + (wA + wB >> 10);
								if (massTerm == 0L)
								{
									reportError((byte) 7);
								}

								// The normal impulse is -vn times (1024 + the average of the two
								// getRestitution values), divided by the summed inverse masses plus the
								// angular terms. All values use 10 fractional bits.
								long normalImpulse = -(((long) vn * ((a.getRestitution() + b.getRestitution() >> 1) + 1024) << 10) / massTerm);
								int px = (int) (normal.x * normalImpulse >> 10);
								int py = (int) (normal.y * normalImpulse >> 10);
								short frictionA = a.getFriction();
								short frictionB = b.getFriction();
								int tanX;
								int tanY;
								int tanDot;
								// Friction is skipped for single-point shapes, and when the two
								// getFriction values sum to zero.
								if (a.getShape().getPoints().length != 1 && b.getShape().getPoints().length != 1 && frictionA + frictionB != 0)
								{
									tanX = -normal.y;
									tanY = normal.x;
									tanDot = (int) ((long) relVelY * tanY + (long) relVelX * tanX >> 10);
									// Points the tangent against the relative sliding velocity. A
									// zero tangential speed disables friction for this contact.
									if (tanDot == 0)
									{
										tanX = 0;
										tanY = 0;
									} else if (tanDot > 0)
									{
										tanX = -tanX;
										tanY = -tanY;
									}
								} else
								{
									tanDot = 0;
									tanX = 0;
									tanY = 0;
								}

								if (tanX != 0 || tanY != 0)
								{
									angularTerm = 0L;
									if (dA > 0)
									{
										int cross2A = (int) ((long) rAx * tanY - (long) rAy * tanX >> 10);
										angularTerm += ((long) cross2A * cross2A >> 10) * dA >> 20;
									}

									if (dB > 0)
									{
										int cross2B = (int) ((long) rBx * tanY - (long) rBy * tanX >> 10);
										angularTerm += ((long) cross2B * cross2B >> 10) * dB >> 20;
									}

									massTerm = angularTerm + (wA + wB >> 10);
									if (massTerm == 0L)
									{
										reportError((byte) 7);
									}

									if (tanDot < 0)
									{
										tanDot = -tanDot;
									}

									long frictionImpulse = ((long) tanDot << 20) / massTerm;
									int maxFriction = (int) (normalImpulse * (a.getFriction() + b.getFriction() >> 1) >> 10);
									// Limits friction to the normal impulse times the average
									// getFriction, with both compared as magnitudes.
									if ((frictionImpulse < 0L ? -frictionImpulse : frictionImpulse) >
											(maxFriction < 0 ? -maxFriction : maxFriction))
									{
										frictionImpulse = maxFriction;
									}

									py = (int) ((tanY * frictionImpulse >> 10) + py);
									px = (int) ((tanX * frictionImpulse >> 10) + px);
								}

								if (wA > 0)
								{
									applyImpulse((Mover) a, px, py, rAx, rAy, 0);
								}

								if (wB > 0)
								{
									applyImpulse((Mover) b, -px, -py, rBx, rBy, 1);
								}
							}
						}
					}

					// Only bodies with positive mass take the collected impulse. A body left
					// stopped after the change is reset.
					if (a.getMass() > 0)
					{
						Mover ma = (Mover) a;
						ma.getMotion().add(_linearImpulse[0]);
						ma.setTurnRate(ma.getTurnRate() + _angularImpulse[0]);
						if (ma.isStopped())
						{
							ma.resetState();
						}
					}

					if (b.getMass() > 0)
					{
						Mover mb = (Mover) b;
						mb.getMotion().add(_linearImpulse[1]);
						mb.setTurnRate(mb.getTurnRate() + _angularImpulse[1]);
						if (mb.isStopped())
						{
							mb.resetState();
						}
					}

					a.onContact(b, contactsA, _normal.x);
					// Each side gets its own contact points, and b receives the normal's x
					// reversed.
					b.onContact(a, contactsB, -_normal.x);
					collided = true;
				}
			}
		}
		return collided;
	}

	/** Projects both shapes onto an axis and records the overlap; returns false if the axis separates them. */
	private static boolean testAxis(Vec2[] shapeA, Vec2[] shapeB, long offsetX, long offsetY, int[] matrix, int[] basis, int[] overlaps, int axisIdx)
	{
		int minBMinusMaxA = 0;
		int halfA = 0;
		int maxBMinusMinA = 0;
		int centerA = 0;

		for (int k = 0; k < 2; k++)
		{
			int axisX;
			int axisY;
			Vec2[] shape;
			if (k == 0)
			{
				axisX = (int) (((long) basis[0] * matrix[0] + (long) basis[1] * matrix[2]) >> 10);
				axisY = (int) (((long) basis[0] * matrix[1] + (long) basis[1] * matrix[3]) >> 10);
				shape = shapeA;
			} else
			{
				axisX = basis[0];
				axisY = basis[1];
				shape = shapeB;
			}

			int minProj = (int) (((long) shape[0].x * axisX + (long) shape[0].y * axisY) >> 10);
			int pointCount = shape.length;
			int maxProj = minProj;

			for (int j = 1; j < pointCount; j++)
			{
				int proj = (int) (((long) shape[j].x * axisX + (long) shape[j].y * axisY) >> 10);
				if (proj < minProj)
				{
					minProj = proj;
				} else if (proj > maxProj)
				{
					maxProj = proj;
				}
			}

			if (k == 0)
			{
				int offsetProj = (int) (basis[0] * offsetX + basis[1] * offsetY >> 10);
				int lowA = minProj + offsetProj;
				int highA = offsetProj + maxProj;
				centerA = highA + lowA >> 1;
				halfA = highA - lowA >> 1;
			} else
			{
				minBMinusMaxA = minProj - halfA - centerA;
				maxBMinusMinA = maxProj + halfA - centerA;
			}
		}

		boolean overlapping;
		// The axis separates the shapes when either gap has the wrong sign. Otherwise the smaller
		// gap wins, and the stored overlap is always zero or negative. The basis is flipped so it
		// points the way a must move.
		if (minBMinusMaxA > 0 || maxBMinusMinA < 0)
		{
			overlapping = false;
		} else
		{
			overlapping = true;
			if ((minBMinusMaxA < 0 ? -minBMinusMaxA : minBMinusMaxA) < (maxBMinusMinA < 0 ? -maxBMinusMinA : maxBMinusMinA))
			{
				basis[0] = -basis[0];
				basis[1] = -basis[1];
				overlaps[axisIdx] = minBMinusMaxA;
			} else
			{
				overlaps[axisIdx] = -maxBMinusMinA;
			}
		}

		return overlapping;
	}

	/** Returns the point on segment start-end closest to the given point, written into out. */
	private static int[] closestPointOnSegment(int[] point, int[] start, int[] end, int[] out)
	{
		_segment[0] = end[0] - start[0];
		_segment[1] = end[1] - start[1];
		int t = (int) (((long) (point[0] - start[0]) * _segment[0] + (long) (point[1] - start[1]) * _segment[1])
				/ ((long) _segment[0] * _segment[0] + (long) _segment[1] * _segment[1] >> 10));
		if (t < 0)
		{
			t = 0;
		} else if (t > 1024)
		{
			t = 1024;
		}

		out[0] = (int) ((long) _segment[0] * t >> 10) + start[0];
		out[1] = (int) ((long) _segment[1] * t >> 10) + start[1];
		return out;
	}

	/** Collides two bodies with all edges enabled. */
	private boolean collide(Entity a, Entity b)
	{
		return collideBodies(a, b, null, true);
	}

	/** Releases all grid, list, and constraint memory and restores default parameters. */
	public final void reset()
	{
		_constraints = null;
		_tethers = null;
		_dynamicGrid = null;
		_staticGrid = null;
		_items = null;
		_staticItems = null;
		if (_removals != null)
		{
			_removals.removeAllElements();
			_removals = null;
		}

		_queryBuffer = null;
		_map = null;
		_tileBodies = null;
		_filter = null;
		_keepMoverAxes = null;
		_cullBox = null;
		System.gc();
		_state = 0;
		if (_state == 1)
		{
			reportError((byte) 9);
		} else if (_state == 3)
		{
			reportError((byte) 9);
		} else
		{
			_linearSleepLimit = 10404L;
			_angularSleepLimit = 164709;
			_sleepSteps = 40;
			_linearImpulse = new Vec2[] {new Vec2(), new Vec2()};
			_tilePush = new Vec2();
			_angularImpulse = new int[2];
			_gravity = new Vec2();
			_constraintPasses = 1;
			_allocated = false;
		}
	}

	/** Sets up the collision grids and body arrays. */
	public final void allocate(int width, int height)
	{
		if (_state != 0)
		{
			reportError((byte) 8);
		}

		// Both grids and both body arrays hold 64 entries. _queryBuffer holds a count followed by
		// slots 0..63.
		_dynamicGrid = new BitGrid(15, width, height, 64);
		_staticGrid = new BitGrid(15, width, height, 64);
		_items = new Mover[64];
		_itemCount = 0;
		_staticItems = new StaticBody[64];
		_staticCount = 0;
		_queryBuffer = new int[65];

		for (int i = 1; i <= 64; i++)
		{
			_queryBuffer[i] = i - 1;
		}

		// Two 64-bit words give the active-slot bitset 128 bits.
		_activeSlots = new long[2];
		_removals = new Vector();
		_constraints = new Joint[32];
		_constraintCount = 0;
		_tethers = new Tether[32];
		_tetherCount = 0;
		_allocated = true;
	}

	/** Appends a constraint to the active constraint array. */
	public final void addConstraint(Joint c)
	{
		if (!_allocated)
		{
			reportError((byte) 3);
		}

		if (_constraintCount == _constraints.length)
		{
			reportError((byte) 12);
		}

		_constraints[_constraintCount++] = c;
	}

	/** Queues a body for removal on the next step. */
	public final void addPendingBody(Entity body)
	{
		if (!_allocated)
		{
			reportError((byte) 3);
		} else if (_state == 0 || _state == 1)
		{
			// Bodies are queued here and taken out at the start of the next step, before any
			// collision runs.
			_removals.addElement(body);
		}
	}

	/** Inserts a body into the dynamic or static set, unless it is queued for removal. */
	public final synchronized void registerBody(Entity body, boolean dynamic)
	{
		if (!_allocated)
		{
			reportError((byte) 3);
		} else if (_state == 0 || _state == 1)
		{
			int size = _removals.size();

			for (int i = 0; i < size; i++)
			{
				// A body still waiting in the removal queue is refused, because the next step
				// would remove it again.
				if (body == _removals.elementAt(i))
				{
					reportError((byte) 14);
					return;
				}
			}

			// The body's slot field must equal its array index, because grid bits and the active
			// bitset are keyed by slot. The grid is updated only in state 0.
			if (dynamic && _items != null)
			{
				_items[_itemCount] = (Mover) body;
				_items[_itemCount].slot = _itemCount;
				if (_state == 0)
				{
					_dynamicGrid.setBox(_itemCount, body.getBounds());
				}

				++_itemCount;
			}

			if (!dynamic && _staticItems != null)
			{
				_staticItems[_staticCount] = (StaticBody) body;
				_staticItems[_staticCount].slot = _staticCount;
				if (_state == 0)
				{
					_staticGrid.setBox(_staticCount, body.getBounds());
				}

				++_staticCount;
			}
		}
	}

	/** Registers a tether with the simulation world. */
	public final void addTether(Tether tether)
	{
		if (!_allocated)
		{
			reportError((byte) 3);
		}

		if (_tetherCount == _tethers.length)
		{
			reportError((byte) 12);
		}

		_tethers[_tetherCount++] = tether;
	}

	/** Sets the gravity vector applied during simulation. */
	public final void addGravity(Vec2 g)
	{
		_gravity.set(g);
	}

	/** Filters the simulation to bodies in the supplied box. */
	public final void setCullBox(int[] box)
	{
		_cullBox = box;
	}

	/** Installs a tile map of static bodies with per-edge filters and per-tile flags. */
	public final void setTileMap(byte[][] map, StaticBody[] tileBodies, boolean[][] filter, boolean[] keepMoverAxes)
	{
		int i = 0;
		_tileSize = 32768;
		if (map != null)
		{
			_map = map;
			if (tileBodies == null || filter == null || keepMoverAxes == null)
			{
				reportError((byte) 5);
			}

			_tileBodies = tileBodies;

			for (i = 0; i < map.length; i++)
			{
				for (int j = 0; j < map[0].length; j++)
				{
					// Every tile value must be a valid index into tileBodies; -1 passes this
					// check because it is negative.
					if (_map[i][j] >= _tileBodies.length)
					{
						reportError((byte) 10);
					}
				}
			}

			_filter = filter;
			if (_tileBodies.length != _filter.length)
			{
				reportError((byte) 10);
			}

			for (i = 0; i < _tileBodies.length; i++)
			{
				if (_filter[i] != null && _tileBodies[i].getShape().getPoints().length != _filter[i].length)
				{
					reportError((byte) 10);
				}

				// A missing edge filter means every edge of that tile body takes part in
				// collisions.
				if (_filter[i] == null)
				{
					_filter[i] = new boolean[_tileBodies[i].getShape().getPoints().length];

					for (int j = 0; j < _filter[i].length; j++)
					{
						_filter[i][j] = true;
					}
				}

			}

			_keepMoverAxes = keepMoverAxes;
			if (_keepMoverAxes.length != _tileBodies.length)
			{
				reportError((byte) 10);
			}
		}

		// Use a shift instead of a division when the tile size is a power of two
		i = 0;
		// Finds the number of trailing zero bits. For 32768 this gives _tileShift = 15, so cell
		// lookups use a shift. A tile size that is not a power of two leaves _tileShift at 0, and
		// division is used instead.
		int thisTile = _tileSize;

		while ((thisTile & 1) == 0)
		{
			thisTile >>= 1;
			++i;
		}

		_tileShift = 0;
		if (thisTile == 1)
		{
			_tileShift = i;
		}

	}

	/** Runs the constraint pass twice per step. */
	public final void setDoubleStep()
	{
		_constraintPasses = 2;
	}

	/** Removes a specific constraint from the world. */
	public final void removeConstraint(Joint c)
	{
		// Removal swaps in the last entry, so constraint order is not kept.
		for (int i = 0; i < _constraintCount; i++)
		{
			if (_constraints[i] == c)
			{
				--_constraintCount;
				if (i != _constraintCount)
				{
					_constraints[i] = _constraints[_constraintCount];
				}

				_constraints[_constraintCount] = null;
				break;
			}
		}
	}

	/** Removes a specific tether from the world. */
	public final void removeTether(Tether tether)
	{
		// Removal swaps in the last entry, so tether order is not kept.
		for (int i = 0; i < _tetherCount; i++)
		{
			if (_tethers[i] == tether)
			{
				--_tetherCount;
				if (i != _tetherCount)
				{
					_tethers[i] = _tethers[_tetherCount];
				}

				_tethers[_tetherCount] = null;
				break;
			}
		}
	}

	/** Clears all registered constraints. */
	public final void clearConstraints()
	{
		for (int i = 0; i < _constraintCount; i++)
		{
			_constraints[i] = null;
		}

		_constraintCount = 0;
	}

	/** Clears all registered tethers. */
	public final void clearTethers()
	{
		for (int i = 0; i < _tetherCount; i++)
		{
			_tethers[i] = null;
		}

		_tetherCount = 0;
	}

	/** Removes every body and clears the spatial grids. */
	public final void clearBodies()
	{
		for (int i = 0; i < _itemCount; i++)
		{
			_items[i] = null;
		}

		_itemCount = 0;
		_dynamicGrid.clear();

		for (int i = 0; i < _staticCount; i++)
		{
			_staticItems[i] = null;
		}

		_staticCount = 0;
		_staticGrid.clear();
	}

	/** Advances the simulation by one step. */
	public final void step()
	{
		if (!_allocated)
		{
			reportError((byte) 3);
		} else
		{
			int i;
			if (_state == 0 || _state == 1)
			{
				i = _removals.size();

				for (int removalIdx = 0; removalIdx < i; removalIdx++)
				{
					Object body = _removals.elementAt(removalIdx);
					boolean found = false;

					for (int idx = 0; idx < _itemCount; idx++)
					{
						if (_items[idx] == body)
						{
							found = true;
							if (_state == 0)
							{
								_dynamicGrid.clearBox(idx, _items[idx].getBounds());
							}

							// Swap-remove: the last body moves into the freed slot. The grid is
							// keyed by slot, so the moved body's bits are cleared at its old slot
							// and set at its new one, and its slot field is updated.
							--_itemCount;
							if (idx != _itemCount)
							{
								if (_state == 0)
								{
									_dynamicGrid.clearBox(_itemCount, _items[_itemCount].getBounds());
								}

								_items[idx] = _items[_itemCount];
								if (_state == 0)
								{
									_dynamicGrid.setBox(idx, _items[idx].getBounds());
								}

								_items[idx].slot = idx;
							}

							_items[_itemCount] = null;
							break;
						}
					}

					if (!found)
					{
						for (int slot = 0; slot < _staticCount; slot++)
						{
							if (_staticItems[slot] == body)
							{
								if (_state == 0)
								{
									_staticGrid.clearBox(slot, _staticItems[slot].getBounds());
								}

								// Same swap-remove as the dynamic list, applied to static bodies.
								--_staticCount;
								if (slot != _staticCount)
								{
									if (_state == 0)
									{
										_staticGrid.clearBox(_staticCount, _staticItems[_staticCount].getBounds());
									}

									_staticItems[slot] = _staticItems[_staticCount];
									if (_state == 0)
									{
										_staticGrid.setBox(slot, _staticItems[slot].getBounds());
									}

									_staticItems[slot].slot = slot;
								}

								_staticItems[_staticCount] = null;
								break;
							}
						}
					}
				}

				_removals.removeAllElements();
			}

			if (_state == 0)
			{
				int[] candidates;
				// Without a cull box, _queryBuffer lists slots 0..n-1 after a count in element 0.
				// With a cull box, the grid query supplies the list in the same count-first form.
				if (_cullBox != null)
				{
					candidates = _dynamicGrid.queryBitsAll(_itemCount, new int[][] {_cullBox});
				} else
				{
					candidates = _queryBuffer;
					_queryBuffer[0] = _itemCount;
				}

				for (int j = 0; j < _activeSlots.length; j++)
				{
					_activeSlots[j] = 0L;
				}

				for (i = 1; i <= candidates[0]; i++)
				{
					int slot = candidates[i];
					int block = slot >> 6;
					_activeSlots[block] |= 1L << slot - (block << 6);
				}

				for (i = 0; i < _tetherCount; i++)
				{
					if (hasAwakeBody(_tethers[i].first, _tethers[i].second))
					{
						_tethers[i].solve();
					}
				}

				// Gravity and integration run for every awake candidate before any collision, so
				// all pairs are tested at the new positions.
				for (i = 1; i <= candidates[0]; i++)
				{
					Mover mover = _items[candidates[i]];
					if (!mover.isStopped())
					{
						mover.addPending(_gravity);
						mover.step();
					}
				}

				for (i = 1; i <= candidates[0]; i++)
				{
					Mover mover = _items[candidates[i]];
					if (_state == 0)
					{
						int[] neighbours = _dynamicGrid.queryBits(mover.slot, _itemCount, mover.getBounds());

						for (int j = 1; j <= neighbours[0]; j++)
						{
							Mover other = _items[neighbours[j]];
							// A pair is skipped only when both bodies are stopped.
							if ((!mover.isStopped() || !other.isStopped()) && AngleMath.overlaps(mover.getBounds(), other.getBounds()) &&
								mover.canCollide(other) && other.canCollide(mover))
							{
								collide(mover, other);
							}
						}

						if (!mover.isStopped())
						{
							int[] nearby = _staticGrid.queryBits(-1, _staticCount, mover.getBounds());

							for (int j = 1; j <= nearby[0]; j++)
							{
								StaticBody staticBody = _staticItems[nearby[j]];
								if (AngleMath.overlaps(mover.getBounds(), staticBody.getBounds()) && mover.canCollide(staticBody) &&
									staticBody.canCollide(mover))
								{
									collide(mover, staticBody);
								}
							}
						}
					}

					if (_map != null && !mover.isStopped())
					{
						_tilePush.clear();
						_tilePushCount = 0;
						int[] bounds = mover.getBounds();
						int minX;
						// Bounds corners may come in either order, so the min and max are taken on
						// each axis. Cells are clamped to the map, so a body outside it is tested
						// against the edge tiles.
						if (bounds[0] < bounds[2])
						{
							minX = bounds[0];
						} else
						{
							minX = bounds[2];
						}

						int minY;
						if (bounds[1] < bounds[3])
						{
							minY = bounds[1];
						} else
						{
							minY = bounds[3];
						}

						int maxX;
						if (bounds[0] > bounds[2])
						{
							maxX = bounds[0];
						} else
						{
							maxX = bounds[2];
						}

						int maxY;
						if (bounds[1] > bounds[3])
						{
							maxY = bounds[1];
						} else
						{
							maxY = bounds[3];
						}

						int cellMinX;
						int cellMinY;
						int cellMaxX;
						int cellMaxY;
						if (_tileShift != 0)
						{
							cellMinX = minX >> _tileShift;
							cellMinY = minY >> _tileShift;
							cellMaxX = maxX >> _tileShift;
							cellMaxY = maxY >> _tileShift;
						} else
						{
							cellMinX = minX / _tileSize;
							cellMinY = minY / _tileSize;
							cellMaxX = maxX / _tileSize;
							cellMaxY = maxY / _tileSize;
						}

						if (cellMinX < 0)
						{
							cellMinX = 0;
						} else if (cellMinX >= _map.length)
						{
							cellMinX = _map.length - 1;
						}

						if (cellMinY < 0)
						{
							cellMinY = 0;
						} else if (cellMinY >= _map[0].length)
						{
							cellMinY = _map[0].length - 1;
						}

						if (cellMaxX < 0)
						{
							cellMaxX = 0;
						} else if (cellMaxX >= _map.length)
						{
							cellMaxX = _map.length - 1;
						}

						if (cellMaxY < 0)
						{
							cellMaxY = 0;
						} else if (cellMaxY >= _map[0].length)
						{
							cellMaxY = _map[0].length - 1;
						}

						while (cellMinX <= cellMaxX)
						{
							for (int j = cellMinY; j <= cellMaxY; j++)
							{
								// A map value of -1 marks an empty cell. Any other value indexes
								// _tileBodies, _filter and _keepMoverAxes.
								if (_map[cellMinX][j] != -1)
								{
									StaticBody staticBody = _tileBodies[_map[cellMinX][j]];
									if (mover.canCollide(staticBody) && staticBody.canCollide(mover))
									{
										// Tile bodies are shared, so place them at the cell centre before testing
										Vec2 pos = staticBody.getPosition();
										if (_tileShift != 0)
										{
											pos.x = (cellMinX << _tileShift) + (_tileSize >> 1);
											pos.y = (j << _tileShift) + (_tileSize >> 1);
										} else
										{
											pos.x = _tileSize * cellMinX + (_tileSize >> 1);
											pos.y = _tileSize * j + (_tileSize >> 1);
										}

										// Passing _keepMoverAxes as keepAxesOfA keeps or drops the mover's
										// own edges as contact normals for that tile type.
										collideBodies(mover, staticBody, _filter[_map[cellMinX][j]], _keepMoverAxes[_map[cellMinX][j]]);
									}
								}
							}

							++cellMinX;
						}

						if (_tilePushCount != 0)
						{
							_tilePush.set(_tilePush.x / _tilePushCount, _tilePush.y / _tilePushCount);
							mover.moveBy(_tilePush);
						}
					}
				}

				// Constraints are solved after all collisions, _constraintPasses times per step.
				for (i = 0; i < _constraintPasses; i++)
				{
					for (int c = 0; c < _constraintCount; c++)
					{
						if (hasAwakeBody(_constraints[c].first, _constraints[c].second))
						{
							_constraints[c].solve();
						}
					}
				}
			}

		}
	}

	/** Returns the number of slow steps after which a body stops. */
	public final int getSleepSteps()
	{
		return _sleepSteps;
	}

	/** Returns the linear sleep limit. */
	public final long getLinearSleepLimit()
	{
		return _linearSleepLimit;
	}

	/** Returns the angular sleep limit. */
	public final int getAngularSleepLimit()
	{
		return _angularSleepLimit;
	}

	/** Returns the current world state byte. */
	public final byte getState()
	{
		return _state;
	}

	/** Returns the current simulation cull box. */
	public final int[] getCullBox()
	{
		return _cullBox;
	}
}
