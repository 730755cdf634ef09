/*
 * Keeps the per-frame key state as bit flags. Key events are queued with push into a small ring
 * buffer. Each update takes one entry, or the current step of a script queued with queueScript,
 * and from it sets the held flags, the flags newly pressed this frame and a double-press flag.
 * isHeld and the isPressed queries read what the last update left, so update has to run once per
 * frame before them. keyToFlag and softKeyToFlag turn script key numbers and device key codes into
 * the same flags.
 */
import java.util.Vector;

public final class KeyInput
{
  private static int heldKeys;
  private static int pressedKeys;
  private static int doublePressedKeys;
  private static int lastPressedKeys;
  private static int framesSincePress;
  public static int idleKeys;
  /**
   * Ring buffer of six slots. One slot always stays empty so that head == tail can mean empty,
   * which gives a capacity of five.
   */
  private static int[] keyQueue = new int[6];
  private static int queueTail;
  private static int queueHead;
  private static Vector scriptSteps = new Vector();
  public static boolean scriptActive;

  public static final void reset()
  {
    heldKeys = 0;
    pressedKeys = 0;
    doublePressedKeys = 0;
    lastPressedKeys = 0;
    framesSincePress = 0;
    idleKeys = 0;
    for (int i = 0; i < 6; i++)
      keyQueue[i] = 0;
    queueHead = 0;
    queueTail = 0;
  }

  public static final boolean push(int keys)
  {
    // The buffer is full when advancing the tail would reach the head. The keys are then dropped
    // and push returns false.
    if ((queueTail + 1) % 6 == queueHead)
      return false;
    keyQueue[queueTail] = keys;
    queueTail = (queueTail + 1) % 6;
    return true;
  }

  public static final int pop()
  {
    // With nothing queued, the frame uses idleKeys as its key state.
    if (queueTail == queueHead)
      return idleKeys;
    int keys = keyQueue[queueHead];
    queueHead = (queueHead + 1) % 6;
    return keys;
  }

  public static final int keyToFlag(int key)
  {
    switch (key)
    {
    case 0:
      return 16;
    case 1:
      return 32;
    case 2:
      return 1;
    case 3:
      return 128;
    case 4:
      return 4;
    case 5:
      return 262144;
    case 6:
      return 8;
    case 7:
      return 2048;
    case 8:
      return 2;
    case 9:
      return 8192;
    case 10:
      return 16384;
    case 11:
      return 32768;
    }
    // An unknown script key number gives -1, which as a mask has every bit set.
    return -1;
  }

  // Each step is four entries: key, mode, frames left, repeats.
  public static final void queueScript(int[] steps)
  {
    // Values are stored as strings and appended after any steps already queued. update only reads
    // the first four entries, which make up the current step.
    scriptActive = true;
    for (int i = 0; i < steps.length; i++)
      scriptSteps.addElement(String.valueOf(steps[i]));
  }

  // Advances the key state by one frame, from the scripted steps or the input queue.
  public static final void update()
  {
    if (scriptActive)
    {
      if (scriptSteps.size() == 0)
      {
        // Once the script runs out, input comes from the queue again. In state 8, the state is
        // also set again to itself.
        scriptActive = false;
        if (GameState.currentState == 8)
          GameState.setState(GameState.currentState);
        return;
      }
      int framesLeft = Integer.parseInt((String)scriptSteps.elementAt(2));
      int mode = Integer.parseInt((String)scriptSteps.elementAt(1));
      int repeats = Integer.parseInt((String)scriptSteps.elementAt(3));
      int flag = keyToFlag(Integer.parseInt((String)scriptSteps.elementAt(0)));
      int keys = flag;
      // Mode 2 drops the flag from heldKeys first, so the step reports a fresh press on every
      // frame, not only on the first.
      if (mode == 2)
        heldKeys &= ~flag;
      // A step with 0 frames left releases its key. Trace for flag F with 2 frames and 1 repeat:
      // frames 1 and 2 hold F (frames left 2 to 1 to 0), frame 3 resets all key state and drops
      // repeats to 0, and frame 4 releases F and removes the step. A negative frame count keeps
      // the step forever.
      if (framesLeft == 0)
      {
        keys &= ~flag;
        if (repeats > 0)
        {
          reset();
          repeats--;
          scriptSteps.removeElementAt(3);
          scriptSteps.insertElementAt(String.valueOf(repeats), 3);
          // Returning here skips the press bookkeeping below, including the framesSincePress
          // count.
          return;
        }
        scriptSteps.removeElementAt(3);
        scriptSteps.removeElementAt(2);
        scriptSteps.removeElementAt(1);
        scriptSteps.removeElementAt(0);
      }
      else if (framesLeft > 0)
      {
        framesLeft--;
        scriptSteps.removeElementAt(2);
        scriptSteps.insertElementAt(String.valueOf(framesLeft), 2);
      }
      // pressedKeys holds the flags that are set this frame but were not set last frame.
      pressedKeys = ~heldKeys & keys;
      heldKeys = keys;
    }
    else
    {
      int keys = pop();
      pressedKeys = ~heldKeys & keys;
      heldKeys = keys;
    }
    framesSincePress += 1;
    if (pressedKeys != 0)
    {
      // The same press again within fewer than 4 frames counts as a double press. Clearing
      // lastPressedKeys makes a third press start a new pair.
      if ((lastPressedKeys != 0) && (framesSincePress < 4) && (lastPressedKeys == pressedKeys))
      {
        doublePressedKeys = pressedKeys;
        lastPressedKeys = 0;
        return;
      }
      framesSincePress = 0;
      doublePressedKeys = 0;
      lastPressedKeys = pressedKeys;
    }
    else if (doublePressedKeys != 0)
    {
      // A double press lasts only until the next frame without a press.
      doublePressedKeys = 0;
    }
  }

  public static final boolean isHeld(int mask)
  {
    if ((heldKeys & mask) != 0)
      return true;
    return false;
  }

  public static final boolean isPressed()
  {
    if (pressedKeys != 0)
      return true;
    return false;
  }

  public static final boolean isPressedMask(int mask)
  {
    // A zero mask asks whether nothing at all was pressed this frame.
    if ((mask == 0) && (pressedKeys == 0))
      return true;
    if ((pressedKeys & mask) != 0)
      return true;
    return false;
  }

  public static final int softKeyToFlag(int keyCode)
  {
    // Codes 48 to 57, 42 and 35 are the MIDP number, star and pound key codes. Codes 50, 56, 52
    // and 54 share their flags with 1, 2, 3 and 4, and unknown codes give 0.
    switch (keyCode)
    {
    case -1:
      return 524288;
    case 1:
    case 50:
      return 1;
    case 2:
    case 56:
      return 2;
    case 3:
    case 52:
      return 4;
    case 4:
    case 54:
      return 8;
    case 5:
    case 53:
      return 262144;
    case 6:
      return 65536;
    case 7:
      return 131072;
    case 35:
      return 32768;
    case 42:
      return 16384;
    case 48:
      return 16;
    case 49:
      return 32;
    case 51:
      return 128;
    case 55:
      return 2048;
    case 57:
      return 8192;
    }
    return 0;
  }
}
