/**
 * The stand-in service runs in the same JVM as the app, and the JDK's own TLS serves it, so
 * Robolectric leaves Conscrypt out here.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.selsalix.global;

import org.robolectric.annotation.ConscryptMode;
