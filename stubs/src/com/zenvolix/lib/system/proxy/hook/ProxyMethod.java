// Stand-in for the engine's hook annotation: the hooked method's name.
package com.zenvolix.lib.system.proxy.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProxyMethod {
    String value();
}
