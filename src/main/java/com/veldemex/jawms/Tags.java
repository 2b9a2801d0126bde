/*
 * Compile-time constants for the mod id, display name and version, read by the @Mod annotation.
 */
package com.veldemex.jawms;

public class Tags 
{
    public static final String MOD_ID = "jawms";
    public static final String MOD_NAME = "Just Another Wizardry Mana System";
    
    
    public static final String VERSION = "1.5.0";

    private Tags()
    {

    }
}
