import org.junit.After;

/** Base of the tests that run the game: each test's phone is switched off after it. */
public abstract class PhoneTest {
	Phone phone;

	@After
	public void off() throws Exception {
		// Phone is null when a test fails before it started one.
		if (phone != null)
			phone.off();
	}
}
