/*
 * Single-method callback; VolleyRequest passes each response body it accepts to onResponse.
 */
package com.renranor.datalock_resources;

public interface OnSuccessListener {
    void onResponse(String response);
}
