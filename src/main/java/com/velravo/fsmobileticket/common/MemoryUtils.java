/*
 * Takes snapshots of Java heap figures from Runtime and tracks the change since the previous
 * snapshot. usageMemory must run before getCurrentMemory or getDiffentMemory return non-null. Each
 * call refreshes current, stores current minus last in the diff, then copies current into last.
 */
package com.velravo.fsmobileticket.common;

public class MemoryUtils {
	public int max = 0;
	public long maxm = 0;
	public long total = 0;
	public long free = 0;
	public long alloc = 0;
	
	private static MemoryUtils _curMem = null;
	private static MemoryUtils _lastMem = null;
	private static MemoryUtils _diffMem = null;
	
	public static MemoryUtils getCurrentMemory() { return _curMem; }
	public static MemoryUtils getDiffentMemory() { return _diffMem; }
	
	public static void usageMemory() {
		if (_lastMem == null) {
			_lastMem = new MemoryUtils();
			_curMem = new MemoryUtils();
			_diffMem = new MemoryUtils();
		}
		_curMem.setMem(Runtime.getRuntime().maxMemory(), 
				Runtime.getRuntime().totalMemory(), 
				Runtime.getRuntime().freeMemory());
		// On the first call, last holds zeros, so the diff equals the current figures.
		_diffMem.setMem(_curMem.maxm - _lastMem.maxm, 
				_curMem.total - _lastMem.total, 
				_curMem.free - _lastMem.free);
		
		_lastMem.copy(_curMem);
	}
	
	private boolean useMega = true;
	
	public void copy(MemoryUtils source) {
		max = source.max;
		maxm = source.maxm;
		total = source.total;
		free = source.free;
		alloc = source.alloc;
	}
	
	/**
	 * Formats with two decimals in megabytes, unless setUseMega(false) switched to kilobytes.
	 */
	public String memoryString(long data) {
		return useMega ? MeerueUtils.getMegaBytes(data, 2) : MeerueUtils.getKiloBytes(data, 2);
	}
	
	public void setMem(long nmax, long ntotal, long nfree) {
		// Truncates to whole megabytes. Example: 268,435,456 bytes gives 256.
		max = (int)(nmax / 1024L / 1024L);
		maxm = nmax;
		total = ntotal; free = nfree;
		alloc = total - free;
	}
	
	public void setUseMega(boolean yn) {
		useMega = yn;
	}
	
	public String toString() {
		return "max:" + max + "M, " +
			"total:" + memoryString(total) + ", free:" + memoryString(free) + ", " +
			"alloc:" + memoryString(alloc);
	}
}
