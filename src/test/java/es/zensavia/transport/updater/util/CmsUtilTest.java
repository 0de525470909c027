/*
 * Checks that CmsUtil.decrypt throws IllegalArgumentException when its input stream holds plain
 * ASCII text rather than CMS enveloped data.
 */
package es.zensavia.transport.updater.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CmsUtilTest {

    @Test(expected = IllegalArgumentException.class)
    public void decryptRefusesBytesThatAreNotEnvelopedData() {
        byte[] notCms = "not an update package".getBytes(StandardCharsets.US_ASCII);
        // The output buffer only gives decrypt a target; the test passes only if this call throws.
        CmsUtil.decrypt(new ByteArrayInputStream(notCms), new ByteArrayOutputStream());
    }
}
