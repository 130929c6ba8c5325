/*
 * Checks that VolleyRequest hands a parsed body to its listener only when the check-sum header
 * equals the decimal CRC32 of the body's bytes. deliver builds a GET request whose listener
 * appends to a list, parses a UTF-8 XML response carrying the given header, and delivers the
 * parsed result.
 */
package com.renranor.datalock_resources;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class VolleyRequestTest {

    /**
     * The é makes the UTF-8 byte count differ from the character count, so the checksum must be
     * taken over the encoded bytes.
     */
    private static final String BODY = "<GeneralAnswer><Ok>true</Ok><Message>Ré</Message></GeneralAnswer>";

    private List<String> deliver(String checksum) {
        List<String> delivered = new ArrayList<>();
        VolleyRequest request = new VolleyRequest(Request.Method.GET, "http://localhost:8765/x", delivered::add, null);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml; charset=utf-8");
        if (checksum != null) {
            // With a null checksum the header is left out altogether.
            headers.put("check-sum", checksum);
        }
        request.deliverResponse(request.parseNetworkResponse(
                new NetworkResponse(BODY.getBytes(StandardCharsets.UTF_8), headers)).result);
        return delivered;
    }

    @Test
    public void deliversTheBodyOnlyWhenItsChecksumMatches() {
        CRC32 crc = new CRC32();
        crc.update(BODY.getBytes(StandardCharsets.UTF_8));

        assertEquals(List.of(BODY), deliver(String.valueOf(crc.getValue())));
        // A value one above the right CRC, or no header at all, leaves the listener with nothing.
        assertEquals(List.of(), deliver(String.valueOf(crc.getValue() + 1)));
        assertEquals(List.of(), deliver(null));
    }
}
