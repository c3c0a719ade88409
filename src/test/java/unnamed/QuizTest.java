/*
 * Plays the quiz on one MIDlet opened once for the class, with tests run in name order. The first
 * test plays a level by key presses alone; the rest set QuizScreen, GameHud and state-machine
 * fields by reflection (scores, timers, lifelines, random draws, question index) and then press
 * keys. f, i and set read and write the quiz screen's private fields. hold stops the frames so
 * several fields change together, and skipTo and startAt build on it to jump to a question or a
 * level. Every wait passes a condition to Host.waitFor instead of sleeping.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** C.I.T, the quiz: level 1 played by keys, then its rules on the same running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizTest {
    /**
     * 5 turns the intro pages, starts the round and confirms the selected answer.
     */
    static final int FIVE = Canvas.KEY_NUM5;

    @BeforeClass
    public static void open() throws Exception {
        Host.startToMenu(true);
        Host.openGame("C.I.T");
    }

    @Test
    public void a_playsLevelOneByKeysToItsResultAndSavesTheNextLevel() throws Exception {
        // page() is the code of the dialog part now shown: 109, then 110, come before the round's
        // prompt.
        assertEquals(109, page());
        press(FIVE);
        Host.waitFor(() -> page() == 110);
        press(FIVE);
        Host.waitFor(() -> !GameHud.panelVisible);
        assertEquals("the \"press 5 to start\" prompt", 0, i("state"));
        press(FIVE);
        // At this start each question shows two options, checked over all 20 rows of the order.
        checkDeck(2);
        for (int q = 1; q <= 20; q++) {
            awaitQuestion(q);
            // A row whose type cell (column 6) reads IMG must have loaded a question image.
            assertTrue(!cell(row(), 6).equals("IMG") || f("questionImage") != null);
            boolean wrong = q == 4;
            // Selection starts at option 0 and each DOWN moves it one on, so k presses reach
            // option k; with two options, 1 - rightOption() is the wrong one.
            for (int k = wrong ? 1 - rightOption() : rightOption(); k > 0; k--) {
                press(Host.DOWN);
            }
            press(FIVE);
            Host.waitFor(() -> (Boolean) f("pendingAnswer"));
            assertEquals(!wrong, f("answeredRight"));
            // Feedback is one of four consecutive strings, from 25 for a right answer and from 29
            // for a wrong one.
            String said = (String) f(wrong ? "wrongText" : "feedbackText");
            int n = wrong ? 29 : 25;
            assertTrue(said, Arrays.asList(s(n), s(n + 1), s(n + 2), s(n + 3)).contains(said));
            // Sound 1 follows a right answer and sound 2 a wrong one.
            Host.waitFor(() -> SoundManager.engine.isPlaying(wrong ? 2 : 1));
        }
        // State 3 with the panel up is the level's result, shown as page 111.
        Host.waitFor(() -> i("state") == 3 && GameHud.panelVisible);
        assertEquals(111, page());
        press(FIVE);
        Host.waitFor(() -> !GameHud.panelVisible && text().contains("\"A\""));
        assertTrue(text().contains(s(44)));
        press(FIVE);
        Host.waitFor(() -> GameHud.panelVisible && page() == 112);
        assertEquals(1, GameHud.triviaScore);
        // The saved record begins with the next level as a big-endian int, read back here with
        // DataInputStream.
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(Engine.loadRecord())).readInt());
        // The next level shows three options per question.
        assertEquals(3, i("optionCount"));
    }

    @Test
    public void b_rowTypesQLinkedPairAndSurvey() throws Exception {
        set(GameHud.class, "waitLimit", 1); // messages stay up a frame, not 15
        int[][] order = (int[][]) f("questionOrder"); // level 1's, as a_ left it
        int q = slotOf("Q");
        // For three options, order[q][4] is the slot (1-3) holding the right option's deck column,
        // so this reads the right option's text.
        assertEquals("the right option numbers it", "Question " + (q + 1), cell(order[q][0], order[q][order[q][4]]));
        startAt(2);
        order = (int[][]) f("questionOrder");
        int first = slotOf("IR1"), second = slotOf("IR2");
        assertTrue(first + " " + second, second == first + 5 || first < 15 && second >= 15); // 5 on, or moved
        // Indexes 1 to 5 are the four shown option columns and the right-slot index, so both
        // linked rows show the same options in the same places.
        assertArrayEquals(Arrays.copyOfRange(order[first], 1, 6), Arrays.copyOfRange(order[second], 1, 6));
        startAt(3);
        // The score is 5 for each question before IRS1.
        skipTo(slotOf("IRS1") + 1, 5 * slotOf("IRS1"));
        int wrong = rightOption() == 3 ? 2 : 3; // a wrong one, after option 0 or 1
        String chosen = ((String[]) f("optionTexts"))[wrong];
        // Kept so the quiz's own generator can be put back after the rigged removals.
        Object random = f("random");
        removing(0); // option 0, or 1 when 0 is right
        lifeline(FIVE);
        awaitQuestion(slotOf("IRS1") + 1);
        // The removal may shift options, so the chosen one is found again by its text.
        answer(Arrays.asList((String[]) f("optionTexts")).indexOf(chosen));
        assertEquals("any answer to IRS1 counts", true, f("answeredRight"));
        skipTo(slotOf("IRS2") + 1, 5 * slotOf("IRS2"));
        removing(wrong); // the IRS1 answer first, which is the right one now
        lifeline(FIVE);
        awaitQuestion(slotOf("IRS2") + 1);
        set(quiz(), "random", random);
        answer(Arrays.asList((String[]) f("optionTexts")).indexOf(chosen));
        assertEquals("IRS2 takes the IRS1 answer, where either lifeline removed an option", true, f("answeredRight"));
    }

    @Test
    public void c_lifelinesRemoveAWrongOptionOrAdd30Seconds() throws Exception {
        startAt(4);
        set(null, "lifelines", 2);
        // 5 in the lifeline dialog takes its first choice, which removes an option and shows
        // string 55.
        lifeline(FIVE);
        Host.waitFor(() -> s(55).equals(f("message")) && (Boolean) f("optionRemoved"));
        // With one option removed, the right one is still among the three shown.
        assertTrue(rightOption() >= 0 && rightOption() < 3);
        awaitQuestion(1);
        // A second SOFT_RIGHT on the same question opens no lifeline dialog (state 6), so state
        // stays 1.
        press(Host.SOFT_RIGHT);
        assertEquals("one lifeline a question", 1, i("state"));
        answer(rightOption());
        assertEquals(true, f("answeredRight"));
        awaitQuestion(2);
        long before = (Long) f("remainingSeconds");
        // RIGHT then 5 takes the second choice; waiting for 28 rather than 30 extra seconds allows
        // for the clock ticking meanwhile.
        lifeline(Host.RIGHT, FIVE);
        Host.waitFor(() -> i("state") == 1 && (Long) f("remainingSeconds") >= before + 28);
        assertEquals(0, i("lifelines"));
        answer(rightOption());
        awaitQuestion(3);
        press(Host.SOFT_RIGHT);
        assertEquals("no lifeline left", 1, i("state"));
    }

    @Test
    public void d_threeRightAnswersWithin30SecondsEarnALifeline() throws Exception {
        startAt(1);
        // The count before the streak; each await below checks nothing was earned yet.
        int streak = i("lifelines");
        for (int q = 1; q <= 7; q++) {
            awaitQuestion(q); // after any lifeline earned
            assertEquals("three too slow, then one more starts a new three", streak, i("lifelines"));
            if (q == 3) {
                set(null, "lastAnswerTime", System.currentTimeMillis() - 31000);
            }
            set(GameHud.class, "waitLimit", q < 7 ? 1 : 1000); // the 7th answer's message stays...
            answer(rightOption());
        }
        // Frames stop so hud.reset does not run while a frame is under way.
        hold(true);
        app().hud.reset(); // ...till taken down here; the lifeline's then stays
        hold(false);
        // The earned lifeline shows string 57 with showBonus set.
        Host.waitFor(() -> (Boolean) f("showBonus") && s(57).equals(text()));
        assertEquals(streak + 1, i("lifelines"));
        set(GameHud.class, "waitLimit", 1);
        awaitQuestion(8);
    }

    @Test
    public void e_timeUpEndsTheRoundAgainstTheTarget() throws Exception {
        startAt(1);
        long left = (Long) f("remainingSeconds");
        // The clock must be running before startTime is moved.
        Host.waitFor(() -> (Long) f("remainingSeconds") < left);
        // Score 65 ends in state 4 and 70 in state 3, so 70 meets level 1's target; the first case
        // reuses the level started above.
        for (int[] c : new int[][] {{1, 65, 4}, {1, 70, 3}, {4, 100, 3}}) { // level, score, state after
            if (c[1] != 65) {
                startAt(c[0]);
            }
            set(quiz(), "score", c[1]);
            set(null, "startTime", System.currentTimeMillis() - 1000L * i("timeLimit") + 300);
            awaitDialog(2);
            press(c[0] == 4 ? Host.SOFT_LEFT : Host.FIRE);
            assertEquals(c[2], i("state"));
        }
        // startAt(4) set triviaScore to 4 and passing level 4 raised it to 5.
        assertEquals(5, GameHud.triviaScore);
        // Music index 6 plays after the last level; 5 then brings string 75.
        Host.waitFor(() -> (Integer) Host.get(SoundManager.engine, "currentIndex") == 6);
        press(FIVE);
        Host.waitFor(() -> s(75).equals(text()));
    }

    @Test
    public void f_passAndFailAgainstTheTargetGameOverYesAndNo() throws Exception {
        startAt(1);
        // 65 plus a right answer on the 20th question is 70, enough to pass and raise triviaScore
        // to 2.
        skipTo(20, 65);
        answer(rightOption());
        Host.waitFor(() -> i("state") == 3 && (Boolean) f("passed") && GameHud.triviaScore == 2);
        startAt(1);
        set(quiz(), "score", -25);
        answer(rightOption() == 0 ? 1 : 0);
        awaitQuestion(2);
        answer(rightOption() == 0 ? 1 : 0);
        awaitDialog(4);
        assertEquals("game over at the 7th wrong answer of 20 for 70%", 2, i("questionIndex"));
        // SOFT_LEFT answers Yes in the game-over dialog.
        press(Host.SOFT_LEFT);
        Host.waitFor(() -> GameHud.panelVisible && page() == 112);
        assertEquals("Yes replays the level", 1, i("level"));
        press(FIVE, FIVE); // the intro's pages
        awaitQuestion(1);
        skipTo(20, 65);
        answer(rightOption() == 0 ? 1 : 0);
        awaitDialog(4);
        // SOFT_RIGHT answers No, which leads to menu state 6.
        press(Host.SOFT_RIGHT);
        Host.waitFor(() -> MenuScreen.menuState == 6 && GameHud.musicScreen == 2);
    }

    /**
     * The timeout ends the test if layout does not return for a width of 0.
     */
    @Test(timeout = 20000)
    public void g_aLineNarrowerThanALetterTakesALetter() throws Exception {
        assertEquals(7, GameScreen.textRenderer.layout("Bridges", 0));
    }

    static GameApp app() {
        // The quiz game sits in slot 1 of the state machine.
        return (GameApp) State.machine.slots[1];
    }

    static QuizScreen quiz() {
        return app().quizScreen;
    }

    /**
     * Reads a private field of the current quiz screen.
     */
    static Object f(String name) throws Exception {
        return Host.get(quiz(), name);
    }

    static int i(String name) throws Exception {
        return (Integer) f(name);
    }

    /** Sets owner's field (a class's static one; the quiz's when null). */
    static void set(Object owner, String name, Object value) throws Exception {
        // A null owner means QuizScreen, a Class means that class, any other object means its own
        // class.
        Class<?> type = owner == null ? QuizScreen.class : owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields are set with a null target.
        field.set(owner instanceof Class ? null : owner, value);
    }

    static String s(int n) {
        return GameScreen.strings.getString(n);
    }

    static String text() throws Exception {
        return (String) Host.get(GameScreen.textRenderer, "text");
    }

    static int page() throws Exception {
        // panelIndex picks the dialog part now shown.
        return ((GlyphRecord[]) Host.get(app().dialog, "parts"))[GameHud.panelIndex].code;
    }

    static String cell(int row, int col) throws Exception {
        DataChunk chunk = ((MapLoader) f("questionDeck")).grid[row][col].entries[0];
        // The chunk's offset serves as the text's length, counted from index 0.
        return new String(chunk.data, 0, chunk.offset);
    }

    static int row() throws Exception {
        // questionIndex counts from 1, so the current question's row is at index - 1.
        return ((int[][]) f("questionOrder"))[i("questionIndex") - 1][0];
    }

    static int slotOf(String type) throws Exception {
        int s = 0;
        // Scans the order from slot 0; a type not in the deck runs off the end and throws
        // ArrayIndexOutOfBoundsException.
        while (!cell(((int[][]) f("questionOrder"))[s][0], 6).equals(type)) {
            s++;
        }
        return s;
    }

    /** The shown option that is right, by the deck's text. */
    static int rightOption() throws Exception {
        // Column 5 holds the right option's column number, so its text is read from that column.
        String right = cell(row(), Engine.parseIndex(cell(row(), 5)));
        // A removed option leaves one fewer shown, and only those shown are searched; -1 if the
        // right text is not among them.
        int shown = i("optionCount") - ((Boolean) f("optionRemoved") ? 1 : 0);
        return Arrays.asList((String[]) f("optionTexts")).subList(0, shown).indexOf(right);
    }

    /** 20 distinct rows, each with its options distinct and the right one among them. */
    static void checkDeck(int n) throws Exception {
        // Each order row is the deck row, then n shown option columns, then the slot that holds
        // the right column.
        int[][] order = (int[][]) f("questionOrder");
        assertEquals(n, i("optionCount"));
        assertEquals(20, Arrays.stream(order).mapToInt(q -> q[0]).distinct().count());
        for (int[] q : order) {
            assertEquals(n, Arrays.stream(q, 1, n + 1).distinct().count());
            assertEquals(Engine.parseIndex(cell(q[0], 5)), q[q[n + 1]]);
        }
    }

    /** Presses each key, taken by a frame before the next. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            Host.press(key);
        }
    }

    /** Stops the game's frames while the test sets its state, or lets them go on. */
    static void hold(boolean on) throws Exception {
        // repeat set to false stops further frames.
        app().options.repeat = !on;
        if (on) {
            Host.waitFor(() -> (Long) Host.get(State.machine, "deadline") < 0); // the last one is over
        } else {
            set(State.machine, "deadline", 0L);
        }
    }

    static void lifeline(int... keys) throws Exception {
        press(Host.SOFT_RIGHT);
        // State 6 is the lifeline dialog.
        awaitDialog(6);
        press(keys);
    }

    /** The state's dialog has arrived and takes keys. */
    static void awaitDialog(int state) throws Exception {
        // The dialog has finished animating in: the step has reached its target and no dialog is
        // still active.
        Host.waitFor(() -> i("state") == state && GameHud.animStep == GameHud.stepTarget && !GameHud.dialogActive);
    }

    static void awaitQuestion(int q) throws Exception {
        Host.waitFor(() -> i("questionIndex") == q && i("state") == 1 && !(Boolean) f("pendingAnswer")
                && !GameHud.dialogActive && !GameHud.panelVisible);
    }

    /** The lifeline removes the option at first, else the next one on. */
    static void removing(int first) throws Exception {
        set(null, "lifelines", 1);
        set(quiz(), "random", new Random() {
            // Counts draws: with first 1 and bound 3, nextInt returns 1, 2, 0.
            int n;

            public int nextInt(int bound) {
                return (first + n++) % bound;
            }
        });
    }

    /** Selects the option and presses 5; returns once the answer is taken. */
    static void answer(int option) throws Exception {
        set(null, "selectedIndex", option);
        press(FIVE);
    }

    /** Question q comes next, at this score, as after an answer. */
    static void skipTo(int q, int score) throws Exception {
        // Frames stop while score, index and pendingAnswer change together.
        hold(true);
        set(quiz(), "score", score);
        set(quiz(), "questionIndex", q - 1);
        set(quiz(), "pendingAnswer", true);
        app().hud.reset();
        hold(false);
        awaitQuestion(q);
    }

    /** Starts the level (1-4) at its first question, as after its intro. */
    static void startAt(int level) throws Exception {
        hold(true);
        GameHud.panelVisible = GameApp.ready = false; // a level's result may have come up
        // triviaScore is the saved level.
        GameHud.triviaScore = level;
        set(null, "level", level);
        // Builds the level's question order before the dialog and state are set.
        quiz().startLevel();
        app().dialog.restart();
        GameHud.panelIndex = 2; // as after the intro
        set(quiz(), "state", 1);
        skipTo(1, 0);
        // Level 1 shows three options, later levels four.
        checkDeck(level == 1 ? 3 : 4);
    }
}
