/*
 * Single-method callback interface; onError takes no arguments and returns nothing.
 */
package com.renranor.datalock_resources;

public interface  OnErrorListener{
    void onError();
}
