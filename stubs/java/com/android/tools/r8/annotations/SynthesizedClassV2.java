/*
 * Stand-in for R8's marker annotation, which D8 and R8 put on the companion classes they
 * synthesize. No served jar holds it, so this copy only carries the two values the
 * $_CC classes give.
 */
package com.android.tools.r8.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SynthesizedClassV2 {
    int kind();

    String versionHash();
}
