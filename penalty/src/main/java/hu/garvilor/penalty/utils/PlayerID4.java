package hu.garvilor.penalty.utils;

import hu.garvilor.penalty.PenaltyShell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import net.minecraft.util.com.google.common.annotations.Beta;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Use this class for storing identifiers for player objects!
 * <br>This class refreshes, stores and pulls player-identifies depending on the {@link PlayerID4.ID_STORAGE_MODES} set.
 * <br>There is no need to update this class manually. (use it when you have an identifier (String, UUID, Player, OfflinePlayer) and you want the other identifiers, make a PlayerID4 object!)<br>
 * <br>First the player has to be retrieved using its' identifier (which, depending on the implementation, might be a name-string, an UUID, a Player object or an OfflinePlayer object. {@link ID_STORAGE_MODES})
 * <br>Following, identifiers can be obtained by simply calling the fetch functions. Converted values are not stored, so the most recent data available is used.
 * @category Bukkit direct usage
 * @invapi BUKKIT
 * @dumpable NO
 * @version 4.0
 */
public class PlayerID4 {
	/**
	 * Each mode defines which object kind counts as a valid stored ID and how other kinds are
	 * converted to it.
	 */
	public static enum ID_STORAGE_MODES
	{
		PlayerName()
		{
			public String convert(final UUID uuid)
			{
				if(uuid == null)
				{
					return null;
				}
				final OfflinePlayer offp = Bukkit.getOfflinePlayer(uuid);
				// Returns null for players who never joined the server, so unknown UUIDs give no
				// name.
				return offp.hasPlayedBefore() ? offp.getName() : null;
			}
			public String convert(final OfflinePlayer offp)
			{
				return (offp != null) ? offp.getName() : null;
			}
			
			@Override
			public boolean isValid(final Object id)
			{
				// Any string that does not parse as a UUID counts as a player name.
				if(id instanceof String)
				{
					try
					{
						java.util.UUID.fromString((String)id);
						return false;
					}
					catch(IllegalArgumentException iae)
					{
						return true;
					}
				}
				return false;
			}
			@Override
			protected String convertNonValid(Object o)
			{
				if(o instanceof String)
				{
					try
					{
						UUID uuid = java.util.UUID.fromString((String)o);
						return this.convert(uuid);
					}
					catch(IllegalArgumentException iae)
					{}
					// A string that does not parse as a UUID is returned unchanged as the name.
					return (String)o;
				}
				
				if(o instanceof OfflinePlayer)
				{
					return this.convert((OfflinePlayer)o);
				}
				if(o instanceof UUID)
				{
					return this.convert((UUID)o);
				}
				return null;
			}
		},
		UUID()
		{
			@Override
			public boolean isValid(Object id)
			{
				return (id instanceof UUID);
			}
			@Override
			protected UUID convertNonValid(final Object id)
			{
				if(id instanceof String)
				{
					try
					{
						return java.util.UUID.fromString((String)id);
					}
					catch(IllegalArgumentException iae)
					{}
					// Strings that are not UUIDs are looked up as names; players who never joined
					// give null.
					final OfflinePlayer offp = Bukkit.getOfflinePlayer((String)id);
					return offp.hasPlayedBefore() ? offp.getUniqueId() : null;
				}
				if(id instanceof OfflinePlayer)
				{
					return ((OfflinePlayer)id).getUniqueId();
				}
				return null;
			}
		},
		UUIDString()
		{
			@Override
			public boolean isValid(Object id)
			{
				if(id instanceof String)
				{
					try
					{
						java.util.UUID.fromString((String)id);
						return true;
					}
					catch(IllegalArgumentException iae)
					{
						return false;
					}
				}
				return false;
			}
			@Override
			protected String convertNonValid(Object id)
			{
				if(id instanceof UUID)
				{
					return ((UUID)id).toString();
				}
				if(id instanceof String)
				{
					final OfflinePlayer offp = Bukkit.getOfflinePlayer((String)id);
					return offp.hasPlayedBefore() ? offp.getUniqueId().toString() : null; 
				}
				if(id instanceof OfflinePlayer)
				{
					return ((OfflinePlayer)id).getUniqueId().toString();
				}
				return null;
			}
		},
		OfflineObject()
		{
			@Override
			public boolean isValid(Object id)
			{
				// Any offline player object, online players included, is valid as it is.
				return id instanceof OfflinePlayer;
			}
			@Override
			protected OfflinePlayer convertNonValid(Object id)
			{
				if(id instanceof String)
				{
					try
					{
						UUID uuid = java.util.UUID.fromString((String)id);
						return Bukkit.getOfflinePlayer(uuid);
					}
					catch(IllegalArgumentException iae)
					{
						return Bukkit.getOfflinePlayer((String)id);
					}
				}
				if(id instanceof UUID)
				{
					return Bukkit.getOfflinePlayer((UUID)id);
				}
				if(id instanceof Player)
				{
					return Bukkit.getOfflinePlayer(((Player)id).getUniqueId());
				}
				return null;
			}
		},
		OnlineObject()
		{
			@Override
			public boolean isValid(Object id)
			{
				return id instanceof Player;
			}
			@Override
			protected Object convertNonValid(final Object id)
			{
				if(id instanceof String)
				{
					OfflinePlayer offp;
					try
					{
						UUID uuid = java.util.UUID.fromString((String)id);
						offp = Bukkit.getOfflinePlayer(uuid);
					}
					catch(IllegalArgumentException iae)
					{
						offp = Bukkit.getOfflinePlayer((String)id);
					}
					// Returns a Player only while the player is online; otherwise null.
					return (offp != null && offp.isOnline()) ? offp.getPlayer() : null;
				}
				if(id instanceof OfflinePlayer)
				{
					return (((OfflinePlayer)id).isOnline()) ? ((OfflinePlayer)id).getPlayer() : null;
				}
				if(id instanceof UUID)
				{
					final OfflinePlayer offp = Bukkit.getOfflinePlayer((UUID)id);
					return (offp != null && offp.isOnline()) ? offp.getPlayer() : null;
				}
				return null;
			}
		};
		
		public abstract boolean isValid(Object id);
		/**
		 * This method is called when the given object is <u>not</u> valid.
		 * @return null if the conversion has failed.
		 */
		protected abstract Object convertNonValid(Object id);
		
		/**
		 * Null in gives null out; a valid ID is returned as is, and anything else goes through
		 * conversion.
		 */
		public Object getValidID(Object id)
		{
			if(id != null)
			{
				return (this.isValid(id) ? id : this.convertNonValid(id));
			}
			else
			{
				return null;
			}
		}
		
		// (( UTILITY ))
		public static Object convert(final Object id, final ID_STORAGE_MODES mode)
		{
			return mode.getValidID(id);
		}
		
		public static Object actualize(Object id)
		{
			return PlayerID4.mode.getValidID(id);
		}
		public static Object actualizeIfNeeded(Object id)
		{
			if(id != null)
			{
				return PlayerID4.mode.getValidID(id);
			}
			else
			{
				return null;
			}
		}
	}
	
	
	// -- PRIVATE -- //
	private PlayerID4()
	{}
	
	// -- PUBLIC -- //
	/**
	 * FACTORY CONSTRUCTOR :: fetches an existing instance of PlayerID4 or creates a new one.
	 * <br>Identifier can be any string, offline-object, online-object or UUID. (this method automatically manages that)
	 * @param obj
	 * @return {@link PlayerID4} instance
	 */
	public static PlayerID4 get(Object obj)
	{
		PenaltyShell.getShell().getLogger().debug("§7[§bPlayerID4§7] get: " + obj);
		return PlayerID4.getPlayer(obj, true);
	}
	/**
	 * FACTORY CONTRUCTOR :: fetches an existing instance of PlayerID4 or creates a new one.
	 * <br>Identifier can be any string, offline-object, online-object or UUID. (this method automatically manages that)
	 * @param playerId
	 * @param createIfNone
	 * @return {@link PlayerID4} instance
	 */
	public static PlayerID4 getPlayer(Object playerId, boolean createIfNone)
	{
		// A null playerId reaches isValid; only PlayerName and UUIDString handle null there, by
		// returning false.
		final Object id = (PlayerID4.mode.isValid(playerId)) ? playerId : PlayerID4.mode.convertNonValid(playerId);
		return PlayerID4.get(id, createIfNone);
	}
	/**
	 * FACTORY CONSTRUCTOR :: fetches an existing instance of PlayerID4 or creates a new one.
	 * <br>This method assumes the identifier to be valid.
	 * @param actualID
	 * @param createIfNone
	 * @return {@link PlayerID4} instance
	 */
	private static PlayerID4 get(Object actualID, boolean createIfNone)
	{
		// A conversion that failed (a name that never joined, in UUID mode) has no player.
		if(actualID == null)
		{
			return null;
		}
		// The cache holds weak references; entries whose player was collected are removed during
		// the scan.
		for(Iterator<WeakReference<PlayerID4>> ite = PlayerID4.Cache.getInstanceBuffer(); ite.hasNext();)
		{
			final PlayerID4 id = ite.next().get();
			if(id != null)
			{
				// Compares against the refreshed identifier, so an entry stored under an old ID
				// kind can still match.
				if(actualID.equals(id.getIdentifier()))
				{
					return id;
				}
			}
			else
			{
				ite.remove();
			}
		}
		if(createIfNone)
		{
			PlayerID4 id = new PlayerID4();
			id.id = actualID;
			// Converts the stored ID to the current mode's kind before caching.
			id.getIdentifier(); // FORCE ACTUALIZE
			PlayerID4.Cache.instanceList.add(new WeakReference<PlayerID4>(id));
			return id;
		}
		else
		{
			return null;
		}
	}
	
	// -- MEMBER BASE -- //
	private Object id;
	/**
	 * IDs are automatically updated before returning through this method - this ensures that identifiers stored in this instance are not outdated.
	 * @return Object type of the current storage mode, or null if no identifier is stored
	 */
	public Object getIdentifier()
	{
		if(id == null)
		{
			return null;
		}
		/* ID UPDATE */
		this.updateIfRequired();
		return id;
	}
	public boolean isActual()
	{
		return PlayerID4.mode.isValid(this.id);
	}
	/**
	 * Tries to assign a valid reference to the players' identifier.
	 * @return true if the identifier has been updated.
	 */
	public boolean actualize()
	{
		PenaltyShell.getShell().getLogger().debug("§aactualize - " + this + " - " + this.id + " - " + this.getPlayerName());
		// If conversion fails, the old ID stays in place and false is returned.
		final Object id = PlayerID4.mode.getValidID(this.id);
		if(id != null)
		{
			this.id = id;
			return true;
		}
		return false;
	}
	/**
	 * Checks if the ID stored is valid for the current storage mode.
	 * <br>Updates the identifier if it is not valid.
	 * <br>If the ID cannot be converted in the current ID_STORAGE_MODE, the previously stored ID remains in this instance!
	 * @return TRUE - if the stored ID was invalid and has been updated
	 * <br>FALSE - if the stored ID was valid or could not be updated
	 */
	private boolean updateIfRequired()
	{
		// Refresh ID && check
		return (!PlayerID4.mode.isValid(id)) ? this.actualize() : false;
	}
	
	// - SUB STATIC - //
	public static final class Cache {
		private static ArrayList<WeakReference<PlayerID4>> instanceList = new ArrayList<WeakReference<PlayerID4>>();
		/**
		 * BEWARE: this might contain null refs that need to be purged!
		 * @return
		 */
		public static Iterator<WeakReference<PlayerID4>> getInstanceBuffer()
		{
			return instanceList.iterator();
		}
		public static int getInstanceCount()
		{
			return instanceList.size();
		}
	}
	
	/**
	 * Chosen once at class load: UUIDs on online-mode servers, names otherwise.
	 */
	private static ID_STORAGE_MODES mode = (Bukkit.getServer().getOnlineMode()) ? ID_STORAGE_MODES.UUID : ID_STORAGE_MODES.PlayerName;
	/**
	 * Changing mode will cause the functionality of this class to change, AND also <u>overwrites all the previous values of players IDs</u> with the new kind of ID values in the corresponding PlayerID-objects.
	 * <br>Please note: corresponding "pairs" of IDs will <b>not</b> be checked against each other, thus, if the old IDs stored were invalid for the same player, <code>setStorageMode(mode, refresh)</code> with <code>refresh = true</code> may remove the valid ID stored - which might not be recoverable. (for instance if the new IDs are Strings or UUIDs)
	 * @param mode {@link ID_STORAGE_MODES}
	 * @param refreshAll you may choose to refresh all the data to the new values - this is the suggested method. (internally uses getValidID on each of the stored objects)
	 */
	public static void setStorageMode(ID_STORAGE_MODES mode, boolean refreshAll)
	{
		PlayerID4.mode = mode;
		if(refreshAll)
		{
			PlayerID4.refreshAllIDs();
		}
	}
	public static ID_STORAGE_MODES getStorageMode()
	{
		return PlayerID4.mode;
	}
	
	private static void refreshAllIDs()
	{
		for(Iterator<WeakReference<PlayerID4>> ite = PlayerID4.Cache.getInstanceBuffer(); ite.hasNext();)
		{
			final PlayerID4 id = ite.next().get();
			if(id != null)
			{
				id.actualize();
			}
			else
			{
				ite.remove();
			}
		}
	}
	
	/**
	 * TESTS EQUALIZATION with the parameter!
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj != null && (obj instanceof PlayerID4))
		{
			return this.equals((PlayerID4)obj);
		}
		else
		{
			return false;
		}
	}
	public boolean equals(PlayerID4 id)
	{
		final Object myID = this.getIdentifier();
		// Both identifiers are refreshed to the current mode's kind before they are compared.
		return (myID != null) ? myID.equals(id.getIdentifier()) : false;
	}
	@Override
	@Beta
	public int hashCode()
	{
		/* Static HASH system */
		return PlayerID4.class.hashCode() * 31 + PlayerID4.Cache.instanceList.indexOf(this);
	}
	
	public OfflinePlayer getOfflinePlayer()
	{
		return (OfflinePlayer)PlayerID4.ID_STORAGE_MODES.convert(this.id, ID_STORAGE_MODES.OfflineObject);
	}
	public Player getPlayer()
	{
		return (Player)PlayerID4.ID_STORAGE_MODES.convert(this.id, ID_STORAGE_MODES.OnlineObject);
	}
	public String getPlayerName()
	{
		final String name = (String)PlayerID4.ID_STORAGE_MODES.convert(this.id, ID_STORAGE_MODES.PlayerName);
		PenaltyShell.getShell().getLogger().debug("§7[§bPlayerID4§7] getPName: §b" + name + "§7  (" + id + ")");
		return name;
	}
	
	public static String getClassVersion()
	{
		return "4.0";
	}
}
