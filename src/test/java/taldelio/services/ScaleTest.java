package taldelio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import taldelio.Core;

/**
 * Reading the scale: stubs/scale on a pseudo-terminal, read through Core and BalanceReader as
 * Application joins them.
 */
public class ScaleTest {

	static void waitFor(float weight) throws InterruptedException {
		for (int i = 0; i < 50 && Math.abs(Core.getInstance().current_weight - weight) > 0.0005; i++) {
			Thread.sleep(100);
		}
		assertEquals(weight, Core.getInstance().current_weight, 0.0005f);
	}

	static void signal(Process process, String signal) throws Exception {
		new ProcessBuilder("kill", "-" + signal, Long.toString(process.pid())).start().waitFor();
	}

	@Test
	public void theWeightFollowsTheScaleAndABacklogIsRead() throws Exception {
		File port = new File(Files.createTempDirectory("scale").toFile(), "ttyScaleTest" + ProcessHandle.current().pid());
		Process scale = new ProcessBuilder("stubs/scale", port.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try (Writer weights = new java.io.OutputStreamWriter(scale.getOutputStream())) {
			for (int i = 0; i < 50 && !port.exists(); i++) {
				Thread.sleep(100);
			}
			// A backlog: frames of 1.25 kg written before the port opens, and no more after it.
			weights.write("1.25\n");
			weights.flush();
			Thread.sleep(1200);
			signal(scale, "STOP");

			Core core = Core.getInstance();
			System.setProperty("gnu.io.rxtx.SerialPorts", port.getPath());
			core.current_com_port = port.getPath();
			core.balanceReader.searchForPorts();
			assertTrue(core.com_ports.contains(port.getPath()));
			AtomicInteger reads = new AtomicInteger();
			core.balanceReader.addBalanceReaderListener(reads::incrementAndGet);
			core.reconnectToBalance();
			assertTrue(core.balanceReader.getConnected());
			waitFor(1.25f);
			assertTrue(core.current_is_stable);

			signal(scale, "CONT");
			weights.write("0.4\n");
			weights.flush();
			waitFor(0.4f);
			weights.write("2.015\n");
			weights.flush();
			waitFor(2.015f);
			assertTrue(core.current_is_stable);
			assertTrue(reads.get() >= 3);
			core.balanceReader.disconnect();
		} finally {
			signal(scale, "CONT");
			scale.destroy();
		}
	}
}
