/*
 * Runs inside the game's class loader through GameHarness.call: ARG carries a space-separated
 * command, whole-string commands are matched first, and then the first word chooses an action with
 * up to three integer arguments. Reading commands return int arrays in a fixed order that the
 * tests index, setters return null, and an unknown command throws. The map, follow and move
 * commands reload level data into static TileMap and GameState fields, so they replace what the
 * running level holds.
 */
import java.util.concurrent.Callable;

// Loaded through the running game's class loader: reads (and for a test's setup, sets) the game's state.
public final class Probe implements Callable {
    /**
     * Set by GameHarness.call just before each call and read once when it starts.
     */
    public static Object ARG;

    /**
     * Resets the sprite count, the sprite array and loadedFlags so that loadMap reads level 0 from
     * map.bin again instead of reusing the previous load.
     */
    static TileMap level0() {
        GameState.spriteCount = 2;
        TileMap.sprites = new SpriteSheet[2];
        TileMap.loadedFlags = null;
        TileMap map = new TileMap();
        map.loadMap(0, "map.bin");
        return map;
    }

    public Object call() {
        String what = (String) ARG;
        if (what.equals("menu")) {
            return new int[] { GameState.currentState, MenuScreen.mode, MenuScreen.selected, GameState.showDialog ? 1 : 0,
                    SplashScreen.rateMode ? 1 : 0, MenuScreen.messageShown ? 1 : 0, GameState.confirmPending ? 1 : 0 };
        }
        if (what.equals("message")) {
            return MenuScreen.message;
        }
        if (what.equals("pages")) {
            return new int[] { GameState.pageLines == null ? 0 : GameState.pageLines.length };
        }
        if (what.equals("play")) {
            PlayerUnit p = GameState.player;
            Actor pet = p.mount;
            int enemies = 0;
            for (int i = 0; i < GameState.enemyCount; ++i) {
                // Counts only enemies carrying flag 16, those currently shown.
                enemies += GameState.actors[GameState.enemyIds[i]].hasFlag(16) ? 1 : 0;
            }
            // The pet counts only if it is alive and still sits in the actor table under its own
            // id, vals[1].
            return new int[] { GameState.currentState, p.fields[8], p.fields[9], p.fields[3], p.fields[7], p.fields[16],
                    GameState.viewBounds[0], GameState.viewBounds[1], pet != null && pet.isAlive() && GameState.actors[pet.vals[1]] == pet ? 1 : 0,
                    enemies, GameState.tileMap.pixelWidth, GameState.tileMap.pixelHeight, GameState.levelIndex };
        }
        if (what.equals("calm")) {
            for (int i = 0; i < GameState.enemyCount; ++i) {
                GameState.actors[GameState.enemyIds[i]].clearFlag(8);
            }
            return null;
        }
        if (what.equals("map")) {
            TileMap map = level0();
            // Collects layer-2 and layer-1 tiles and blocked tests, including a point 3 pixels
            // into tile column 12 and the hero's start (56, 168), plus the count of loaded sprite
            // sheets; slots 9 and 10 are filled from level 1 below.
            int[] facts = { map.tileCols, map.pixelWidth, map.pixelHeight, map.getTile((byte) 2, 12 * 16, 5 * 16), map.getTile((byte) 2, 48, 160),
                    map.getTile((byte) 1, 48, 160), map.isBlocked(12 * 16 + 3, 80) ? 1 : 0, map.isBlocked(56, 168) ? 1 : 0,
                    (TileMap.sprites[0] != null ? 1 : 0) + (TileMap.sprites[1] != null ? 1 : 0), 0, 0 };
            map.loadMap(1, "map.bin");
            facts[9] = map.tileCols;
            facts[10] = map.pixelHeight;
            return facts;
        }
        if (what.equals("follow")) {
            // a map one screen wide that scrolls with the player: the screen's corner (wall) and the next tile (floor)
            TileMap map = level0();
            map.mapPixelWidth = 128;
            // followPlayer is static, so it is switched off again after the render; pixels (2, 2)
            // and (20, 20) are then read.
            TileMap.followPlayer = true;
            TileMap.screenWidth = 128;
            TileMap.screenHeight = 160;
            javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(128, 160);
            map.updateWindow(0, 0, true);
            map.render(screen.getGraphics(), 0, 0);
            TileMap.followPlayer = false;
            int[] rgb = new int[2];
            screen.getRGB(rgb, 0, 1, 2, 2, 1, 1);
            screen.getRGB(rgb, 1, 1, 20, 20, 1, 1);
            return new int[] { rgb[0] & 0xffffff, rgb[1] & 0xffffff };
        }
        if (what.equals("move")) {
            GameState.tileMap = level0();
            Actor a = new StaticEntity();
            a.setValues(new short[20]);
            // Each move is followed by the position, x in attr[8] and y in attr[9], so a test sees
            // how far the move got and whether it reported success.
            a.moveTo((short) 18, (short) 168);
            int[] r = new int[9];
            r[0] = a.move(0, 3, 3) ? 1 : 0;
            r[1] = a.attr[8];
            r[2] = a.move(1, 3, 3) ? 1 : 0;
            r[3] = a.attr[8];
            r[4] = a.move(6, 6, 3) ? 1 : 0;
            r[5] = a.attr[8];
            r[6] = a.attr[9];
            // 12 * 16 - 1 = 191, one pixel short of tile column 12.
            a.moveTo((short) (12 * 16 - 1), (short) 100);
            r[7] = a.move(1, 2, 2) ? 1 : 0;
            r[8] = a.attr[8];
            return r;
        }
        // For "place 2 14 0", n = 2, v = 14 and w[3] = "0"; the actor is looked up by n before any
        // word command is dispatched.
        String[] w = what.split(" ");
        int n = w.length > 1 ? Integer.parseInt(w[1]) : 0;
        int v = w.length > 2 ? Integer.parseInt(w[2]) : 0;
        Actor a = GameState.findActor(n);
        PlayerUnit p = GameState.player;
        if (w[0].equals("actor")) {
            return new int[] { a.stats[2], a.attr[3], a.hasFlag(8192) ? 1 : 0, a.attr[8], a.attr[9] };
        }
        if (w[0].equals("flow")) {
            Actor zone = GameState.findActor(6);
            // The id of the active zone comes from params[1], or -1 when none is active.
            return new int[] { GameState.activeSpell == null ? -1 : GameState.activeSpell.params[1], GameState.arena == null ? 0 : 1,
                    GameState.eventBattle ? 1 : 0, zone.hasFlag(8192) ? 1 : 0, GameState.currentState, GameState.levelIndex };
        }
        if (w[0].equals("saved")) {
            int[] r = new int[4];
            String[] names = { "RMS_Role_XK", "RMS_Level_XK", "RMS_Public_XK" };
            for (int i = 0; i < 3; ++i) {
                r[i] = SaveSlots.hasRecord(names[i], 1) ? 1 : 0;
            }
            if (r[1] == 1) {
                // levelIndex is cleared to -1 first, so r[3] shows the value loaded and not one
                // left over.
                GameState.levelIndex = -1;
                SaveSlots.loadRecord("RMS_Level_XK", 1);
                r[3] = GameState.levelIndex;
            }
            return r;
        }
        if (w[0].equals("records")) {
            // each record written to slot 2 and read back, then the slot cleared
            p.exp = 11;
            p.playTime = 77;
            p.statValues[2] = 50;
            SaveSlots.saveRecord("RMS_Role_XK", 2);
            SaveSlots.loadRecord("RMS_Role_XK", 2);
            // The copy read back lands in roleSlots[1]; got[0] checks that it is a separate
            // object, and the rest compares its values with those just written.
            PlayerUnit r = SaveSlots.roleSlots[1];
            int[] got = { r != p ? 1 : 0, r.exp, r.playTime, r.statValues[2], r.fields[8] - p.fields[8], r.stats[1] - p.stats[1],
                    r.mount.level, r.mount.vals[6], 0, 0, 0, 0, 0, 0, 0 };
            GameState.levelIndex = 1;
            // The values saved here are zeroed before loading, so reading back 1 and 42 proves
            // they came from the record.
            GameState.levelData[5] = 42;
            SaveSlots.saveRecord("RMS_Level_XK", 2);
            GameState.levelIndex = 0;
            GameState.levelData[5] = 0;
            SaveSlots.loadRecord("RMS_Level_XK", 2);
            got[8] = GameState.levelIndex;
            got[9] = GameState.levelData[5];
            GameState.publicFlag = true;
            p.energy = 9;
            SaveSlots.saveRecord("RMS_Public_XK", 1);
            GameState.publicFlag = false;
            SaveSlots.loadRecord("RMS_Public_XK", 1);
            got[10] = GameState.publicFlag ? SaveSlots.publicValue : -1;
            // Records the result of saving under an unknown name.
            got[14] = SaveSlots.saveRecord("RMS_Unknown_XK", 1) ? 1 : 0;
            SaveSlots.clearSlot(2);
            got[11] = SaveSlots.roleSlots[1] == null ? 1 : 0;
            got[12] = SaveSlots.hasRecord("RMS_Role_XK", 2) || SaveSlots.hasRecord("RMS_Level_XK", 2) ? 1 : 0;
            got[13] = SaveSlots.hasRecord("RMS_Role_XK", 1) ? 1 : 0;
            return got;
        }
        if (w[0].equals("label")) {
            return SaveSlots.slotLabels[0];
        }
        if (w[0].equals("flags")) {
            return new int[] { a.hasFlag(8) ? 1 : 0, a.hasFlag(16) ? 1 : 0, a.hasFlag(8192) ? 1 : 0 };
        }
        if (w[0].equals("hero")) {
            short[] s = p.statValues;
            Soldier pet = p.mount;
            return new int[] { s[2], s[4], s[0], p.exp, p.expToNext, p.fields[3], s[6], s[3], p.playTime, System.identityHashCode(p),
                    pet == null ? 0 : pet.level, p.pets.size(), pet != null && GameState.actors[pet.vals[1]] == pet && pet.hasFlag(16) ? 1 : 0 };
        }
        if (w[0].equals("place")) {
            a.moveTo((short) (p.fields[8] + v), (short) (p.fields[9] + Integer.parseInt(w[3])));
        } else if (w[0].equals("hp")) {
            // Both the HP and the HP shown are set, so the displayed value does not lag behind.
            a.stats[2] = a.hpShown = (short) v;
        } else if (w[0].equals("mp")) {
            // Unlike most commands, mp takes its value from n, the second word.
            p.statValues[4] = (short) n;
        } else if (w[0].equals("goto")) {
            p.moveTo((short) n, (short) v);
        } else if (w[0].equals("kill")) {
            a.activate();
            a.takeHit(p, 9999);
        } else if (w[0].equals("playtime")) {
            p.playTime = n;
        } else if (w[0].equals("time")) {
            GameState.frameCount = n;
        } else if (w[0].equals("steps")) {
            p.exp = n;
        } else if (w[0].equals("story")) {
            GameState.storyVars[31] = (short) n;
        } else if (w[0].equals("state")) {
            a.setState((short) v);
        } else if (w[0].equals("events")) {
            // Counts queued HUD events by type, so types must lie from 0 to 13.
            int[] count = new int[14];
            for (int i = 0; i < GameState.hudEvents.size(); ++i) {
                count[((HudEvent) GameState.hudEvents.elementAt(i)).type]++;
            }
            return count;
        } else if (w[0].equals("strike")) {
            // Actor n hits the hero for v damage, and takeHit's result is returned boxed.
            return Boolean.valueOf(p.takeHit(a, v));
        } else {
            throw new IllegalArgumentException(what);
        }
        return null;
    }
}
