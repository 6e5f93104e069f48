// Stand-in for the Velocity API: a player connected to the proxy.
package com.velocitypowered.api.proxy;

import net.kyori.adventure.text.Component;

public interface Player {
    void disconnect(Component reason);
}
