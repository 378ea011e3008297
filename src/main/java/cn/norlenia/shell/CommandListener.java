package cn.norlenia.shell;

/**
 * Command Listener
 */
public interface CommandListener 
{
	/**
	 * 当进程执行时调用此函数
	 */
	public void running();
	
	/**
	 * 当进程输出一行数据时
	 */
	public void outputLine(String line);
	
	/**
	 * 当进程输出一行错误数据时
	 */
	public void errorLine(String line);
	
	/**
	 * 当进程执行结束时
	 * @param retCode Return code, -1 when the program could not be started.
	 */
	public void finished(int retCode);
}
