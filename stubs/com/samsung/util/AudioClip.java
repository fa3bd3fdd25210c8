package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone maker's sound API, which no registry serves. It opens the named
 * resource as the device would and fails the same way when it is missing, then only keeps
 * whether it is playing: no sound reaches the speaker.
 */
public class AudioClip
{
	private final String filename;
	private boolean playing = false;

	public AudioClip(int type, String filename) throws IOException
	{
		InputStream stream = getClass().getResourceAsStream(filename);
		if (stream == null)
		{
			throw new IOException("no sound resource " + filename);
		}
		stream.close();
		this.filename = filename;
	}

	public void play(int loop, int volume)
	{
		// Loop and volume are ignored.
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}
}
