// Stand-in for the engine's virtual user.
package com.zenvolix.lib.common.user;

public class FUserInfo {
    public int id;
    public String name;

    public FUserInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
