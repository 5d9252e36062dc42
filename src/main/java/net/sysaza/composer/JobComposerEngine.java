package net.sysaza.composer;

/**
 * The engine for JobComposer
 * <p>
 * JobComposer runs as a separate background thread. Once started it runs periodically until stopped. It will retrieve the list of Job compositions that are due, and
 * submits each of them to Batch Jobs.
 */
abstract public class JobComposerEngine {

	private static JobComposerEngine instance = null;

	/**
	 * Created lazily on first call. The method is synchronized so concurrent callers all get the
	 * same JobComposerEngineImpl.
	 */
	public static synchronized JobComposerEngine getInstance() {
		if (instance == null) {
			instance = new JobComposerEngineImpl();
		}
		return instance;
	}

	abstract public void start();

	abstract public void stop();

}
