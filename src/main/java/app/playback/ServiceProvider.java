/*
 * Supplies an object on demand by kind. Kind 0 gives the shared playback event stream instance,
 * kind 1 gives the result of SharedPreferencesAsyncApi.Companion.h(), and every other kind gives a
 * new DefaultValue.
 */
package app.playback;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi;

import common.DefaultValue;

import function.ServiceSupplier;

public final class ServiceProvider implements ServiceSupplier {
    public final int kind;

    public ServiceProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return PlaybackEventStream.Companion.getInstance();
            case 1:
                return SharedPreferencesAsyncApi.Companion.h();
            // Kinds 2 and above build a fresh DefaultValue on each call rather than sharing one.
            case 2:
                return new DefaultValue();
            default:
                return new DefaultValue();
        }
    }
}
