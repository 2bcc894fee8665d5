// Stand-in for Minecraft's com.mojang.blaze3d.Blaze3D: only what Zenbeto calls, written from its callers.
package com.mojang.blaze3d;

import java.net.URI;

import net.minecraft.client.Minecraft;

public class Blaze3D {
    /** Host: the last URI the game asked the system to open. */
    public static volatile URI lastUri;

    public static void openUri(URI uri) {
        lastUri = uri;
        Minecraft.show("[uri] " + uri);
    }
}
