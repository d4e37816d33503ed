import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void loadsAndAsksForSound() throws Exception
	{
		Phone phone = Phone.start();
		assertEquals(3, phone.screen());
		phone.stop();
	}
}
