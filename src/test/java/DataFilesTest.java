/*
 * Loads the game's data files through its own loaders on a single phone that is shared by every
 * test. That phone is built once by Phone.wipe and Phone.toMainMenu and closed with off after the
 * last test. Fields and methods are reached by name through phone.get, phone.call and reflection.
 * The checks cover the text table, sprite sheets, the text font, backgrounds and MIDI tracks.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 3: every data file loads through the game's own loaders. */
public class DataFilesTest {
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		Phone.wipe();
		phone = Phone.toMainMenu();
	}

	@AfterClass
	public static void off() throws Exception {
		phone.off();
	}

	static void loaded(Object sheet, String what) throws Exception {
		assertNotNull(what, sheet);
		// The sheet's public images and frameModuleCount fields are read by reflection. Image 0
		// must be present as well as the images array.
		Object images = sheet.getClass().getField("images").get(sheet);
		assertNotNull(what + " images", images);
		assertNotNull(what + " image 0", Array.get(images, 0));
		assertNotNull(what + " frames", sheet.getClass().getField("frameModuleCount").get(sheet));
	}

	@Test
	public void textTableHoldsEveryString() throws Exception {
		String[] s = (String[]) phone.get("strings");
		// Exactly 216 entries are expected. Entries 166 and 181 must contain the '$' and '#'
		// markers.
		assertEquals(216, s.length);
		for (int i = 0; i < s.length; i++)
			assertNotNull("text " + i, s[i]);
		assertTrue(s[166].indexOf('$') >= 0);
		assertTrue(s[181].indexOf('#') >= 0);
	}

	@Test
	public void everySpriteSheetLoads() throws Exception {
		// Slots 4 and 8 are not in this list. Slot 4 is filled from /win.dat through loadAnimSlot
		// further down and checked after that.
		int[] slots = { 0, 1, 2, 3, 5, 6, 7, 9, 10 };
		for (int i = 0; i < slots.length; i++)
			loaded(Array.get(phone.get("fonts"), slots[i]), "slot " + slots[i]);
		for (int i = 0; i < 4; i++)
			assertNotNull("sequences of slot " + i, Array.get(phone.get("fonts"), i).getClass().getField("sequenceStart").get(Array.get(phone.get("fonts"), i)));
		phone.call("loadAnimSlot", new Object[] { new Integer(4), "/win.dat", new Integer(0) });
		loaded(Array.get(phone.get("fonts"), 4), "win.dat");
		for (int i = 0; i < 3; i++)
			assertNotNull("IGP image " + i, phone.call("loadPackImage", new Object[] { "/IGP.dat", new Integer(i) }));
	}

	@Test
	public void theTextFontMeasuresEveryCharacterCode() throws Exception {
		Object font = Array.get(phone.get("fonts"), 7);
		StringBuffer all = new StringBuffer();
		// Every character code from 32 to 255 is measured in one string, so every code goes
		// through measureText.
		for (char c = 32; c < 256; c++)
			all.append(c);
		Object width = font.getClass().getMethod("measureText", new Class[] { String.class }).invoke(font, new Object[] { all.toString() });
		assertTrue(((Integer) width).intValue() > 0);
	}

	@Test
	public void everyBackgroundLoads() throws Exception {
		for (int b = 0; b < 12; b++) {
			Object image = phone.call("loadBackground", new Object[] { new Integer(b) });
			assertNotNull("background " + b, image);
			assertEquals(130, ((Integer) image.getClass().getMethod("getWidth", new Class[0]).invoke(image, new Object[0])).intValue());
		}
		assertNotNull(phone.call("loadJarImage", new Object[] { "/s.dat" }));
	}

	@Test
	public void elevenMidiTracks() throws Exception {
		byte[][] tracks = (byte[][]) phone.get("packCache");
		// A standard MIDI file begins with the chunk id "MThd". ISO-8859-1 maps each byte to one
		// character, so the comparison checks the raw bytes.
		for (int i = 0; i < 11; i++)
			assertEquals("track " + i, "MThd", new String(tracks[i], 0, 4, "ISO-8859-1"));
	}
}
