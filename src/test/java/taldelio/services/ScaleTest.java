package taldelio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import taldelio.Core;

/**
 * Reading the scale: stubs/scale on a pseudo-terminal, read through Core and BalanceReader as
 * Application joins them.
 */
public class ScaleTest {

	static void waitFor(float weight) throws InterruptedException {
		// Polls for up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && Math.abs(Core.getInstance().current_weight - weight) > 0.0005; i++) {
			Thread.sleep(100);
		}
		assertEquals(weight, Core.getInstance().current_weight, 0.0005f);
	}

	/** After a change of weight: an unstable reading first, then a stable one, the weight right in both. */
	static void assertSettles(List<String> reads, float weight) throws InterruptedException {
		// The strings match the listener's format at the reads list below, e.g. "0.4 ST", built
		// from the float's toString.
		for (int i = 0; i < 50 && !reads.contains(weight + " ST"); i++) {
			Thread.sleep(100);
		}
		int unstable = reads.indexOf(weight + " US");
		assertTrue(String.join(", ", reads), unstable >= 0 && unstable < reads.indexOf(weight + " ST"));
	}

	static void signal(Process process, String signal) throws Exception {
		// Uses the POSIX kill command, so this test needs a Unix-like system.
		new ProcessBuilder("kill", "-" + signal, Long.toString(process.pid())).start().waitFor();
	}

	@Test
	public void theWeightFollowsTheScaleAndABacklogIsRead() throws Exception {
		// The process id in the name keeps concurrent runs apart.
		File port = new File(Files.createTempDirectory("scale").toFile(), "ttyScaleTest" + ProcessHandle.current().pid());
		Process scale = new ProcessBuilder("stubs/scale", port.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try (Writer weights = new java.io.OutputStreamWriter(scale.getOutputStream())) {
			// Waits up to 5 s for stubs/scale to create the port.
			for (int i = 0; i < 50 && !port.exists(); i++) {
				Thread.sleep(100);
			}
			// A backlog: frames of 1.25 kg written before the port opens, and no more after it.
			weights.write("1.25\n");
			weights.flush();
			Thread.sleep(1200);
			// STOP freezes the process after about 1.2 s of frames, so no frame follows once the
			// port opens.
			signal(scale, "STOP");

			Core core = Core.getInstance();
			// RXTX lists only the ports in this property, so searchForPorts finds the
			// pseudo-terminal.
			System.setProperty("gnu.io.rxtx.SerialPorts", port.getPath());
			core.current_com_port = port.getPath();
			core.balanceReader.searchForPorts();
			assertTrue(core.com_ports.contains(port.getPath()));
			List<String> reads = new CopyOnWriteArrayList<String>();
			core.balanceReader.addBalanceReaderListener(() -> reads.add(core.current_weight + (core.current_is_stable ? " ST" : " US")));
			core.reconnectToBalance();
			assertTrue(core.balanceReader.getConnected());
			// The backlog is read at once: its weight, unstable until the next frame.
			waitFor(1.25f);
			// No next frame can come while the process is stopped, so the reading stays unstable.
			assertFalse(core.current_is_stable);

			signal(scale, "CONT");
			weights.write("0.4\n");
			weights.flush();
			assertSettles(reads, 0.4f);
			weights.write("2.015\n");
			weights.flush();
			assertSettles(reads, 2.015f);
			assertTrue(core.current_is_stable);
			core.balanceReader.disconnect();
		} finally {
			// A stopped process leaves the terminating signal from destroy pending, so it is
			// continued first.
			signal(scale, "CONT");
			scale.destroy();
		}
	}
}
