package com.melvorio.qdapp.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.InetAddress;
import java.util.List;

public class ResilientDnsTest {
    @Test
    public void hostOtherThanTheApiGoesStraightToTheSystemResolver() throws Exception {
        // Raced resolvers would drop loopback answers as unsafe; the system resolver keeps them.
        List<InetAddress> addresses = ResilientDns.forBaseUrl("http://127.0.0.1:9/").lookup("localhost");
        assertFalse(addresses.isEmpty());
        for (InetAddress address : addresses) assertTrue(address.isLoopbackAddress());
    }
}
