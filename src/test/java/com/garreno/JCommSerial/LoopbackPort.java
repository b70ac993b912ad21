package com.garreno.JCommSerial;

import java.io.File;
import java.nio.file.Files;

/**
 * The stand-in port: a socat pseudo-terminal, linked at szPath, that loops every byte back.
 */
public class LoopbackPort implements AutoCloseable
{
	public final String szPath;
	private final Process pSocat;

	public LoopbackPort() throws Exception
	{
		szPath = Files.createTempDirectory("loopback").resolve("ttyV0").toString();
		pSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + szPath, "pipe").inheritIO().start();
		for (int i = 0; i < 500 && !new File(szPath).exists(); i++)
			Thread.sleep(10);
	}

	public void close()
	{
		pSocat.destroy();
	}
}
