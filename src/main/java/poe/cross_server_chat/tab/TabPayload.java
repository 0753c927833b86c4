/*
 * Carries one server's tab snapshot: identity, name, players, capacity, update time and offline
 * flag.
 */
package poe.cross_server_chat.tab;

import java.util.List;

record TabPayload(String identity, String serverName, List<NetworkTabList.RemotePlayer> players, long updatedAt, int maxPlayers, boolean offline) {}
