// Stand-in for the engine's reflection mirror of ProviderProperties.
package com.zenvolix.mirror.android.location.provider;

import top.niunaijun.blackreflection.BlackReflection;

@BlackReflection.Mirrors("android.location.provider.ProviderProperties")
public interface ProviderPropertiesContext {
    void _set_mHasNetworkRequirement(Object value);

    void _set_mHasCellRequirement(Object value);
}
