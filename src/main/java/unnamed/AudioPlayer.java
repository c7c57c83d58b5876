/*
 * Holds one MMAPI Player for music or sound and acts as its listener. playBgm, playMp3 and
 * playMidi only create the player, replacing the field, so startPlayback must follow to start it
 * and set its volume. playerUpdate restarts the media at each end while loopsLeft allows.
 * stopPlayback pauses, and release closes and drops the player, so a later load starts clean.
 * Callers read and write volume and currentTrack to skip reloading music that is already playing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer implements PlayerListener {
	private Player player;
	private VolumeControl volumeControl;
	/**
	 * Restarts still allowed at end of media: negative repeats forever, zero stops, and a positive
	 * count goes down by one per restart.
	 */
	private int loopsLeft;
	public int volume;
	public int currentTrack;

	public AudioPlayer() {
		loopsLeft = -1;
		volume = 50;
		currentTrack = -1;
	}

	public final void playBgm(int track, int loops) {
		String type = "audio/midi";
		ByteArrayInputStream is = new ByteArrayInputStream(ImageLoader.readBytes("/media/m_d_bgm", track));
		DataInputStream d = new DataInputStream(is);
		try {
			player = Manager.createPlayer(d, type);
			player.addPlayerListener(this);
			d.close();
		} catch (MediaException e) {
		} catch (IOException e) {
		}
	}

	public final void playMp3(String filename, int count) {
		String type = "audio/mpeg";
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(filename), type);
			player.addPlayerListener(this);
			System.out.println("创建MP3声音！");
		} catch (MediaException t) {
			System.out.println(t.toString());
		} catch (IOException t) {
			System.out.println(t.toString());
		}
	}

	public final void playMidi(String filename, int count) {
		String type = "audio/midi";
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(filename), type);
			player.addPlayerListener(this);
		} catch (MediaException t) {
		} catch (IOException t) {
		}
	}

	public final void startPlayback(int volume) {
		try {
			if (player != null) {
				player.start();
				// The control is fetched again on each call and set to a 0 to 100 level, so
				// repeated calls with a new level change the volume of a running track.
				volumeControl = (VolumeControl) player.getControl("VolumeControl");
				volumeControl.setLevel(volume);
			}
		} catch (MediaException t) {
		}
	}

	public final void replay(int track, int loops) {
		if (player != null) {
			startPlayback(60);
			// With zero loops left, the next end of media does not restart, so the replayed sound
			// plays through once.
			loopsLeft = 0;
		}
	}

	public final void playerUpdate(Player player, String event, Object arg) {
		if (event == "endOfMedia") {
			if (loopsLeft != 0) {
				if (loopsLeft > 0)
					loopsLeft--;
				try {
					player.start();
				} catch (MediaException e) {
				}
			}
		}
	}

	public final void stopPlayback() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void release() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
