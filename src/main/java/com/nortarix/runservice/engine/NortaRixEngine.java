/*
 * Binds Java calls to a native library, which is loaded once when this class is first initialised.
 * Every method is native and protected, and the class is final, so only code in this package can
 * call them. The calls cover tracker setup and close, run control, sensor input, metric readers,
 * saving and loading tracker state, equipment binding, configuration and authentication. The int
 * results carry meanings set by the native side.
 */
package com.nortarix.runservice.engine;

public final class NortaRixEngine {


	static {
		// Runs in the static initialiser, so if the library cannot be found, class initialisation
		// fails with UnsatisfiedLinkError before any method can be used.
		System.loadLibrary("NortaRixEngine");
	}

	protected native int maraInitRunnerTracker(String userId, long sessionId, long lapDistance, String cachePath);
	protected native int maraCloseRunnerTracker(int userId);

	protected native int maraSetCalMode(int mode);

	protected native int maraGetTrackerStatus();

	protected native int maraStartRunning();

	protected native int maraStopRunning();

	/**
	 * Each location fix passes latitude, longitude and an accuracy radius as doubles.
	 */
	protected native int maraRunnerLocUpdate(double latitude, double longitude, double radius);

	protected native int maraSetAutoPause(int enable);

	protected native int maraAttemptPause();

	protected native int maraResumeTracker();


	protected native double maraGetCurrentDistance();

	protected native double maraGetCurrentDuration();

	protected native double maraGetCurrentSpeed();

	protected native double maraGetCurrentAltitude();

	protected native double maraGetCurrentAltitudeUp();

	protected native double maraGetCurrentAltitudeDown();

	protected native double maraGetCurLapAltitudeUp();

	protected native double maraGetCurLapAltitudeDown();

	protected native double maraGetAvrPace();

	protected native double maraGetCurLapPace();

	protected native double maraGetAvrStepFrenq();

	protected native double maraGetAvrStepDistance();

	protected native double maraGetHaltDuration();

	protected native int maraGetCurLapNum();
	protected native double maraGetCurLapDistance();
	protected native double maraGetCurLapDuration();
	/**
	 * Returns tracker state as a String that has the same form maraLoadTrackerInfo accepts.
	 */
	protected native String maraGetTrackerInfo();

	protected native int maraLoadTrackerInfo(String info);
	protected native String maraGetErrorMsg();

	protected native int maraBindEquipment(String equipId);

	protected native int maraClearEquipment();

	/**
	 * Takes a numeric key and a double value, and this class defines no key constants.
	 */
	protected native int maraSetConfig(int key, double value);

	protected native int maraSetDebugMode(int bDebugModeOn);

	protected native int maraSetDenoiseMode(int mode);

	protected native int maraRunnerStepUpdate();

	protected native int maraRunnerTimeUpdate();

	/**
	 * Takes a timestamp together with three sensor values for each sample.
	 */
	protected native int maraGSensorUpdate(long timestamp, double value1, double value2, double value3);

	protected native long maraGetLastUpdateTime();

	protected native int maraGetRunningMode();

	protected native int maraSetSelectMode(int mode);

	protected native int maraSetEnvironment(int env);

	protected native int maraGetEnvironment();

	protected native int maraGetSampleingInterval();

	protected native int maraUpdateTrackerTime();

	/**
	 * Builds the authentication URI from the user id, the equipment id and the equipment info, and
	 * maraGetAuthenticationResult then takes that URI and a file name.
	 */
	protected native String maraGetAuthenticationURI(String userId, String equipId, String equipInfo);

	protected native int maraGetAuthenticationResult(String uri, String fileName);


}
