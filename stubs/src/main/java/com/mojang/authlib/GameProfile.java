// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile: only what Zenbeto calls, written from its callers.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
