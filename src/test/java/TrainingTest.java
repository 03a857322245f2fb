/*
 * Covers training for a dolphin: opening its list of four tricks, the reasons a trick cannot be
 * trained, and a run in state 6 where digit keys must match targets as a marker passes them. Each
 * target is a short array of position, expected digit and result, where the result is 1 for a hit
 * and 2 for a miss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingTest {

    static Unit dolphin;

    /** A pool with a dolphin, selected, and its training list open. */
    static void trainingList() throws Exception {
        Phone.newLevel();
        ConstructionTest.buildPool();
        dolphin = AnimalTest.buy(5, 5);
        Phone.moveTo(9, 9);
        // Selecting the dolphin from the tile at 9,9 and opening its actions leads to item 90, the
        // training list.
        Phone.soft(24);
        Phone.choose(74);
        Phone.soft(26);
        Phone.choose(90);
        assertEquals(8, Unit.listMenu);
        assertEquals(4, Unit.itemCount);
    }

    static void startTrick(int slot) throws Exception {
        while (Unit.selectedIndex < slot) {
            Phone.key(javax.microedition.lcdui.Canvas.DOWN);
        }
        Phone.soft(3);
        assertEquals(6, GameCanvas.state);
        // Action 21 starts the countdown, and the marker moves once the phase reaches 3.
        Phone.soft(21);
        Phone.waitFor("the marker running", new Phone.Check() {
            public boolean ok() {
                return Unit.trainingPhase == 3;
            }
        });
    }

    @Test
    public void theListSaysWhatATrickLacks() throws Exception {
        trainingList();
        Phone.key(javax.microedition.lcdui.Canvas.DOWN);
        Phone.soft(3);
        // The second trick needs a piece named by string 176 in the pool, and this pool has none.
        assertEquals(Unit.getString(121) + " needs a " + Unit.getString(176) + " in the pool.",
                Unit.messageLines[0] + " " + Unit.messageLines[1]);
        Phone.soft(0);
        // A trick already at level 5 is refused with string 210.
        dolphin.trickLevels[0] = 5;
        Phone.key(javax.microedition.lcdui.Canvas.UP);
        Phone.soft(3);
        assertEquals(Unit.getString(210), Unit.messageLines[0] + " " + Unit.messageLines[1]);
        Phone.soft(0);
        dolphin.trickLevels[0] = 0;
        // Funds of 100 fall short of the 500 a session costs, so string 183 shows and the game
        // returns to the park.
        Unit.funds = 100;
        Phone.soft(3);
        assertEquals(Unit.getString(183), Unit.messageLines[0] + " " + Unit.messageLines[1]);
        Phone.soft(0);
        assertEquals(4, GameCanvas.state);
    }

    @Test
    public void hittingEveryTargetRaisesTheTrick() throws Exception {
        trainingList();
        int funds = Unit.funds;
        startTrick(0);
        final short[] target = (short[]) Unit.trainingTargets.elementAt(0);
        assertEquals("one target at level 1", 1, Unit.trainingTargets.size());
        Phone.waitFor("the marker at the target", new Phone.Check() {
            public boolean ok() {
                // A digit counts as timely once the marker is within 5 of the target position.
                return Unit.trainingPos >= target[0] - 5;
            }
        });
        Phone.digit((char) ('0' + target[1]));
        assertEquals("hit", 1, target[2]);
        Phone.waitMessage();
        assertEquals(1, dolphin.trickLevels[0]);
        Phone.soft(0);
        assertEquals(4, GameCanvas.state);
        assertEquals(funds - 500, Unit.funds);
        assertEquals("it shows the trick off next", 0, dolphin.nextTrick);
    }

    @Test
    public void aWrongKeyMissesAndBackLeaves() throws Exception {
        trainingList();
        startTrick(3);
        final short[] target = (short[]) Unit.trainingTargets.elementAt(0);
        Phone.waitFor("the marker at the target", new Phone.Check() {
            public boolean ok() {
                return Unit.trainingPos >= target[0] - 5;
            }
        });
        // Maps the target digit to a different one from 1 to 9, so 9 becomes 1 and 4 becomes 5.
        Phone.digit((char) ('0' + target[1] % 9 + 1));
        assertEquals("missed", 2, target[2]);
        Phone.waitMessage();
        assertTrue(Unit.messageLines[0].startsWith("Only 0%"));
        Phone.soft(0);
        assertEquals(0, dolphin.trickLevels[3]);
        Phone.soft(26);
        Phone.choose(90);
        Phone.soft(3);
        int funds = Unit.funds;
        // Backing out of the trick screen before action 21 leaves funds untouched.
        Phone.soft(2);
        assertEquals(4, GameCanvas.state);
        assertEquals("not started, not paid", funds, Unit.funds);
    }

    @Test
    public void hidingTheCanvasPausesTheCountdown() throws Exception {
        trainingList();
        startTrick(0);
        // Hiding during the countdown drops the phase to 1 and freezes the countdown, which the
        // 500 ms sleep confirms.
        GameCanvas.canvas.hideNotify();
        Phone.waitIdle();
        assertEquals(1, Unit.trainingPhase);
        int countdown = Unit.countdown;
        Thread.sleep(500);
        assertEquals(countdown, Unit.countdown);
        GameCanvas.canvas.showNotify();
        Phone.waitFor("the countdown again", new Phone.Check() {
            public boolean ok() {
                return Unit.trainingPhase == 3;
            }
        });
    }
}
