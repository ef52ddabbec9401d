/*
 * Maps a DisplayConfig to an engine's own options object, typed as Object so each engine returns
 * its own kind.
 */
package com.belderix.factory;

import com.belderix.config.DisplayConfig;

/**
 * Turns the loader-neutral DisplayConfig into an engine's own options.
 */
public interface DisplayConfigFactory {
    Object toTargetConfig(DisplayConfig config);
}
