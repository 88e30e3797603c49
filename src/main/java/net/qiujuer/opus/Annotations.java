/*
 * Holds two empty marker annotations with source retention, so the compiler drops them from class
 * files.
 */
package net.qiujuer.opus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class Annotations {

    @Retention(RetentionPolicy.SOURCE)
    public @interface SamplingRate {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface NumberOfChannels {
    }
}
