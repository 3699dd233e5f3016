/*
 * Checks how PlayerID4 identifies players in its two storage modes. UUID mode is restored at the
 * end because the mode is shared with later tests.
 */
package hu.garvilor.penalty.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import hu.garvilor.penalty.PluginTestBase;
import hu.garvilor.penalty.utils.PlayerID4.ID_STORAGE_MODES;

import org.bukkit.entity.Player;
import org.junit.Test;

public class PlayerID4Test extends PluginTestBase
{
	@Test
	public void uuidModeKeysByUuidAndKnowsNoUnseenName() throws Exception
	{
		Player steve = SERVER.join("Steve");
		PlayerID4 id = PlayerID4.get("Steve");
		assertEquals(steve.getUniqueId(), id.getIdentifier());
		// Lookups by player, by name and by UUID string give the same instance.
		assertSame(id, PlayerID4.get(steve));
		assertSame(id, PlayerID4.get(steve.getUniqueId().toString()));
		assertEquals("Steve", id.getPlayerName());
		assertSame(steve, id.getPlayer());
		// UUID mode has no identifier for a name never seen online.
		assertNull(PlayerID4.get("Nobody"));
	}
	
	@Test
	public void nameModeKeysByNameAndTurnsIdsIntoNames() throws Exception
	{
		Player steve = SERVER.join("Steve");
		PlayerID4 id = PlayerID4.get(steve);
		// The existing id follows the mode switch, so its identifier becomes the name.
		PlayerID4.setStorageMode(ID_STORAGE_MODES.PlayerName, true);
		try
		{
			assertEquals("Steve", id.getIdentifier());
			assertSame(id, PlayerID4.get(steve.getUniqueId()));
			assertEquals("Nobody", PlayerID4.get("Nobody").getIdentifier());
		}
		finally { PlayerID4.setStorageMode(ID_STORAGE_MODES.UUID, true); }
		// Back in UUID mode, the same object reports the UUID again.
		assertEquals(steve.getUniqueId(), id.getIdentifier());
	}
}
