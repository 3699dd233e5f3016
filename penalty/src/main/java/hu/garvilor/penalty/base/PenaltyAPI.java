package hu.garvilor.penalty.base;

import hu.garvilor.penalty.data.PenaltyPlayer;

@SuppressWarnings("unused")
public final class PenaltyAPI {
	protected PenaltyShell _shell;
	private static PenaltyAPI _static = null;
	public static PenaltyAPI get() { return _static; }

	/**
	 * Only this no-argument constructor records an instance for get(), and only the first one
	 * created; later instances never replace it.
	 */
	public PenaltyAPI () {
		if (_static == null) _static = this;
	}
	/**
	 * This constructor leaves the static instance untouched, so get() stays null unless the
	 * no-argument constructor has also run.
	 */
	public PenaltyAPI(PenaltyShell shell) {
		_shell = shell;
	}
	
	/**
	 * Returns a player data if exists.
	 * 
	 * @param playername
	 * @return player
	 */
	public PenaltyPlayer getPlayerData(String playername) { return _shell.getDatabase().getPlayerData(playername); }
	
	/** 
	 * Gives the current API version value.
	 * 
	 * @return API version
	 */
	public String getAPIVersion() { return "0.1.1"; }
	
	/**
	 * Gives the current shell version value.
	 * 
	 * @return shell version
	 */
	public String getShellVersion() {
		return PenaltyShell.getShellVersion();
	}
	
	/**
	 * Gives the current kernel version value.
	 * 
	 * @return kernel version
	 */
	public String getKernelVersion() {
		return _shell.getKernelVersion();
	}
	
	
	@Override public String toString() { return "PenaltyAPI " + getAPIVersion() + " {" + hashCode() + '}'; }
}
