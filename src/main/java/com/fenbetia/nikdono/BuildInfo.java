/*
 * Holds build constants: a version name, an integer version code and an update key string. All
 * three are compile-time constants that other code can read directly.
 */
package com.fenbetia.nikdono;

public final class BuildInfo {
    public static final String VERSION_NAME = "1.4.6";
    public static final int VERSION_CODE = 13;
    public static final String UPDATE_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA4AmMawj21ssUwRpjjttwpDI8FbOVB1OSDSfV2clq6vn4A+hWDJiM1t7FHZ8JMfuyZU/JMUBxo02OrtgXPCuzNohP0ujnlnXBByfDh2S1X8iSbN5KOKUl2oULvU15O5CwexQKeML/NzTOG6hJsGlaKXXSazAgLLbibEF/VST6Tiu2OkjfvsWUmNDeCGf5NJz9g8RBOdOLk7UUUkkKsd/XtwS+k31FJudTiDNKH+W17MNyKXl8gRCmJG/Ovl2mI/FhyXVbbqwTO2A7Bpb9vjD4L/sPiNTtJd6fZRACmqtyt+tEnQoSwStxB7kW4jLOD4Ghgx7KkOBLNRNEH2Sc/FOdEJLKkaY1676ZE7Og3MdQEr+x3iF9HpdyoOSokTmqTrHHs4VujzSBABeDbouLWmCH3KACrqQMoLZo+xqCHynsQAVtJpFrBlC2hKGaPChyjrxvd4zdT/U9CX+pkwpCYBW66aEN8Ug8+5T8rUJBmLMNiMu1zakAsE3q/g6UOOJu9C63AgMBAAE=";
}
