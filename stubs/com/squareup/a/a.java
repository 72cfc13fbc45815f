// Stand-in for an obfuscated library class (com.squareup.a.a) that the registry cannot serve
// under this name: the app reads only its shared instance, a.
package com.squareup.a;

public class a {
    public static final a a = new a();
}
