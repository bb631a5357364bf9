/*
 * Walks the menus outside play as a player would, each test starting from a wiped record store,
 * and checks the fields that record each result. The tests cover the sound choice and its music,
 * options kept over a restart, locked items, the record and about pages, the promotion pages and
 * the exit question. change and settings serve the options test; every other step goes through
 * Phone's keys and waits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 7: the menus and screens around play, reached from the main menu as a player does. */
public class MenusTest extends PhoneTest {
	@Test
	public void soundYesPlaysTheMenuMusic() throws Exception {
		Phone.wipe();
		phone = new Phone();
		phone.waitFor("gameState", 8);
		// Fire answers yes to the start-up sound question, where toMainMenu answers no with the
		// left soft key.
		phone.press(Phone.FIRE);
		phone.waitFor("gameState", 18);
		assertTrue(phone.is("soundOn"));
		phone.waitFor("currentTrack", 2);
	}

	static final String[] SAVED = { "directEntry", "helperEnabled", "autoReveal", "digitFontStyle", "openCellCorners", "tintedCells", "backgroundOption" };

	String settings() throws Exception {
		String s = "";
		for (int i = 0; i < SAVED.length; i++)
			s += SAVED[i] + "=" + phone.get(SAVED[i]) + " ";
		return s;
	}

	/** Opens the chooser behind item text, moves one value with key and confirms it. */
	void change(int text, int menu, int key) throws Exception {
		phone.choose(text);
		phone.waitFor("menuId", menu);
		phone.press(key).press(Phone.FIRE);
		// Choosers opened from menu 34 have ids below 50 and return there; the one with id 50 is
		// opened from menu 47 and returns to it.
		phone.waitFor("menuId", menu < 50 ? 34 : 47);
	}

	@Test
	public void everySavedOptionIsKeptAfterARestart() throws Exception {
		Phone.wipe();
		phone = Phone.toMainMenu();
		String defaults = settings();
		phone.choose(30);
		phone.waitFor("menuId", 34);
		change(41, 42, Phone.RIGHT);
		change(203, 43, Phone.RIGHT);
		change(214, 44, Phone.RIGHT);
		change(42, 45, Phone.RIGHT);
		change(43, 46, Phone.LEFT);
		phone.choose(44);
		phone.waitFor("menuId", 47);
		change(46, 50, Phone.RIGHT);
		String chosen = settings();
		for (int i = 0; i < SAVED.length; i++)
			assertFalse(SAVED[i] + " changed", defaults.split(" ")[i].equals(chosen.split(" ")[i]));
		phone.off();
		phone = Phone.toMainMenu();
		assertEquals(chosen, settings());
	}

	@Test
	public void aLockedBackgroundIsRefused() throws Exception {
		Phone.wipe();
		phone = Phone.toMainMenu();
		phone.choose(30).choose(44).choose(46);
		phone.waitFor("menuId", 50);
		phone.press(Phone.RIGHT, 7).press(Phone.FIRE);
		assertTrue("locked", phone.is("itemLocked"));
		Thread.sleep(1000);
		assertEquals("not applied", 50, phone.num("menuId"));
		phone.press(Phone.LEFT).press(Phone.FIRE);
		phone.waitFor("menuId", 47);
		assertEquals("theme 6 chosen", 7, phone.num("backgroundOption"));
	}

	@Test
	public void aLockedSizeShowsItsMessage() throws Exception {
		Phone.wipe();
		phone = Phone.toMainMenu();
		phone.choose(27).choose(39).choose(36);
		phone.waitFor("menuId", 117);
		phone.press(Phone.FIRE);
		phone.waitFor("menuId", 29);
	}

	@Test
	public void recordsCycleSlotsAndTrophies() throws Exception {
		Phone.wipe();
		phone = Phone.toMainMenu();
		phone.choose(59).choose(60);
		phone.waitFor("menuId", 63);
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.num("cursor"));
		phone.press(Phone.LEFT, 2);
		// From slot 1, one LEFT reaches slot 0 and the next wraps round to slot 8.
		assertEquals("wraps to the last slot", 8, phone.num("cursor"));
		phone.press(Phone.SOFT_LEFT).choose(61);
		phone.waitFor("menuId", 64);
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.num("cursor"));
	}

	@Test
	public void aboutPagesTurnAndPageZeroShowsTheVersion() throws Exception {
		Phone.wipe();
		phone = Phone.toMainMenu();
		phone.choose(31);
		phone.waitFor("menuId", 65);
		assertEquals(0, phone.num("bobDirection"));
		assertTrue(((String) phone.get("currentText")).indexOf("1.1.2") >= 0);
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("bobDirection"));
		assertEquals(phone.get("strings[182]"), phone.get("currentText"));
		phone.press(Phone.FIRE, 10);
		// One FIRE reached page 1 and ten more came back to 0, so the pages wrap after page 10.
		assertEquals("11 pages, then page 0 again", 0, phone.num("bobDirection"));
	}

	@Test
	public void moreGamesVisitQuitsAndHandsTheUrlToThePhone() throws Exception {
		Phone.wipe();
		phone = Phone.toMainMenu();
		phone.choose(85);
		phone.waitFor("gameState", 33);
		phone.press(Phone.LEFT);
		// LEFT from page 0 wraps to the last page, 3; two RIGHT presses then go from 3 to 0 to 1.
		assertEquals("four pages", 3, phone.num("promoIndex"));
		phone.press(Phone.RIGHT, 2);
		assertEquals(1, phone.num("promoIndex"));
		phone.press('5');
		phone.waitFor("menuId", 57);
		phone.press(Phone.FIRE);
		// The key opens a question on page 1 and fire accepts it, which ends the game with that
		// page's URL marked to open.
		phone.waitFor("gameState", -1);
		assertTrue(phone.is("openUrlOnExit"));
		assertEquals("http://localhost/bbrk", ((String[]) phone.get("promoUrls"))[1]);
	}

	@Test
	public void exitAsksFirst() throws Exception {
		Phone.wipe();
		phone = Phone.toMainMenu();
		phone.choose(32);
		phone.waitFor("menuId", 67);
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor("menuId", 1);
		// choose already presses fire to open the question, so the extra FIRE answers it.
		phone.choose(32).press(Phone.FIRE);
		phone.waitFor("gameState", -1);
	}
}
