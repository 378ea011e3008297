/*
 * Runs an external command on a background thread and, when a listener is set, passes each
 * nonempty line of its standard output and error to it. start creates a worker thread that
 * launches the process, starts a Reader on a second thread, waits for exit, clears the Reader's
 * flag and joins it, then reports the exit code through finished. stop destroys the process while
 * the worker holds it. The volatile fields are shared between the caller and these threads.
 */
package cn.norlenia.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Command 
{

	/**
	 * Non-null while a worker exists; the worker clears it as its last step, which allows start
	 * again.
	 */
	private volatile Thread thread = null;
	private CommandListener listener = null;
	/**
	 * Holds the process only from launch until its exit code is read, so stop can reach it.
	 */
	private volatile Process process = null;
	/**
	 * Set only after the process launches, and cleared after finished has been reported.
	 */
	private volatile boolean bIsRunning = false;

	/**
	 * 判断当前命令是否处于运行状态。
	 */
	public boolean isRunning()
	{
		return bIsRunning;
	}
	
	/**
	 * 得到命令运行监听类
	 * @return Listener.
	 */
	public CommandListener getListener() {
		return listener;
	}

	/**
	 * 设定命令监听类
	 * @param listener Listener.
	 */
	public void setListener(CommandListener listener) {
		this.listener = listener;
	}

	/**
	 * 执行指定命令，调用start后此函数会马上返回。
	 */
	public synchronized void start(final String... args) 
	{
		// One command per instance at a time: a call during a run is ignored, not queued.
		if ( thread != null ) return;
		thread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The first argument is the program and the rest are passed to it as is, with no
				// shell parsing.
				ProcessBuilder pb = new ProcessBuilder(args);
				// Nothing reads the output without a listener, so it is discarded and a full pipe
				// cannot stall the program.
				if (listener == null) pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
				try 
				{
					process = pb.start();
					bIsRunning = true;
					if (listener != null ) 
					{
						Reader reader = new Reader(
								new BufferedReader(new InputStreamReader(process.getInputStream())), 
								new BufferedReader(new InputStreamReader(process.getErrorStream())));

						Thread readerThread = new Thread(reader);
						readerThread.start();
						
						//等待进程结束
						process.waitFor();
						
						//让读的线程读完剩下的行后结束，再报告finished
						reader.isRunning = false;
						readerThread.join();
					} 
					else 
					{
						process.waitFor();
					}

					// waitFor has already returned, so the process has ended and exitValue does
					// not throw.
					int ret = process.exitValue();
					// Once cleared, a later stop call returns without acting.
					process = null;
					
					if (listener != null) listener.finished(ret);
					
					bIsRunning = false;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					//进程无法启动时也报告finished，返回值为-1
					if (listener != null) listener.finished(-1);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}

				thread = null;
			}
		});

		thread.start();
	}

	/**
	 * 停止当前的命令进程
	 */
	public synchronized void stop() 
	{
		// The local copy keeps a null set by the worker between the check and destroy from being
		// used.
		Process process = this.process;
		if ( process == null ) return;
		
		process.destroy();
	}

	/**
	 * 轮询读取进程的标准输出和错误输出，并转发给监听类
	 */
	class Reader implements Runnable 
	{
		private BufferedReader outReader = null;
		private BufferedReader errReader = null;
		/**
		 * The worker clears this after the process exits, and the loop then only drains lines
		 * still ready.
		 */
		volatile boolean isRunning = true;

		public Reader(BufferedReader outReader, BufferedReader errReader) 
		{
			this.outReader = outReader;
			this.errReader = errReader;			
		}

		@Override
		public void run() 
		{
			// Called on the reader thread after the process has launched.
			listener.running();
			
			try 
			{
				// After the process ends, lines still in the pipes are read before the loop stops.
				while (isRunning || outReader.ready() || errReader.ready()) 
				{
					// The ready checks keep one idle stream from blocking reads of the other. Both
					// are polled every 100 ms, and each pass reads every line that is ready.
					while (outReader.ready()) 
					{
						String line = outReader.readLine();
						if ( line != null && line.length() > 0 ) 
						{
							listener.outputLine(line);
						}
					}
					while (errReader.ready()) 
					{
						String line = errReader.readLine();
						if ( line != null && line.length() > 0 ) 
						{
							listener.errorLine(line);
						}
					}
					
					try 
					{
						Thread.sleep(100);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally 
			{
				try 
				{
					outReader.close();
					errReader.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}

				System.out.println("End");
			}
		}
	}

	/**
	 * @param args Parameters.
	 */
	public static void main(String[] args) 
	{
		Command cmd = new Command();
		cmd.setListener(new CommandListener() 
		{
			
			@Override
			public void running() 
			{
				
			}
			
			@Override
			public void outputLine(String value) 
			{
				System.out.println("Output: " + value);
			}
			
			@Override
			public void finished(int exitValue) 
			{
				
			}
			
			@Override
			public void errorLine(String value) 
			{
				System.out.println("Error: " + value);
			}
		});
		
		// Returns at once; the command runs on the worker thread while main sleeps below.
		cmd.start("ffmpeg", "-i", "c:\\2.mp4", "-y", "c:\\2.mjpg");
		
		try {
			Thread.sleep(30000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
