import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsTheGameCanvas() throws Exception {
		Phone phone = Phone.start();
		assertEquals("GCanvas", phone.current().getClass().getName());
	}
}
