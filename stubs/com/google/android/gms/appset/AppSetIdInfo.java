// Stand-in for Play services' AppSetIdInfo (see AppSet): the installation's app set id.
package com.google.android.gms.appset;

public final class AppSetIdInfo {
    private final String id;

    AppSetIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
