import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Music with the sound on: the sound question at its default volume, the title's track, and the
 * main menu's volume item turning the sound off and on again.
 */
public class SoundTest
{
	@Test
	public void defaultVolumePlaysTheTitleTrackAndTheMenuVolumeTurnsSoundOffAndOn() throws Exception
	{
		Phone.clearRecords();
		Phone phone = Phone.start();
		phone.waitVolumeBar();
		phone.leave(Phone.SOFT_LEFT, 1);
		assertTrue((Boolean) phone.get("Board", "soundOn"));
		assertPlaying(phone, 0);

		phone.toMainMenu("2");
		assertPlaying(phone, 1);
		// Item 3 of the menu is the volume; down to 0 turns the sound off.
		until(phone, Phone.DOWN, "Config", "mainMenuIndex", 3);
		until(phone, Phone.LEFT, "Sound", "volumeIndex", 0);
		assertFalse((Boolean) phone.get("Board", "soundOn"));
		assertNull(phone.get("Sound", "player"));

		// Up to 1 turns it on again with the menu's track.
		until(phone, Phone.RIGHT, "Sound", "volumeIndex", 1);
		assertTrue((Boolean) phone.get("Board", "soundOn"));
		assertPlaying(phone, 1);

		// A song that cannot start (there is no song 10) is tried once more, then left unplayed.
		phone.call("Sound", "play", new Class<?>[] { int.class, int.class }, 10, -1);
		assertNull(phone.get("Sound", "player"));
		phone.stop();
	}

	/** Waits for the player, which MicroEmulator's MIDI player takes a while to open. */
	private static void assertPlaying(Phone phone, int track) throws Exception
	{
		for (int i = 0; i < 100 && !(phone.get("Sound", "player") instanceof Player); i++)
		{
			Thread.sleep(50);
		}
		assertEquals(track, num(phone.get("Sound", "currentTrack")));
		assertEquals(Player.STARTED, ((Player) phone.get("Sound", "player")).getState());
	}

	/** Presses the key until the field has the value (a key inside a loop pass can be lost). */
	private static void until(Phone phone, int key, String cls, String field, int value) throws Exception
	{
		for (int i = 0; i < 10 && num(phone.get(cls, field)) != value; i++)
		{
			phone.press(key);
		}
		assertEquals(value, num(phone.get(cls, field)));
	}

	private static int num(Object value)
	{
		return ((Number) value).intValue();
	}
}
