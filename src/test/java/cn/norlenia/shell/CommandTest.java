/*
 * Tests Command by running real shell processes and checking what a CommandListener is told:
 * running first, each stdout and stderr line with empty lines skipped, then one finished call with
 * the exit code. Recorder logs the calls in order and opens a latch on finished, so tests can
 * block until a command ends. waitFor polls, for up to 5 seconds, for states no callback reports,
 * such as isRunning turning false or a file appearing. Other cases cover large output, stop,
 * running without a listener, a second start while running, and a program that cannot be launched.
 */
package cn.norlenia.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 记录监听类收到的每个调用
	 */
	static class Recorder implements CommandListener
	{
		/**
		 * A copy-on-write list, so the test thread can read it while callbacks that may come from
		 * other threads still add to it.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Not volatile; tests read it only after done.await, and the countDown that follows the
		 * write makes the value visible.
		 */
		int retCode;

		public void running() { calls.add("running"); }
		public void outputLine(String line) { calls.add("out " + line); }
		public void errorLine(String line) { calls.add("err " + line); }
		public void finished(int retCode)
		{
			this.retCode = retCode;
			calls.add("finished " + retCode);
			done.countDown();
		}

		/**
		 * Keeps arrival order, e.g. prefix "out " on [running, out one, err e1, out two] gives
		 * [out one, out two].
		 */
		List<String> starting(String prefix)
		{
			List<String> found = new ArrayList<String>();
			for (String call : calls) if (call.startsWith(prefix)) found.add(call);
			return found;
		}
	}

	/**
	 * The condition is checked before any sleep, so a state that is already true returns at once;
	 * the assert fails once 5000 ms have passed.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.call())
		{
			assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	static Callable<Boolean> stopped(final Command cmd)
	{
		return new Callable<Boolean>() { public Boolean call() { return !cmd.isRunning(); } };
	}

	static Callable<Boolean> exists(final File file)
	{
		return new Callable<Boolean>() { public Boolean call() { return file.exists(); } };
	}

	static Command started(Recorder rec, String... args)
	{
		Command cmd = new Command();
		cmd.setListener(rec);
		cmd.start(args);
		return cmd;
	}

	/**
	 * Waits until isRunning is true, so a later stop or start acts on a live process.
	 */
	static Command sleeping(Recorder rec) throws Exception
	{
		final Command cmd = started(rec, "sleep", "30");
		waitFor(new Callable<Boolean>() { public Boolean call() { return cmd.isRunning(); } });
		return cmd;
	}

	@Test(timeout = 10000)
	public void linesReachTheListenerBeforeFinished() throws Exception
	{
		Recorder rec = new Recorder();
		// The bare echo prints an empty line, which must not reach outputLine; exit 3 must arrive
		// as finished 3.
		Command cmd = started(rec, "sh", "-c", "echo one; echo; echo two; echo e1 >&2; exit 3");
		assertTrue(rec.done.await(5, TimeUnit.SECONDS));
		assertEquals("running", rec.calls.get(0));
		assertEquals(Arrays.asList("out one", "out two"), rec.starting("out "));
		assertEquals(Arrays.asList("err e1"), rec.starting("err "));
		assertEquals("finished 3", rec.calls.get(rec.calls.size() - 1));
		waitFor(stopped(cmd));
	}

	@Test(timeout = 10000)
	public void manyLinesAreAllRead() throws Exception
	{
		Recorder rec = new Recorder();
		// 两个流各约240KB，远超管道的容量
		started(rec, "sh", "-c", "seq 10000 | sed 's/$/ line of output text/'; seq 10000 | sed 's/$/ line of error text/' >&2");
		assertTrue(rec.done.await(5, TimeUnit.SECONDS));
		List<String> out = rec.starting("out ");
		assertEquals(10000, out.size());
		assertEquals(10000, rec.starting("err ").size());
		// The 10000th output line is last, showing order is kept across the whole stream.
		assertEquals("out 10000 line of output text", out.get(9999));
	}

	@Test(timeout = 10000)
	public void stopEndsARunningCommand() throws Exception
	{
		Recorder rec = new Recorder();
		Command cmd = sleeping(rec);
		cmd.stop();
		assertTrue(rec.done.await(5, TimeUnit.SECONDS));
		// A stopped process must not report success.
		assertNotEquals(0, rec.retCode);
		waitFor(stopped(cmd));
	}

	@Test(timeout = 10000)
	public void runsWithoutAListener() throws Exception
	{
		File file = new File(tmp.getRoot(), "made");
		// 没有人读的输出不能把管道塞满
		new Command().start("sh", "-c", "seq 100000; seq 100000 >&2; touch \"$0\"", file.getPath());
		waitFor(exists(file));
	}

	@Test(timeout = 10000)
	public void secondStartIsIgnoredWhileRunning() throws Exception
	{
		Recorder rec = new Recorder();
		Command cmd = sleeping(rec);
		File file = new File(tmp.getRoot(), "second");
		cmd.start("touch", file.getPath());
		cmd.stop();
		assertTrue(rec.done.await(5, TimeUnit.SECONDS));
		assertFalse(file.exists());
		// Exactly one finished call shows the ignored start launched no second process.
		assertEquals(1, rec.starting("finished").size());
	}

	@Test(timeout = 10000)
	public void missingProgramLeavesTheInstanceUsable() throws Exception
	{
		Recorder rec = new Recorder();
		final Command cmd = started(rec, "no-such-program-here");
		assertTrue(rec.done.await(5, TimeUnit.SECONDS));
		// A launch failure gives no running call, only finished -1.
		assertEquals(Arrays.asList("finished -1"), rec.calls);
		assertFalse(cmd.isRunning());
		final File file = new File(tmp.getRoot(), "after");
		// 出错后工作线程稍后才清空，所以带期限重试
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				cmd.start("touch", file.getPath());
				return file.exists();
			}
		});
	}
}
