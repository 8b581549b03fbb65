// Stand-in for the engine's reflection mirror of SigningInfo's constructor.
package com.zenvolix.mirror.android.content.pm;

import android.content.pm.SigningInfo;

import top.niunaijun.blackreflection.BlackReflection;

@BlackReflection.Mirrors("android.content.pm.SigningInfo")
public interface SigningInfoStatic {
    SigningInfo _new(Object signingDetails);
}
