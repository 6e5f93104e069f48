// Stand-in for the Velocity API: fired before a player is sent to a backend server; a denied
// result keeps the player off it.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public final class ServerPreConnectEvent {
    private final Player player;
    private ServerResult result = new ServerResult(true);

    public ServerPreConnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public ServerResult getResult() {
        return result;
    }

    public void setResult(ServerResult result) {
        this.result = result;
    }

    public static final class ServerResult {
        private final boolean allowed;

        private ServerResult(boolean allowed) {
            this.allowed = allowed;
        }

        public static ServerResult denied() {
            return new ServerResult(false);
        }

        public boolean isAllowed() {
            return allowed;
        }
    }
}
