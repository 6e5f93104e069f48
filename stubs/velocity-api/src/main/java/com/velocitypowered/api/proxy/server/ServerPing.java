// Stand-in for the Velocity API: the server-list entry, here only its description (the MOTD).
package com.velocitypowered.api.proxy.server;

import net.kyori.adventure.text.Component;

public final class ServerPing {
    private final Component description;

    public ServerPing(Component description) {
        this.description = description;
    }

    public Component getDescriptionComponent() {
        return description;
    }

    public Builder asBuilder() {
        return new Builder(description);
    }

    public static final class Builder {
        private Component description;

        private Builder(Component description) {
            this.description = description;
        }

        public Builder description(Component description) {
            this.description = description;
            return this;
        }

        /**
         * Builds even with a null description, whereas Velocity's builder throws when the
         * description or version is missing.
         */
        public ServerPing build() {
            return new ServerPing(description);
        }
    }
}
