// Stand-in for com.google.android.gms.games.PlayGamesSdk (Play Games Services v2): the local
// stand-in needs no set-up, so initialize does nothing.
package com.google.android.gms.games;

import android.content.Context;

public class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
    }
}
