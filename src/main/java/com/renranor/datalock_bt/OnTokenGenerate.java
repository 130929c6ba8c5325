/*
 * Callback reporting a generated authentication token, or failure without one.
 */
package com.renranor.datalock_bt;

public interface OnTokenGenerate {
    void onGenerate(String AuthenticationToken);

    void onFail();
}
