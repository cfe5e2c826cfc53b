// Stand-in for LeakCanary's disabled watcher (obfuscated as com.squareup.a.a): the app only keeps its shared instance.
package com.squareup.a;

public final class a {

	public static final a a = new a();

	private a() {
	}
}
