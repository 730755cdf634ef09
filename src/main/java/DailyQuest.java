/**
 * Acts as an Actor with no frames that can't be targeted or used, and decides whether a quest has
 * succeeded or failed. reset copies the quest's condition values from data into goals, scaling the
 * two values that are compared with the frame count by frameDelay. update checks those values
 * against GameState's frame count, the player and three actor groups. Success needs the player
 * without flag 8192, at least one enabled success check and every enabled one to pass. Failure
 * needs the player to have flag 8192 or any one enabled failure check to pass. The result goes
 * into the static status, 1 or -1, before resolve is called.
 */
public final class DailyQuest extends Actor
{
  public static byte status;

  public final void reset()
  {
    // Allocates 37 goal slots. Only indices 14 to 35 are filled below: they take data 15 to 34 in
    // order, and goals 18 and 27 are set to 0.
    setStats(new short[37]);
    goals[14] = data[15];
    goals[15] = data[16];
    goals[16] = data[17];
    goals[17] = data[18];
    goals[18] = 0;
    goals[19] = data[19];
    // Scales by 60000 / frameDelay, so with frameDelay 50 a value of 2 becomes 2400. The short
    // cast holds results only up to 32767, which with frameDelay 50 means values up to 27.
    goals[20] = (short)(data[20] * 60000 / GameState.frameDelay);
    goals[21] = data[21];
    goals[22] = data[22];
    goals[23] = data[23];
    goals[24] = data[24];
    goals[25] = data[25];
    goals[26] = data[26];
    goals[27] = 0;
    goals[28] = data[27];
    // Same scaling for the frame-count value that failure compares with goals[28].
    goals[29] = (short)(data[28] * 60000 / GameState.frameDelay);
    goals[30] = data[29];
    goals[31] = data[30];
    goals[32] = data[31];
    goals[33] = data[32];
    goals[34] = data[33];
    goals[35] = data[34];
    setFlag(16);
  }

  public final void applyStateAnimation()
  {
  }

  public final byte[][] getFrames()
  {
    return null;
  }

  public final boolean canBeTargeted()
  {
    return false;
  }

  public final boolean canUse()
  {
    return false;
  }

  // Checks the success conditions first, then the failure ones; status becomes 1 or -1.
  public final boolean update()
  {
    status = 0;
    if (status != -1)
    {
      // met starts true and each enabled check can only clear it. A goal of -1 disables its check,
      // and when all four success goals are -1 nothing can succeed.
      boolean met = true;
      met &= (!GameState.player.hasFlag(8192));
      if ((goals[19] == -1) && (goals[21] == -1) && (goals[23] == -1) && (goals[25] == -1))
        met = false;
      if ((met) && (goals[19] != -1))
        met &= GameState.compare(GameState.frameCount, goals[19], goals[20]);
      Actor actor;
      int count;
      int index;
      if ((met) && (goals[21] != -1))
      {
        count = 0;
        // Counts live members of group A, meaning actors slots that are non-null and lack flag
        // 8192. Groups B and C are counted the same way below.
        for (index = 0; index < GameState.groupACount; index++)
          if (((actor = GameState.actors[GameState.groupAIndices[index]]) != null) && 
            (!actor.hasFlag(8192)))
            count++;
        met &= GameState.compare(count, goals[21], goals[22]);
      }
      if ((met) && (goals[23] != -1))
      {
        count = 0;
        for (index = 0; index < GameState.groupBCount; index++)
          if (((actor = GameState.actors[GameState.groupBIndices[index]]) != null) && 
            (!actor.hasFlag(8192)))
            count++;
        met &= GameState.compare(count, goals[23], goals[24]);
      }
      if ((met) && (goals[25] != -1))
      {
        count = 0;
        for (index = 0; index < GameState.groupCCount; index++)
          if (((actor = GameState.actors[GameState.groupCIndices[index]]) != null) && 
            (!actor.hasFlag(8192)))
            count++;
        met &= GameState.compare(count, goals[25], goals[26]);
      }
      if (met)
      {
        status = 1;
        resolve();
        return true;
      }
    }
    if (status != 1)
    {
      // met starts false and any one enabled check, or the player having flag 8192, sets it. Later
      // checks are skipped once it is true.
      boolean met = false;
      met |= GameState.player.hasFlag(8192);
      if ((!met) && (goals[28] != -1))
        met |= GameState.compare(GameState.frameCount, goals[28], goals[29]);
      Actor actor;
      int count;
      int index;
      if ((!met) && (goals[30] != -1))
      {
        count = 0;
        for (index = 0; index < GameState.groupACount; index++)
          if (((actor = GameState.actors[GameState.groupAIndices[index]]) != null) && 
            (!actor.hasFlag(8192)))
            count++;
        met |= GameState.compare(count, goals[30], goals[31]);
      }
      if ((!met) && (goals[32] != -1))
      {
        count = 0;
        for (index = 0; index < GameState.groupBCount; index++)
          if (((actor = GameState.actors[GameState.groupBIndices[index]]) != null) && 
            (!actor.hasFlag(8192)))
            count++;
        met |= GameState.compare(count, goals[32], goals[33]);
      }
      if ((!met) && (goals[34] != -1))
      {
        count = 0;
        for (index = 0; index < GameState.groupCCount; index++)
          if (((actor = GameState.actors[GameState.groupCIndices[index]]) != null) && 
            (!actor.hasFlag(8192)))
            count++;
        met |= GameState.compare(count, goals[34], goals[35]);
      }
      if (met)
      {
        // Failure sets status to -1, calls resolve and returns true. If neither branch matched,
        // update returns false with status left at 0.
        status = -1;
        resolve();
        return true;
      }
    }
    return false;
  }
}
