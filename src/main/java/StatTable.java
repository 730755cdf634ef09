// The growth table: per class (the heroes' roles, then the enemies' classes) and stat, the four
// coefficients of value = L*L*L*a/100 + L*L*b/100 + L*c/100 + d/100 at level L.
// Stats: 1 max HP, 3 max MP, 4 attack, 5 defence, 6 critical chance, 7 speed,
// 9 and 10 attack and defence bonus in %, 11 experience (to the next level for a hero, given for an enemy).
public final class StatTable {
    public static final short[][][] growth = {
        { { 0, 0, 0, 0 }, { 0, 0, 1000, 10000 }, { 0, 0, 0, 0 }, { 0, 0, 500, 5000 }, { 0, 0, 300, 2500 }, { 0, 0, 100, 300 },
          { 0, 0, 0, 1000 }, { 0, 0, 0, 400 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 1000, 0, 2000 } },
        { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 200, 1200 }, { 0, 0, 100, 200 },
          { 0, 0, 0, 500 }, { 0, 0, 0, 200 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 500, 1000 } },
        { { 0, 0, 0, 0 }, { 0, 0, 0, -4000 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
          { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } }
    };
}
