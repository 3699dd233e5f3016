// Stand-in for the server's repackaged Guava annotation (no Minecraft server can be had here).
package net.minecraft.util.com.google.common.annotations;

public @interface Beta
{
}
