/*
 * Runs small bytecode scripts that reload reads from the "/sc" resource. At most two run at once,
 * one per entry of activeSlots, and -1 marks a free slot. start claims a slot and calls
 * game.requestPause(). runScripts executes at most one opcode per active script on each call,
 * first waiting for the camera after opcode 1 or 2 and for any timed delay, and finish clears
 * running and calls game.requestRestart(). reload must run before start, because only reload fills
 * the slots with -1.
 */
package unnamed;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.DataInputStream;

public class ScriptRunner {

  public static ScriptRunner[] scripts;

  private byte passCount;

  private boolean running = false;

  private short pc = 0;

  /**
   * -1 means no wait; values under 100 are a delay in units of 100 ms, which runScripts turns into
   * a System.currentTimeMillis deadline.
   */
  long waitTicks = -1L;

  /**
   * Opcode run on the previous step; 1 and 2 make the next step wait for the camera.
   */
  int lastOpcode = -1;

  /**
   * Number of passes before the script ends; 0 repeats forever.
   */
  private byte passLimit;

  private byte[] code;

  public static Level game;

  public static short[] activeSlots;

  static {
    MainPanel.addClassToInit(ScriptRunner.class);
    activeSlots = new short[2];
  }

  private ScriptRunner(byte[] code) {
    this.code = code;
  }

  public static final void _initStatic() {
    activeSlots = new short[2];
  }

  /**
   * Slots are searched from the last one down; if both are taken, the call does nothing.
   */
  public static void start(int index) {
    for (int i = activeSlots.length; --i >= 0; ) {
      if (activeSlots[i] == -1) {
        ScriptRunner scriptRunner = scripts[index];
        scriptRunner.running = true;
        scriptRunner.pc = 0;
        scriptRunner.passCount = 0;
        scriptRunner.lastOpcode = -1;
        game.requestPause();
        activeSlots[i] = (short) index;
        return;
      }
    }
  }

  public static void setGame(Level level) {
    game = level;
  }

  /**
   * Stream layout: a short count, then for each script a pass-limit byte, one ignored byte, an
   * unsigned-short length and that many code bytes. Any exception ends loading, so later entries
   * stay null.
   */
  private static void load(DataInputStream din) {
    try {
      short scriptCount = din.readShort();
      scripts = new ScriptRunner[scriptCount];
      for (int i = 0; i < scriptCount; i++) {
        byte passLimit = din.readByte();
        din.skipBytes(1);
        byte[] scriptData = new byte[din.readUnsignedShort()];
        din.readFully(scriptData);
        ScriptRunner script = new ScriptRunner(scriptData);
        script.passLimit = passLimit;
        scripts[i] = script;
        GameScreen.tick(1);
      }
    } catch (Exception ex) {
    }
  }

  public static void finishAll() {
    for (int i = activeSlots.length; --i >= 0; ) {
      if (activeSlots[i] != -1 && scripts[activeSlots[i]].running) {
        scripts[activeSlots[i]].finish();
      }
    }
  }

  public static boolean anyRunning() {
    for (int i = activeSlots.length; --i >= 0; ) {
      if (activeSlots[i] != -1 && scripts[activeSlots[i]].running == true) {
        return true;
      }
    }
    return false;
  }

  public static ScriptRunner firstRunning() {
    for (int i = activeSlots.length; --i >= 0; ) {
      if (activeSlots[i] != -1 && scripts[activeSlots[i]].running == true) {
        return scripts[activeSlots[i]];
      }
    }
    return null;
  }

  /**
   * Slots whose script has stopped running are freed here before anything else.
   */
  public static void runScripts() {
    for (int i = activeSlots.length; --i >= 0; ) {
      ScriptRunner sr;
      if (activeSlots[i] != -1) {
        if (!ScriptRunner.scripts[activeSlots[i]].running) {
          activeSlots[i] = -1;
          continue;
        }
        sr = ScriptRunner.scripts[activeSlots[i]];
      } else {
        continue;
      }

      // Each of these holds the script without advancing pc: the camera still moving after opcode
      // 1 or 2, a deadline still ahead, mode 7, mode 8 heading to 7, or any other mode heading to
      // 8.
      if ((((sr.lastOpcode == 2)
              || (sr.lastOpcode == 1))
          && !(game.isCameraAtTarget()))
          || ((sr.waitTicks != -1) && (sr.waitTicks > System.currentTimeMillis()))
          || (game.mode == 7)
          || ((game.mode == 8) && (game.nextMode == 7))
          || ((game.mode != 8) && (game.nextMode == 8))) {
        continue;
      }
      if ((((sr.lastOpcode == 2))
              || ((sr.lastOpcode == 1)))
          && (game.isCameraAtTarget())) {
        // short waits are turned into a deadline in milliseconds first
        if (sr.waitTicks < 100L) {
          // Example: operand 5 becomes a deadline 500 ms after the camera arrives. Operand 0 was
          // turned into -1, which gives a deadline 100 ms in the past, so the next call proceeds
          // at once.
          sr.waitTicks *= 100L;
          sr.waitTicks += System.currentTimeMillis();
          continue;
        }
      }
      // At the end of the code, a nonzero passLimit counts passes and ends the script after
      // `passLimit` of them. passLimit 0 is never ended here. A script not ended starts its next
      // pass from the top.
      if (sr.pc >= sr.code.length - 1) {
        if (sr.passLimit != 0) {
          ++sr.passCount;
          if (sr.passCount >= sr.passLimit) {
            sr.finish();
            continue;
          }
        }
        sr.pc = 0;
      }
      byte op = sr.code[sr.pc++];
      switch (op) {
          //showMessage
        case 0:
          sr.waitTicks = sr.code[sr.pc++] & 0xFF;
          int textId = sr.code[sr.pc++] & 0xFF;
          int messageKind = sr.code[sr.pc++] & 0xFF;
          game.showTextMessage(textId, messageKind);
          sr.waitTicks = 0;
          break;
        case 1:
          sr.waitTicks = sr.code[sr.pc++] & 0xFF;
          int cellX = sr.code[sr.pc++] & 0xFF;
          int cellY = sr.code[sr.pc++] & 0xFF;
          // Operands are grid units: value * cellSize + cellHalf.
          int targetX = cellX * GameScreen.cellSize + GameScreen.cellHalf;
          int targetY = cellY * GameScreen.cellSize + GameScreen.cellHalf;
          game.setTargetPosition(targetX, targetY);
          break;
        case 2:
          sr.waitTicks = sr.code[sr.pc++] & 0xFF;
          // Each coordinate is the first operand byte shifted left by the second operand plus 16;
          // bytes 3 and 0 give 3 << 16 = 196608.
          int shiftedX = (sr.code[sr.pc++] & 0xFF) << (sr.code[sr.pc++] & 0xFF) + 16;
          int shiftedY = (sr.code[sr.pc++] & 0xFF) << (sr.code[sr.pc++] & 0xFF) + 16;
          game.setTargetPosition(shiftedX, shiftedY);
          break;
        case 3:
          sr.waitTicks = sr.code[sr.pc++] & 0xFF;
          int levelIntro = sr.code[sr.pc++] & 0xFF;
          game.showLevelIntro(levelIntro + 134);
          sr.waitTicks = 0L;
          break;
        case 4:
          sr.waitTicks = sr.code[sr.pc++] & 0xFF;
          game.paused = true;
          game.startPlay();
          break;
      }
      // A zero wait becomes -1, so the next call is not held by the deadline check.
      if (sr.waitTicks == 0) {
        sr.waitTicks = -1;
      }
      sr.lastOpcode = op;
    }
  }

  public static void reload() {
    try {
      final DataInputStream din = new DataInputStream(Main.loadResource("/sc"));
      load(din);
      din.close();
    } catch (Exception ex) {
    }
    for (int i = activeSlots.length; --i >= 0; ) {
      activeSlots[i] = -1;
    }
  }

  private void finish() {
    running = false;
    game.requestRestart();
  }

  public final boolean hasMoreCode() {
    // Uses the same last-byte bound as the end-of-code check in runScripts.
    return pc < code.length - 1;
  }
}
