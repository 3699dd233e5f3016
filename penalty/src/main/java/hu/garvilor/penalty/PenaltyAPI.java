package hu.garvilor.penalty;

import hu.garvilor.penalty.data.PenaltyPlayer;
import hu.garvilor.penalty.utils.PlayerID4;

import java.util.UUID;

/**
 * Plugin-facing entry point whose lookups delegate to the static PenaltyPlayer cache, so each
 * instance sees the same data.
 */
public final class PenaltyAPI
{
	protected PenaltyShell shell;
	
	/**
	 * get() returns the instance recorded by the no-arg constructor; one built with a shell never
	 * registers itself, so get() stays null unless the no-arg form ran first.
	 */
	private static PenaltyAPI _static = null;
	public static PenaltyAPI get() { return _static; }
	public PenaltyAPI()
	{
		// Only the first no-arg instance is recorded; later ones leave the static reference
		// unchanged.
		if (_static == null) { _static = this; }
	}
	public PenaltyAPI(PenaltyShell shell)
	{
		this.shell = shell;
	}
	
	/**
	 * Loads the PenaltyPlayer data from the cache.
	 * @return The loaded PenaltyPlayer object or null if this player was not found.
	 */
	@Deprecated
	public PenaltyPlayer getPlayerData(String name)
	{
		return PenaltyPlayer.Cache.getLoadedData(name);
	}
	
	/**
	 * Gets data of a cached player.
	 * @param uuid The UUID of the cached player.
	 * @return The PenaltyPlayer object, associated with the given UUID. Returns null if not found.
	 */
	@Deprecated
	public PenaltyPlayer getPlayerData(UUID uuid)
	{
		// Passing false means a UUID with no cached data yields null and nothing is added to the
		// cache.
		return PenaltyPlayer.Cache.getData(PlayerID4.get(uuid), false);
	}
	
	/**
	 * Gets data of player by his proper PlayerID.
	 */
	public PenaltyPlayer getPlayerData(PlayerID4 id)
	{
		return PenaltyPlayer.Cache.getLoadedData(id);
	}
	
	/**
	 * Gets the requested data object of the player by his ID.
	 * @param id PlayerID of player.
	 * @param load Whether the cache manager should add him to the player dataset when no data found.
	 * @return The loaded data object. Null is returned when not found. 
	 * If load is TRUE, then the new player is added to the dataset after returning.
	 */
	public PenaltyPlayer getPlayerData(PlayerID4 id, boolean load)
	{
		return PenaltyPlayer.Cache.getData(id, load);
	}
	
	/**
	 * Fixed API version string, separate from the shell and kernel versions below.
	 */
	public String getAPIVersion() { return "0.2"; }
	public String getShellVersion() { return PenaltyShell.getShellVersion(); }
	public String getKernelVersion() { return PenaltyKernel.getKernelVersion(); }
	
	@Override
	public String toString() { return "PenaltyAPI " + getAPIVersion() + " {" + hashCode() + '}'; }
}
