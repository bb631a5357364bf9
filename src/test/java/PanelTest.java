/*
 * Samples the public fields of the Panel objects held in panels while a puzzle or its card runs,
 * to check which animation entry and frame each one shows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 4: the cursor's animations, played by Panel, as a digit is typed in a puzzle. */
public class PanelTest extends PhoneTest {
	static int field(Object o, String name) throws Exception {
		Object v = o.getClass().getField(name).get(o);
		// Booleans read as 1 or 0 and any number as its int value; getField reaches only public
		// fields.
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
	}

	@Test
	public void aOneShotEndsAndSetsReadyAndTheIdleCursorLoops() throws Exception {
		phone = PauseTest.play();
		// the cell's own digit: a wrong one may flash its run, which holds the cursor's one-shot
		int digit = '0' + phone.at("Board.solution", PauseTest.toEmptyCell(phone));
		Object cursor = phone.get("panels[0]");
		phone.key("keyPressed", digit);
		boolean playing = false;
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && !playing;)
			playing = field(cursor, "index") == 1 && field(cursor, "ready") == 0;
		phone.key("keyReleased", digit);
		assertTrue("the digit's one-shot plays", playing);
		Thread.sleep(1000);
		assertEquals("ready once it ended", 1, field(cursor, "ready"));
		assertEquals("back to the idle cursor", 0, field(cursor, "last"));
		int seen = 0;
		for (int i = 0; i < 30; i++) {
			// Each frame seen sets its bit, so 3 means frames 0 and 1 both appeared in the roughly
			// 1.2 seconds sampled.
			seen |= 1 << field(cursor, "frame");
			Thread.sleep(40);
		}
		assertEquals("the idle cursor keeps looping through both entries", 3, seen);
	}

	@Test
	public void theMessageBoxFigureTalksThenWaits() throws Exception {
		phone = PauseTest.card(27);
		Object figure = phone.get("panels[2]");
		assertEquals("talking while the text appears", 0, field(figure, "index") % 2);
		phone.press(Phone.FIRE);
		assertEquals("waiting for a key once it is shown", 1, field(figure, "index") % 2);
	}
}
