import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class LinksTest
{
	/** The URLs MicroEmulator was asked to open, taken from its platformRequest message. */
	static final Vector<String> requests = new Vector<String>();

	@Test
	public void chosenLinkOpensItsUrl() throws Exception
	{
		Phone.clearRecords();
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable t)
			{
				if (text.indexOf("http") >= 0)
				{
					requests.add(text.substring(text.indexOf("http")));
				}
			}
		});
		Phone phone = Phone.start();
		phone.soundOff();
		phone.toMainMenu("2");
		// Menu with three links and a campaign: 3, 4 (links), 13 (campaign), 5, 6, 15, 16.
		phone.press(Phone.DOWN);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(39);
		// Left from the first link wraps to the third.
		phone.press(Phone.LEFT);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(40);
		assertEquals("http://127.0.0.1:8080/link3", requests.lastElement());
		// Back on the links screen the third link is still the chosen one.
		phone.press(Phone.SOFT_RIGHT);
		phone.waitScreen(39);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(40);
		assertEquals("http://127.0.0.1:8080/link3", requests.lastElement());
		phone.press(Phone.SOFT_RIGHT);
		phone.waitScreen(39);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitScreen(2);
		phone.press(Phone.DOWN);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(46);
		Thread.sleep(1000);
		phone.press(Phone.SOFT_LEFT);
		assertEquals("http://127.0.0.1:8080/campaign", requests.lastElement());
		phone.stop();
	}
}
