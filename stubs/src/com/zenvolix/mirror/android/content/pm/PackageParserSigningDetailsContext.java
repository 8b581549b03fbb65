// Stand-in for the engine's reflection mirror of PackageParser.SigningDetails.
package com.zenvolix.mirror.android.content.pm;

import top.niunaijun.blackreflection.BlackReflection;

@BlackReflection.Mirrors("android.content.pm.PackageParser$SigningDetails")
public interface PackageParserSigningDetailsContext {
    void _set_signatures(Object value);
}
